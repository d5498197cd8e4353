/*
 * Tests ReadRequestCollection: the rules for adding and removing keyed requests, and optimize,
 * which merges requests into fewer requests. After optimize, each key's result carries a
 * requestIndex into getOptimizedRequests, so callers find the request that serves their key. The
 * register mode passed to optimize changes how many registers a data type spans, and with
 * setOptmize(false) each request is kept on its own.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eRegisterMode;
import org.junit.jupiter.api.Test;

class ReadRequestCollectionTest {

	/**
	 * Builds an F03 request for slave 1.
	 */
	private static ReadRequest holding(int address, eDataType type, int quantity) {
		return RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, address, type, quantity);
	}

	@Test
	void keysAreRequiredAndUniqueAndQuantityPositive() {
		ReadRequestCollection collection = new ReadRequestCollection();
		assertTrue(collection.addReadRequest("a", holding(0, eDataType.SHORT, 1)));
		// An empty key, a key already in the collection and a quantity of zero each throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> collection.addReadRequest("", holding(0, eDataType.SHORT, 1)));
		assertThrows(IllegalArgumentException.class, () -> collection.addReadRequest("a", holding(1, eDataType.SHORT, 1)));
		assertThrows(IllegalArgumentException.class, () -> collection.addReadRequest("b", holding(1, eDataType.SHORT, 0)));
		// Removing an unknown key returns false instead of throwing.
		assertFalse(collection.removeReadItemRequest("unknown"));
		assertTrue(collection.removeReadItemRequest("a"));
		assertEquals(0, collection.getReadRequests().length);
	}

	@Test
	void optimizeMergesNeighboursAndIndexesTheResults() {
		ReadRequestCollection collection = new ReadRequestCollection();
		collection.addReadRequest("float", holding(10, eDataType.FLOAT, 2));
		collection.addReadRequest("short", holding(14, eDataType.SHORT, 2));
		collection.addReadRequest("input", RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F04_Read_Input_Register, 10, eDataType.SHORT, 1));
		// The input-register request uses another function and the one at 1000 lies far away, so
		// neither can join the holding-register block.
		collection.addReadRequest("far", holding(1000, eDataType.SHORT, 1));
		collection.setOptmize(true);

		collection.optimize(eRegisterMode._16Bit);
		ReadRequest[] optimized = collection.getOptimizedRequests();
		assertTrue(collection.getIsOptimize());
		assertEquals(3, optimized.length);
		// registers 10 to 15 in one request: two floats and two shorts
		ReadRequest merged = optimized[collection.getResults().getReadItemResult("float").requestIndex];
		assertSame(merged, optimized[collection.getResults().getReadItemResult("short").requestIndex]);
		assertEquals(10, merged.getReadAddress());
		// In 16-bit mode the two floats take registers 10 to 13 and the two shorts 14 and 15,
		// giving one request of 6 registers from 10.
		assertEquals(6, merged.getQuantity());
		assertEquals(1000, optimized[collection.getResults().getReadItemResult("far").requestIndex].getReadAddress());
		assertEquals(eReadFunction.F04_Read_Input_Register.asMBFunction(), optimized[collection.getResults().getReadItemResult("input").requestIndex].getFunction());

		// 32-bit registers: a float takes one register, so the float at 12 joins the two at 10
		collection.addReadRequest("next", holding(12, eDataType.FLOAT, 1));
		collection.removeReadItemRequest("short");
		// In 32-bit mode the two floats at 10 take registers 10 and 11 and the new float takes 12,
		// so the merged request is 3 registers from 10.
		collection.optimize(eRegisterMode._32Bit);
		merged = collection.getOptimizedRequests()[collection.getResults().getReadItemResult("next").requestIndex];
		assertEquals(collection.getResults().getReadItemResult("float").requestIndex, collection.getResults().getReadItemResult("next").requestIndex);
		assertEquals(10, merged.getReadAddress());
		assertEquals(3, merged.getQuantity());
		// a 32-bit register holds two shorts, so two shorts read one register
		ReadRequestCollection shorts = new ReadRequestCollection();
		shorts.addReadRequest("two", holding(3, eDataType.SHORT, 2));
		shorts.setOptmize(true);
		shorts.optimize(eRegisterMode._32Bit);
		// Two shorts fit in one 32-bit register, so the optimized quantity is 1.
		assertEquals(1, shorts.getOptimizedRequests()[0].getQuantity());

		collection.setOptmize(false);
		collection.removeReadItemRequest("next");
		collection.optimize(eRegisterMode._16Bit);
		assertFalse(collection.getIsOptimize());
		// Without optimising, the three remaining requests, float, input and far, come back
		// unmerged.
		assertEquals(3, collection.getOptimizedRequests().length);
		ReadRequest single = collection.getOptimizedRequests()[collection.getResults().getReadItemResult("float").requestIndex];
		assertEquals(10, single.getReadAddress());
		assertEquals(1, single.getSlaveID());
		// the copy keeps the byte order; a key with a percent sign is no format pattern
		ReadRequest swapped = holding(40, eDataType.INTEGER, 1);
		swapped.setByteOrder(eByteOrder.CD_AB);
		collection.addReadRequest("50% swapped", swapped);
		collection.optimize(eRegisterMode._16Bit);
		assertEquals(eByteOrder.CD_AB, collection.getOptimizedRequests()[collection.getResults().getReadItemResult("50% swapped").requestIndex].getByteOrder());
	}
}
