/*
 * Tests that each RequestBuilder produces a request with the expected function code and fields. A
 * CANopen request built from fields is checked to survive a round trip through its byte form.
 * Out-of-range arguments must throw IllegalArgumentException.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eOperationFunction;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eWriteFunction;
import org.junit.jupiter.api.Test;

class RequestBuilderTest {

	@Test
	void buildsEachRequestKind() {
		ReadRequest read = RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 10, eDataType.FLOAT, 2);
		assertEquals(eMBFunction.F03_Read_Holding_Registers, read.getFunction());
		assertEquals(10, read.getReadAddress());
		assertEquals(2, read.getQuantity());
		assertEquals(eDataType.FLOAT, read.getTarget_Datatype());
		// coils are always read as bits
		assertEquals(eDataType.BOOLEAN, RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F01_Read_Coils, 0, eDataType.FLOAT, 3, (byte) 4).getTarget_Datatype());

		WriteRequest write = RequestBuilder.WriteRequestBuilder.create(2, eWriteFunction.F15_Write_Multiple_Coils, 5);
		write.setCoilValues(new boolean[] { true, false, false, true, false, false, false, false, true });
		// Nine coils pack least significant bit first: coils 0 and 3 make 0x09 in the first byte,
		// and coil 8 makes 0x01 in the second.
		assertArrayEquals(new byte[] { 0x09, 0x01 }, write.data);
		assertEquals(9, write.getQuantity());

		ReadWriteRegisterRequest readWrite = RequestBuilder.ReadWriteRequestBuilder.create(3, 1, eDataType.USHORT, 4, 20);
		assertEquals(eMBFunction.F23_Read_Write_Multiple_Registers, readWrite.getFunction());
		// The fifth argument, 20, becomes the write start address.
		assertEquals(20, readWrite.writeStartAddress);

		MaskWriteRegisterRequest mask = RequestBuilder.MaskWriteRequestBuilder.create(1, 7, 0xF0F0, 0x0F0F);
		assertEquals(eMBFunction.F22_Mask_Write_Register, mask.getFunction());
		assertEquals(7, mask.address);

		assertEquals(eMBFunction.F17_Report_Server_ID, RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F17_Report_Server_ID).getFunction());
		// User function codes 65 and 100 are accepted, while 64 and 128 are refused below.
		OperationRequest user = RequestBuilder.OperationRequestBuilder.createUserRequest(1, 65, new byte[] { 1, 2 });
		assertEquals(eMBFunction.UserFunction, user.getFunction());
		assertEquals(65, user.userFunctionCode);

		DiagnosticRequest diagnostic = RequestBuilder.DiagnosticRequestBuilder.create(1, 0, new byte[] { 0x12, 0x34 });
		assertEquals(eMBFunction.F08_Diagnostic, diagnostic.getFunction());
		assertArrayEquals(new byte[] { 0x12, 0x34 }, diagnostic.getData());

		CANopenTransportRequest fromFields = RequestBuilder.CANopenTransportRequestBuilder.create(1,
				new CANopenProtocolControl(eCANopenAccessFlag.write), (short) 5, 0x1018, (short) 2, 0, new byte[] { 9, 8 });
		// Rebuilding from the bytes of fromFields must give back node, index, subindex, access
		// flag and data.
		CANopenTransportRequest fromBytes = RequestBuilder.CANopenTransportRequestBuilder.create(1, fromFields.getCANopenRequestData());
		assertEquals(5, fromBytes.getNodeID().intValue());
		assertEquals(0x1018, fromBytes.getIndex().intValue());
		assertEquals(2, fromBytes.getSubindex().intValue());
		assertEquals(eCANopenAccessFlag.write, fromBytes.getCANopenProtocolCtrl().getAccessflag());
		assertArrayEquals(new byte[] { 9, 8 }, fromBytes.getDataForWriting());
	}

	@Test
	void refusesOutOfRangeInput() {
		// Slave id 256 and -1 lie outside 0 to 255, and addresses 65536 and 70000 need more than
		// 16 bits.
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.ReadRequestBuilder.create(256, eReadFunction.F03_Read_Holding_Registers, 0, eDataType.SHORT));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 65536, eDataType.SHORT, 1));
		// The extra byte argument 32 is refused for a BOOLEAN read of holding registers.
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 0, eDataType.BOOLEAN, 1, (byte) 32));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.WriteRequestBuilder.create(-1, eWriteFunction.F06_Write_Single_Register, 0));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.ReadWriteRequestBuilder.create(1, 0, eDataType.SHORT, 1, 70000));
		// Both masks must fit 0 to 0xFFFF, so 0x10000 and -1 are refused.
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.MaskWriteRequestBuilder.create(1, 0, 0x10000, 0));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.MaskWriteRequestBuilder.create(1, 0, 0, -1));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.OperationRequestBuilder.createUserRequest(1, 64, new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.OperationRequestBuilder.createUserRequest(1, 128, new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.DiagnosticRequestBuilder.create(1, 65536));
		// A CANopen request cannot be built from an empty byte array.
		assertThrows(IllegalArgumentException.class, () -> RequestBuilder.CANopenTransportRequestBuilder.create(1, new byte[0]));
	}
}
