/*
 * Tests how ReadResult turns raw register bytes into typed values for each data type and byte
 * order, and how fetchValues tags each value with its register and byte offset. The helper fills a
 * result's buffer and fields directly, so no connection is involved. A result whose quality is not
 * GOOD yields nothing.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.UnsignedDatatypes.UBuilder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReadResultTest {

	/**
	 * Makes an F03 result for address 100 whose buffer holds the given bytes, in 16-bit mode and
	 * marked GOOD, as if a device had answered.
	 */
	private static ReadResult result(eDataType type, int quantity, eByteOrder order, int... bytes) {
		ReadRequest request = RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 100, type, quantity);
		request.setByteOrder(order);
		ReadResult result = new ReadResult(request);
		result.buffer = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result.buffer[i] = (byte) bytes[i];
		result.registerMode = eRegisterMode._16Bit;
		result.setQuality(OperationResult.eQuality.GOOD);
		return result;
	}

	@Test
	void decodesEachDataTypeGroupInEachByteOrder() {
		assertEquals(List.of((short) 0x1234, (short) -2), result(eDataType.SHORT, 2, eByteOrder.AB_CD, 0x12, 0x34, 0xFF, 0xFE).getValue());
		// DC_BA swaps the two bytes of a register, so 0x12, 0x34 decode as 0x3412; CD_AB on a
		// single register changes nothing, so 0xFF, 0xFE stay 0xFFFE.
		assertEquals(List.of((short) 0x3412), result(eDataType.SHORT, 1, eByteOrder.DC_BA, 0x12, 0x34).getValue());
		assertEquals(List.of(UBuilder.createUshort(0xFFFE)), result(eDataType.USHORT, 1, eByteOrder.CD_AB, 0xFF, 0xFE).getValue());

		assertEquals(List.of(0x12345678), result(eDataType.INTEGER, 1, eByteOrder.AB_CD, 0x12, 0x34, 0x56, 0x78).getValue());
		assertEquals(List.of(0x12345678), result(eDataType.INTEGER, 1, eByteOrder.DC_BA, 0x78, 0x56, 0x34, 0x12).getValue());
		// CD_AB swaps the two 16-bit words: 5678 1234 becomes 0x12345678.
		assertEquals(List.of(0x12345678), result(eDataType.INTEGER, 1, eByteOrder.CD_AB, 0x56, 0x78, 0x12, 0x34).getValue());
		// BA_DC swaps the bytes inside each word: 34 F2 78 56 becomes 0xF2345678, which is above
		// the signed range, hence the unsigned type.
		assertEquals(List.of(UBuilder.createUint(0xF2345678L)), result(eDataType.UINTEGER, 1, eByteOrder.BA_DC, 0x34, 0xF2, 0x78, 0x56).getValue());

		assertEquals(List.of(0x0102030405060708L), result(eDataType.LONG, 1, eByteOrder.AB_CD, 1, 2, 3, 4, 5, 6, 7, 8).getValue());
		// Swapping each byte pair turns 6,5,8,7,2,1,4,3 into 5,6,7,8,1,2,3,4, and the two 4-byte
		// halves then come in reverse order.
		assertEquals(List.of(0x0102030405060708L), result(eDataType.LONG, 1, eByteOrder.BA_DC, 6, 5, 8, 7, 2, 1, 4, 3).getValue());
		// CD_AB on 64 bits reverses the order of all four words: 0708 0506 0304 F102 becomes
		// 0xF102030405060708.
		assertEquals(List.of(UBuilder.createUlong(0xF102030405060708L)), result(eDataType.ULONG, 1, eByteOrder.CD_AB, 7, 8, 5, 6, 3, 4, 0xF1, 2).getValue());

		assertEquals(List.of(1.0f), result(eDataType.FLOAT, 1, eByteOrder.AB_CD, 0x3F, 0x80, 0, 0).getValue());
		// DC_BA reverses all eight bytes, giving 3F F0 00 00 00 00 00 00, the double 1.0.
		assertEquals(List.of(1.0), result(eDataType.DOUBLE, 1, eByteOrder.DC_BA, 0, 0, 0, 0, 0, 0, 0xF0, 0x3F).getValue());

		// BCD packs one decimal digit per nibble, so 0x12 0x34 decode as the decimal 1234.
		assertEquals(List.of(1234), result(eDataType.PLC_BCD16, 1, eByteOrder.AB_CD, 0x12, 0x34).getValue());
		assertEquals(List.of(12345678L), result(eDataType.PLC_BCD32, 1, eByteOrder.AB_CD, 0x12, 0x34, 0x56, 0x78).getValue());

		assertEquals(List.of("ABCD"), result(eDataType.STRING, 4, eByteOrder.AB_CD, 'A', 'B', 'C', 'D').getValue(StandardCharsets.US_ASCII));
		// BA_DC swaps each byte pair of the text as well, so ABCD reads as BADC.
		assertEquals(List.of("BADC"), result(eDataType.STRING, 4, eByteOrder.BA_DC, 'A', 'B', 'C', 'D').getValue(StandardCharsets.US_ASCII));
		// BYTE gives the signed value, so 0xFF is -1, while UBYTE 200 comes back as the integer
		// 200.
		assertEquals(List.of((byte) -1, 200), List.of(result(eDataType.BYTE, 1, eByteOrder.AB_CD, 0xFF).getValue(), result(eDataType.UBYTE, 1, eByteOrder.AB_CD, 200).getValue()).stream().map(v -> ((List<?>) v).get(0)).toList());

		ReadResult bits = result(eDataType.BOOLEAN, 3, eByteOrder.AB_CD);
		// BOOLEAN values come from bitValues, not from the buffer, which is why the helper gets no
		// bytes here.
		bits.bitValues = new boolean[] { true, false, true };
		assertEquals(List.of(true, false, true), bits.getValue());
	}

	@Test
	void fetchValuesTagsRegisterAndOffset() {
		ReadValue[] values = result(eDataType.FLOAT, 2, eByteOrder.AB_CD, 0x3F, 0x80, 0, 0, 0x40, 0, 0, 0).fetchValues();
		assertEquals(2, values.length);
		assertEquals(2.0f, values[1].getValue());
		// Each float spans two 16-bit registers, so the second float of a read from 100 sits at
		// register 102.
		assertEquals(102, values[1].getRegister());

		ReadValue[] bytes = result(eDataType.BYTE, 3, eByteOrder.AB_CD, 1, 2, 3).fetchValues();
		// Two bytes share a register: byte 0 sits at 100, offset 0; byte 1 at 100, offset 1; byte
		// 2 at 101, offset 0.
		assertEquals(101, bytes[2].getRegister());
		assertEquals(0, bytes[2].getOffset());
		assertEquals(1, bytes[1].getOffset());

		// 32-bit registers hold two shorts, at byte offsets 0 and 2, also from an odd register
		ReadResult shorts = result(eDataType.SHORT, 3, eByteOrder.AB_CD, 0, 1, 0, 2, 0, 3);
		shorts.registerMode = eRegisterMode._32Bit;
		shorts.startRegister = 101;
		ReadValue[] values32 = shorts.fetchValues();
		// From register 101, the first two shorts share register 101 at offsets 0 and 2, and the
		// third starts register 102.
		assertArrayEquals(new int[] { 101, 101, 102 }, Arrays.stream(values32).mapToInt(ReadValue::getRegister).toArray());
		assertArrayEquals(new int[] { 0, 2, 0 }, Arrays.stream(values32).mapToInt(ReadValue::getOffset).toArray());
	}

	@Test
	void returnsNothingUnlessGood() {
		ReadResult bad = result(eDataType.SHORT, 1, eByteOrder.AB_CD, 0x12, 0x34);
		bad.setQuality(OperationResult.eQuality.BAD_TIMEOUT);
		// The buffer still holds valid bytes, but BAD_TIMEOUT makes getValue an empty list and
		// fetchValues an empty array.
		assertTrue(((List<?>) bad.getValue()).isEmpty());
		assertEquals(0, bad.fetchValues().length);
	}
}
