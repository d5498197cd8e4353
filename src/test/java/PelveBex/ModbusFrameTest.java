/*
 * Builds Modbus read requests and responses as frames for TCP, RTU and ASCII, parses the bytes
 * back and runs the pair through the response validator. A request frame gets its unit, function,
 * start address and quantity before buildRequest. A response frame is built from a ReadResult or
 * from a diagnostic echo result. The cases cover round trips on each transport, broken checksums,
 * a wrong transaction id and a device exception answer.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;
import org.junit.jupiter.api.Test;

class ModbusFrameTest {

	private static ModbusFrame readRequest(eTypeOfCommunication type) {
		ModbusFrame frame = new ModbusFrame(type, eRegisterMode._16Bit);
		frame.setUnitId(7);
		frame.setFunctionCode(3);
		frame.setStartAddress(0x0102);
		frame.setQuantity(2);
		// On TCP the frame's transaction id comes out one above the 41 passed here: 42, as the
		// first case checks.
		frame.buildRequest(41);
		return frame;
	}

	private static ModbusFrame response(eTypeOfCommunication type, int transactionId) {
		ReadResult result = new ReadResult();
		result.function = eMBFunction.F03_Read_Holding_Registers;
		result.slaveID = 7;
		result.transactionId = transactionId;
		// Four data bytes, the two registers 0x0005 and 0xFF06.
		result.data = new byte[] { 0, 5, (byte) 0xFF, 6 };
		ModbusFrame frame = new ModbusFrame(type, eRegisterMode._16Bit);
		frame.buildResponse(result);
		return frame;
	}

	@Test
	void requestsAndResponsesParseBackOnEachTransport() {
		for (eTypeOfCommunication type : new eTypeOfCommunication[] { eTypeOfCommunication.TCP, eTypeOfCommunication.RTU, eTypeOfCommunication.ASCII }) {
			ModbusFrame request = readRequest(type);
			ModbusFrame parsedRequest = new ModbusFrame(type, eRegisterMode._16Bit);
			assertTrue(parsedRequest.parseRequest(request.getData()), type.toString());
			assertEquals(7, parsedRequest.getUnitId());
			assertEquals(3, parsedRequest.getFunctionCode());
			assertEquals(0x0102, parsedRequest.getStartAddress());
			assertEquals(2, parsedRequest.getQuantity());

			ModbusFrame parsedResponse = new ModbusFrame(type, eRegisterMode._16Bit);
			// The response carries the request's own transaction id, so the validator's id check
			// passes on TCP.
			assertTrue(parsedResponse.parseResponse(response(type, request.getTransactionId()).getData()));
			assertArrayEquals(new byte[] { 0, 5, (byte) 0xFF, 6 }, parsedResponse.getData());
			DataResult checked = new ResponseValidator(type, true).validate(request, parsedResponse);
			assertEquals(OperationResult.eQuality.GOOD, checked.getQuality(), type.toString());
			assertArrayEquals(new byte[] { 0, 5, (byte) 0xFF, 6 }, checked.data);
		}
		// an RTU diagnostic answer carries the echoed data
		DiagnosticEchoResult echo = new DiagnosticEchoResult(RequestBuilder.DiagnosticRequestBuilder.create(7, 0, new byte[] { 0x12, 0x34 }));
		ModbusFrame diagnostic = new ModbusFrame(eTypeOfCommunication.RTU, eRegisterMode._16Bit);
		diagnostic.buildResponse(echo);
		ModbusFrame parsedDiagnostic = new ModbusFrame(eTypeOfCommunication.RTU, eRegisterMode._16Bit);
		assertTrue(parsedDiagnostic.parseResponse(diagnostic.getData()));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, parsedDiagnostic.getData());
		// TCP: the transaction id counts up and comes back in the response
		assertEquals(42, readRequest(eTypeOfCommunication.TCP).getTransactionId());
	}

	@Test
	void validatorRefusesAWrongChecksumOrAnswer() {
		for (eTypeOfCommunication type : new eTypeOfCommunication[] { eTypeOfCommunication.RTU, eTypeOfCommunication.ASCII }) {
			byte[] bytes = response(type, 0).getData();
			// Flipping the lowest bit of the last byte must give a checksum error on both serial
			// transports.
			bytes[bytes.length - 1] ^= 0x01;
			ModbusFrame parsed = new ModbusFrame(type, eRegisterMode._16Bit);
			parsed.parseResponse(bytes);
			assertEquals(OperationResult.eQuality.BAD_INVALID_CHECKSUM_IN_ANSWER, new ResponseValidator(type, true).validate(readRequest(type), parsed).getQuality());
		}
		ModbusFrame request = readRequest(eTypeOfCommunication.TCP);
		ModbusFrame wrongId = new ModbusFrame(eTypeOfCommunication.TCP, eRegisterMode._16Bit);
		// A transaction id one above the request's id is reported as a wrong transaction id.
		wrongId.parseResponse(response(eTypeOfCommunication.TCP, request.getTransactionId() + 1).getData());
		assertEquals(OperationResult.eQuality.BAD_WRONG_TRANSACTIONID_IN_ANSWER, new ResponseValidator(eTypeOfCommunication.TCP, true).validate(request, wrongId).getQuality());

		// an exception response gives the device's exception code as quality
		ModbusFrame exception = new ModbusFrame(eTypeOfCommunication.TCP, eRegisterMode._16Bit);
		// MBAP header: transaction id (high byte 0, since the id is below 256), protocol 0 and
		// length 3, then unit 7, function 0x83 (function 3 with the 0x80 exception flag) and
		// exception code 2.
		exception.parseResponse(new byte[] { 0, (byte) request.getTransactionId(), 0, 0, 0, 3, 7, (byte) 0x83, 2 });
		assertEquals(OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS, new ResponseValidator(eTypeOfCommunication.TCP, true).validate(request, exception).getQuality());
	}
}
