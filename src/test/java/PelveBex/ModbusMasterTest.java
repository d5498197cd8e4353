/*
 * Runs a Modbus master over TCP against a j2mod device on a free local port; the device and an
 * open connector are set up before each case and closed after it. Reads go through a
 * ReadRequestCollection, optimised and not, over coils, discrete inputs, holding registers and
 * input registers in several byte orders. Writes, read-writes and mask writes are checked against
 * the device's process image. A hand-made peer sends answers in delayed pieces, and separate
 * connectors show a timeout against a silent socket and the licence refusal of a connector that
 * was never opened.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eWriteFunction;
import PelveBex.UnsignedDatatypes.UBuilder;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import devices.J2modDevice;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BiFunction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModbusMasterTest {

	private J2modDevice device;
	private ModbusConnectorTCP connector;
	private ModbusMaster master;

	/**
	 * Binds port 0 to learn a free port, then closes the socket so that the device can bind to
	 * that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A device on a local port that answers the n-th request with the given pieces, 100 ms apart. */
	static ServerSocket answeringInPieces(BiFunction<Integer, byte[], byte[][]> answer) throws Exception {
		// Backlog 1 on the loopback address, enough for the single connector of the case.
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = peer.accept()) {
				client.setTcpNoDelay(true);
				// Each read fills the same 64-byte buffer; the answers copy its first two bytes,
				// the request's transaction id.
				byte[] request = new byte[64];
				// The loop ends when the client closes the connection; any exception ends the
				// thread quietly.
				for (int n = 0; client.getInputStream().read(request) > 0; n++)
					for (byte[] piece : answer.apply(n, request)) {
						client.getOutputStream().write(piece);
						// The pause after each piece, with Nagle's algorithm off, keeps the pieces
						// apart on the wire, so the answer arrives split.
						Thread.sleep(100);
					}
			} catch (Exception e) {
			}
		}).start();
		return peer;
	}

	@BeforeEach
	void start() throws Exception {
		int port = freePort();
		device = J2modDevice.tcp(port, false);
		connector = new ModbusConnectorTCP("127.0.0.1", port);
		// opened behind the licence check, as the licence is not valid here
		assertEquals(OperationResult.eQuality.GOOD, connector.openConnection().getQuality());
		master = new ModbusMaster(connector);
	}

	@AfterEach
	void stop() {
		master.close();
		device.close();
	}

	private static ReadRequest read(eReadFunction function, int address, eDataType type, int quantity) {
		return RequestBuilder.ReadRequestBuilder.create(J2modDevice.UNIT_ID, function, address, type, quantity);
	}

	@Test
	void readsAllRegionsThroughACollection() {
		device.image.getDigitalOut(1).set(true);
		device.image.getDigitalOut(3).set(true);
		// 1.5f big-endian in registers 20-21, 0x12345678 with its words swapped in 22-23
		device.image.setRegister(20, new SimpleRegister(0x3FC0));
		device.image.setRegister(21, new SimpleRegister(0));
		device.image.setRegister(22, new SimpleRegister(0x5678));
		device.image.setRegister(23, new SimpleRegister(0x1234));
		// The same requests run with optimisation on and off, and both runs must give the same
		// values.
		for (boolean optimize : new boolean[] { true, false }) {
			ReadRequestCollection requests = new ReadRequestCollection();
			requests.setOptmize(optimize);
			requests.addReadRequest("coils", read(eReadFunction.F01_Read_Coils, 0, eDataType.BOOLEAN, 4));
			// The discrete inputs and input registers are not set here, so their values come from
			// the device's initial image.
			requests.addReadRequest("inputs", read(eReadFunction.F02_Read_Discrete_Inputs, 3, eDataType.BOOLEAN, 3));
			// No byte order is set, so the default order decodes 0x3FC0 0x0000 as the big-endian
			// float 1.5.
			requests.addReadRequest("float", read(eReadFunction.F03_Read_Holding_Registers, 20, eDataType.FLOAT, 1));
			ReadRequest uint = read(eReadFunction.F03_Read_Holding_Registers, 22, eDataType.UINTEGER, 1);
			// CD_AB takes the low word first, so the registers 0x5678 and 0x1234 give 0x12345678.
			uint.setByteOrder(eByteOrder.CD_AB);
			requests.addReadRequest("uint", uint);
			requests.addReadRequest("input", read(eReadFunction.F04_Read_Input_Register, 5, eDataType.SHORT, 2));

			ReadResultCollection results = master.read(requests);
			assertEquals(OperationResult.eQuality.GOOD, results.getQuality());
			assertEquals(List.of(false, true, false, true), results.getReadItemResult("coils").getValue());
			assertEquals(List.of(false, true, false), results.getReadItemResult("inputs").getValue());
			assertEquals(List.of(1.5f), results.getReadItemResult("float").getValue());
			assertEquals(List.of(UBuilder.createUint(0x12345678)), results.getReadItemResult("uint").getValue());
			assertEquals(List.of((short) 105, (short) 106), results.getReadItemResult("input").getValue());
			// Each item result carries its own log entries.
			assertFalse(results.getReadItemResult("float").getLogEntries().isEmpty());
		}
	}

	@Test
	void writesCoilsAndRegisters() {
		WriteRequest coil = RequestBuilder.WriteRequestBuilder.create(J2modDevice.UNIT_ID, eWriteFunction.F05_Write_Single_Coil, 2);
		coil.setCoilValues(new boolean[] { true });
		assertEquals(OperationResult.eQuality.GOOD, master.write(coil).getQuality());
		WriteRequest register = RequestBuilder.WriteRequestBuilder.create(J2modDevice.UNIT_ID, eWriteFunction.F06_Write_Single_Register, 4);
		// -2 as a short is 0xFFFE, the unsigned register value checked below.
		register.setValues(eDataType.SHORT, (short) -2);
		assertEquals(OperationResult.eQuality.GOOD, master.write(register).getQuality());
		WriteRequest coils = RequestBuilder.WriteRequestBuilder.create(J2modDevice.UNIT_ID, eWriteFunction.F15_Write_Multiple_Coils, 6);
		// Nine coils need two bytes, 0xFD and then 0x01, with the first coil in the lowest bit.
		coils.setCoilValues(new boolean[] { true, false, true, true, true, true, true, true, true });
		assertEquals(OperationResult.eQuality.GOOD, master.write(coils).getQuality());
		WriteRequest registers = RequestBuilder.WriteRequestBuilder.create(J2modDevice.UNIT_ID, eWriteFunction.F16_Write_Multiple_Registers, 10);
		registers.setByteOrder(eByteOrder.DC_BA);
		// DC_BA keeps the bytes least significant first: 0x12345678 goes out as 78 56 34 12, so
		// register 10 holds 0x7856 and register 11 holds 0x3412.
		registers.setValues(eDataType.INTEGER, 0x12345678, -1);
		assertEquals(OperationResult.eQuality.GOOD, master.write(registers).getQuality());

		assertTrue(device.image.getDigitalOut(2).isSet());
		assertEquals(0xFFFE, device.image.getRegister(4).getValue());
		assertEquals(List.of(true, false, true, true, true, true, true, true, true), readCoils(6, 9));
		ReadRequestCollection back = new ReadRequestCollection();
		ReadRequest integers = read(eReadFunction.F03_Read_Holding_Registers, 10, eDataType.INTEGER, 2);
		integers.setByteOrder(eByteOrder.DC_BA);
		back.addReadRequest("integers", integers);
		// Reading back in the same byte order gives both integers again.
		assertEquals(List.of(0x12345678, -1), master.read(back).getReadItemResult("integers").getValue());
		assertEquals(0x7856, device.image.getRegister(10).getValue());
	}

	private List<Object> readCoils(int address, int quantity) {
		ReadRequestCollection requests = new ReadRequestCollection();
		requests.addReadRequest("c", read(eReadFunction.F01_Read_Coils, address, eDataType.BOOLEAN, quantity));
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) master.read(requests).getReadItemResult("c").getValue();
		return values;
	}

	@Test
	void readsAnswersWhoseDataArrivesInPieces() throws Exception {
		// an exception answer whose code comes after the header, then data in two pieces
		try (ServerSocket peer = answeringInPieces((n, request) -> n == 0
				? new byte[][] { { request[0], request[1], 0, 0, 0, 3 }, { 1, (byte) 0x83, 2 } }
				: new byte[][] { { request[0], request[1], 0, 0, 0, 7, 1, 3, 4 }, { 0, 1, 0, 2 } })) {
			// The first answer is a header that announces 3 bytes, followed by function 0x83 and
			// code 2 in a later piece. The second answer is a header, function 3 and byte count 4,
			// followed by the registers 0x0001 and 0x0002 in a later piece.
			ModbusConnectorTCP split = new ModbusConnectorTCP("127.0.0.1", peer.getLocalPort());
			split.openConnection();
			ModbusMaster pieces = new ModbusMaster(split);
			ReadRequestCollection requests = new ReadRequestCollection();
			requests.addReadRequest("r", read(eReadFunction.F03_Read_Holding_Registers, 0, eDataType.SHORT, 2));
			// The exception code only arrives in the second piece, so the master must wait past
			// the header to report it.
			assertEquals(OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS, pieces.read(requests).getReadItemResult("r").getQuality());
			// The second read is the peer's second request (n = 1), which is answered with
			// registers 1 and 2.
			assertEquals(List.of((short) 1, (short) 2), pieces.read(requests).getReadItemResult("r").getValue());
			pieces.close();
		}
	}

	@Test
	void readsWhileWritingAndMaskWrites() {
		// Reads three USHORT registers from address 2 and writes two values starting at address 6.
		ReadWriteRegisterRequest readWrite = RequestBuilder.ReadWriteRequestBuilder.create(J2modDevice.UNIT_ID, 2, eDataType.USHORT, 3, 6);
		readWrite.setValues(eDataType.USHORT, UBuilder.createUshort(60000), UBuilder.createUshort(7));
		ReadWriteRegisterResult result = master.readWrite(readWrite);
		assertEquals(OperationResult.eQuality.GOOD, result.getQuality());
		// Registers 2 to 4 read 2, 3 and 4 from the device's initial image.
		assertEquals(List.of(UBuilder.createUshort(2), UBuilder.createUshort(3), UBuilder.createUshort(4)), result.getValue());
		assertEquals(60000, device.image.getRegister(6).getValue());
		assertEquals(7, device.image.getRegister(7).getValue());

		device.image.setRegister(9, new SimpleRegister(0x1234));
		assertEquals(OperationResult.eQuality.GOOD, master.maskWrite(RequestBuilder.MaskWriteRequestBuilder.create(J2modDevice.UNIT_ID, 9, 0xF0F0, 0x0505)).getQuality());
		// A mask write keeps the bits that are set in the AND mask and takes the OR mask
		// elsewhere: 0x1234 & 0xF0F0 = 0x1030, 0x0505 & 0x0F0F = 0x0505, which gives 0x1535.
		assertEquals((0x1234 & 0xF0F0) | (0x0505 & ~0xF0F0 & 0xFFFF), device.image.getRegister(9).getValue());
	}

	@Test
	void reportsDeviceExceptionsTimeoutsAndTheLicence() throws Exception {
		ReadRequestCollection missing = new ReadRequestCollection();
		// Address 100 lies outside the device's registers, so the device answers with exception 2
		// and the value list stays empty.
		missing.addReadRequest("missing", read(eReadFunction.F03_Read_Holding_Registers, 100, eDataType.SHORT, 1));
		ReadResultCollection results = master.read(missing);
		assertEquals(OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS, results.getReadItemResult("missing").getQuality());
		assertTrue(((List<?>) results.getReadItemResult("missing").getValue()).isEmpty());

		try (ServerSocket silent = new ServerSocket(0)) {
			ModbusConnectorTCP quiet = new ModbusConnectorTCP("127.0.0.1", silent.getLocalPort());
			// The socket never accepts or answers, so the diagnostic waits out the 300 ms
			// operation timeout.
			quiet.setOperationTimeout(300);
			quiet.openConnection();
			assertEquals(OperationResult.eQuality.BAD_TIMEOUT, new ModbusMaster(quiet).diagnostic(RequestBuilder.DiagnosticRequestBuilder.create(1, 0)).getQuality());
			quiet.closeConnection();
		}

		// This connector was never opened, so the write goes through connect() and its licence
		// check, which fails and logs the licence message.
		WriteResult refused = new ModbusMaster(new ModbusConnectorTCP("127.0.0.1", freePort())).write(RequestBuilder.WriteRequestBuilder.create(1, eWriteFunction.F06_Write_Single_Register, 0));
		assertEquals(OperationResult.eQuality.BAD_LICENSE_ERROR, refused.getQuality());
		assertTrue(refused.getLogEntries().stream().anyMatch(e -> e.getText().equals(core.LicenceChecker.licenceMessage())));
	}
}
