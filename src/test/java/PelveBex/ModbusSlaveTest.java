/*
 * Tests a ModbusSlave by starting it on a free local port and connecting a ModbusMaster to it over
 * TCP or UDP. Values written on one side are checked on the other, both through the slave's direct
 * readItem/writeItem calls and through its read and change handlers. Some tests send raw frames on
 * their own sockets to check the exact answer bytes. start must run before the read, write and
 * exchange helpers, because it sets the shared slave, master and port fields. stop tears both down
 * after each test and does nothing when start never ran.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eModbusRegion;
import PelveBex.Enums.eOperationFunction;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.Enums.eWriteFunction;
import PelveBex.UnsignedDatatypes.UBuilder;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ModbusSlaveTest {

	private ModbusSlave slave;
	private ModbusMaster master;
	private int port;

	private void start(eTypeOfCommunication type, eRegisterMode mode, eByteOrder order) throws Exception {
		port = ModbusMasterTest.freePort();
		// The tests below rely on holding register 15 being served and register 16 being refused
		// with an illegal-address exception.
		slave = new ModbusSlave(type, port, mode, order, 16, 16, 16, 16);
		slave.start();
		// Both connectors point at the loopback address and the port the slave was just started
		// on.
		ModbusConnector connector = type == eTypeOfCommunication.TCP ? new ModbusConnectorTCP("127.0.0.1", port) : new ModbusConnectorUDP("127.0.0.1", port);
		// The connection is asserted open before the master is built, so a slave that failed to
		// bind fails here and not inside a later read.
		assertEquals(OperationResult.eQuality.GOOD, connector.openConnection().getQuality());
		master = new ModbusMaster(connector, mode);
	}

	@AfterEach
	void stop() {
		// JUnit makes a fresh instance for each test, so master is still null in tests that never
		// call start, such as the handler test, and there is nothing to close.
		if (master == null)
			return;
		master.close();
		slave.stop();
	}

	/**
	 * Wraps a single request under the key "r" in a collection, because master.read takes only
	 * collections, then asserts GOOD and returns the decoded list.
	 */
	private Object read(eReadFunction function, int address, eDataType type, int quantity, eByteOrder order) {
		ReadRequestCollection requests = new ReadRequestCollection();
		ReadRequest request = RequestBuilder.ReadRequestBuilder.create(1, function, address, type, quantity);
		request.setByteOrder(order);
		requests.addReadRequest("r", request);
		ReadResult result = master.read(requests).getReadItemResult("r");
		assertEquals(OperationResult.eQuality.GOOD, result.getQuality());
		return result.getValue();
	}

	/**
	 * A non-null coils array selects setCoilValues, and type and values are then ignored; with
	 * null coils the typed values are encoded instead.
	 */
	private WriteResult write(eWriteFunction function, int address, boolean[] coils, eDataType type, Object... values) {
		WriteRequest request = RequestBuilder.WriteRequestBuilder.create(1, function, address);
		if (coils != null)
			request.setCoilValues(coils);
		else
			request.setValues(type, values);
		return master.write(request);
	}

	/** Sends a raw frame over TCP, or over UDP when tcp is null, and returns the answer. */
	private byte[] exchange(Socket tcp, DatagramSocket udp, byte[] frame, int length) throws Exception {
		if (tcp != null) {
			// The three-second timeout makes a missing answer fail the test instead of hanging it;
			// readNBytes blocks until length bytes arrive or the stream ends.
			tcp.setSoTimeout(3000);
			tcp.getOutputStream().write(frame);
			return tcp.getInputStream().readNBytes(length);
		}
		udp.setSoTimeout(3000);
		udp.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), port));
		// The receive buffer holds at most length bytes, and a longer datagram is cut off; copyOf
		// trims the answer to the bytes that actually came.
		DatagramPacket answer = new DatagramPacket(new byte[length], length);
		udp.receive(answer);
		return Arrays.copyOf(answer.getData(), answer.getLength());
	}

	@Test
	void masterReadsWhatWasWrittenDirectlyOverTcp() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		slave.writeItem(1, eModbusRegion.Coil, true);
		slave.writeItem(2, eModbusRegion.Input, true);
		slave.writeItem(3, eModbusRegion.HoldingRegister, 0x1234);
		slave.writeItem(4, eModbusRegion.InputRegister, 65535);
		List<DataStoreItemReadArg> reads = new CopyOnWriteArrayList<>();
		// The handler is added after the direct writes, so the list collects only the read events
		// caused by the master's requests below.
		slave.addReadHandler(new DataStoreItemReadEventHandler(reads::addAll));
		// Only coil 1 was set, so coils 0 to 2 read as false, true, false; the discrete inputs
		// from 2 read true, false for the same reason.
		assertEquals(List.of(false, true, false), read(eReadFunction.F01_Read_Coils, 0, eDataType.BOOLEAN, 3, eByteOrder.AB_CD));
		assertEquals(List.of(true, false), read(eReadFunction.F02_Read_Discrete_Inputs, 2, eDataType.BOOLEAN, 2, eByteOrder.AB_CD));
		assertEquals(List.of((short) 0x1234), read(eReadFunction.F03_Read_Holding_Registers, 3, eDataType.SHORT, 1, eByteOrder.AB_CD));
		assertEquals(List.of(UBuilder.createUshort(65535)), read(eReadFunction.F04_Read_Input_Register, 4, eDataType.USHORT, 1, eByteOrder.AB_CD));
		// The read event for holding register 3 carries the stored value as an unsigned short and
		// names Modbus as the activator.
		assertTrue(reads.stream().anyMatch(r -> r.getModbusRegion() == eModbusRegion.HoldingRegister && r.getAddress().intValue() == 3
				&& r.getDataStoreEventActivator() == eDataStoreEventActivator.Modbus && r.getValue().equals(UBuilder.createUshort(0x1234))));
	}

	@Test
	void masterWritesAndTheChangeHandlerSeesIt() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		List<DataStoreItemChangeArg> changes = new CopyOnWriteArrayList<>();
		slave.addChangeHandler(new DataStoreItemChangeEventHandler(changes::addAll));

		assertEquals(OperationResult.eQuality.GOOD, write(eWriteFunction.F05_Write_Single_Coil, 5, new boolean[] { true }, null).getQuality());
		assertEquals(OperationResult.eQuality.GOOD, write(eWriteFunction.F06_Write_Single_Register, 6, null, eDataType.USHORT, UBuilder.createUshort(4711)).getQuality());
		assertEquals(OperationResult.eQuality.GOOD, write(eWriteFunction.F15_Write_Multiple_Coils, 7, new boolean[] { true, true, true, true, true, true, true, true, true }, null).getQuality());
		// In 16-bit mode the float 2.5f, bit pattern 0x40200000, fills registers 8 and 9; with
		// AB_CD register 8 gets the high word 0x4020.
		assertEquals(OperationResult.eQuality.GOOD, write(eWriteFunction.F16_Write_Multiple_Registers, 8, null, eDataType.FLOAT, 2.5f).getQuality());
		// Reads two USHORT registers from address 6 and writes at address 10 in one request;
		// register 7 was never written, so the read gives 4711 and 0.
		ReadWriteRegisterRequest readWrite = RequestBuilder.ReadWriteRequestBuilder.create(1, 6, eDataType.USHORT, 2, 10);
		readWrite.setValues(eDataType.SHORT, (short) -3);
		ReadWriteRegisterResult readBack = master.readWrite(readWrite);
		assertEquals(OperationResult.eQuality.GOOD, readBack.getQuality());
		assertEquals(List.of(UBuilder.createUshort(4711), UBuilder.createUshort(0)), readBack.getValue());

		assertEquals(true, slave.readItem(5, eModbusRegion.Coil));
		assertEquals(true, slave.readItem(15, eModbusRegion.Coil));
		assertEquals(UBuilder.createUint(4711), slave.readItem(6, eModbusRegion.HoldingRegister));
		assertEquals(UBuilder.createUint(0x4020), slave.readItem(8, eModbusRegion.HoldingRegister));
		// The short -3 is stored in register 10 as the unsigned 16-bit pattern 0xFFFD.
		assertEquals(UBuilder.createUint(0xFFFD), slave.readItem(10, eModbusRegion.HoldingRegister));
		// One change event per touched item: 1 single coil, 1 single register, 9 coils, 2
		// registers for the float and 1 register from the read-write.
		assertEquals(1 + 1 + 9 + 2 + 1, changes.size());
		assertTrue(changes.stream().allMatch(c -> c.getDataStoreEventActivator() == eDataStoreEventActivator.Modbus));
		// Index 1 is the single-register write, because the single-coil write produced index 0 and
		// the handler receives the events in request order.
		DataStoreItemChangeArg register = changes.get(1);
		assertEquals(6, register.getAddress().intValue());
		assertEquals(UBuilder.createUshort(4711), register.getNewValue());
	}

	@Test
	void itemHandlersMayUnregisterThemselvesWhileNotified() {
		DataStoreItemHoldingRegister holding = new DataStoreItemHoldingRegister(UBuilder.createUshort(0), eRegisterMode._16Bit, eByteOrder.AB_CD);
		DataStoreItemInputRegister input = new DataStoreItemInputRegister(UBuilder.createUshort(0), eRegisterMode._16Bit, eByteOrder.AB_CD);
		List<String> calls = new CopyOnWriteArrayList<>();
		// Two rounds register two self-removing handlers of each kind, so every event type starts
		// with two listeners.
		for (int i = 0; i < 2; i++) {
			// One-element arrays let each lambda refer to its own handler, which a local variable
			// still being initialised cannot do.
			DataStoreItemChangeEventHandler[] holdingChange = new DataStoreItemChangeEventHandler[1];
			DataStoreItemChangeEventHandler[] inputChange = new DataStoreItemChangeEventHandler[1];
			DataStoreItemReadEventHandler[] inputRead = new DataStoreItemReadEventHandler[1];
			holdingChange[0] = new DataStoreItemChangeEventHandler(c -> { calls.add("holding"); holding.removeChangeHandler(holdingChange[0]); });
			inputChange[0] = new DataStoreItemChangeEventHandler(c -> { calls.add("input"); input.removeChangeHandler(inputChange[0]); });
			inputRead[0] = new DataStoreItemReadEventHandler(r -> { calls.add("read"); input.removeReadHandler(inputRead[0]); });
			holding.addChangeHandler(holdingChange[0]);
			input.addChangeHandler(inputChange[0]);
			input.addReadHandler(inputRead[0]);
		}
		// The holding write notifies both holding handlers, each of which removes itself during
		// the call.
		holding.write(new byte[] { 0, 1 }, eDataStoreEventActivator.Directly, "", true);
		input.write(new byte[] { 0, 2 }, eDataStoreEventActivator.Directly, "", true);
		assertEquals(UBuilder.createUint(2), input.read(eDataStoreEventActivator.Directly));
		// The second read finds no read handlers left, so calls gains no more entries; the
		// expected list shows each handler ran exactly once.
		input.read(eDataStoreEventActivator.Directly);
		assertEquals(List.of("holding", "holding", "input", "input", "read", "read"), calls);
	}

	@Test
	void readAndWriteOverUdp() throws Exception {
		start(eTypeOfCommunication.UDP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		assertEquals(OperationResult.eQuality.GOOD, write(eWriteFunction.F06_Write_Single_Register, 2, null, eDataType.SHORT, (short) 77).getQuality());
		assertEquals(List.of((short) 77), read(eReadFunction.F03_Read_Holding_Registers, 2, eDataType.SHORT, 1, eByteOrder.AB_CD));
	}

	@Test
	void thirtyTwoBitRegistersInAnotherByteOrder() throws Exception {
		// In 32-bit mode one holding register holds a whole 32-bit value, and slave and request
		// both use CD_AB.
		start(eTypeOfCommunication.TCP, eRegisterMode._32Bit, eByteOrder.CD_AB);
		slave.writeItem(1, eModbusRegion.HoldingRegister, 0x87654321L);
		assertEquals(List.of(UBuilder.createUint(0x87654321L)), read(eReadFunction.F03_Read_Holding_Registers, 1, eDataType.UINTEGER, 1, eByteOrder.CD_AB));
		assertEquals(UBuilder.createUint(0x87654321L), slave.readItem(1, eModbusRegion.HoldingRegister));
	}

	@Test
	void thirtyTwoBitRegisterWriteIsEchoedWhole() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._32Bit, eByteOrder.AB_CD);
		try (Socket tcp = new Socket("127.0.0.1", port)) {
			// MBAP transaction 1, protocol 0, length 8 (unit, function, two address bytes, four
			// value bytes), unit 1, F06 to register 2. The four-byte value is what a 32-bit
			// register takes, and the slave must echo all 14 bytes.
			byte[] register = { 0, 1, 0, 0, 0, 8, 1, 6, 0, 2, 0x12, 0x34, 0x56, 0x78 };
			assertArrayEquals(register, exchange(tcp, null, register, 14));
		}
		assertEquals(UBuilder.createUint(0x12345678L), slave.readItem(2, eModbusRegion.HoldingRegister));
	}

	@Test
	void tcpRequestsInPiecesOrCutShort() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		slave.writeItem(0, eModbusRegion.HoldingRegister, 7);
		try (Socket tcp = new Socket("127.0.0.1", port)) {
			// No delay makes the three-byte write go out on its own, so the slave really sees the
			// header split into pieces.
			tcp.setTcpNoDelay(true);
			// the header arrives in two pieces
			tcp.getOutputStream().write(new byte[] { 0, 1, 0 });
			Thread.sleep(200);
			// The second piece completes a read of holding register 0 with quantity 1; the answer
			// has MBAP length 5, byte count 2 and the value 7.
			assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 5, 1, 3, 2, 0, 7 }, exchange(tcp, null, new byte[] { 0, 0, 6, 1, 3, 0, 0, 0, 1 }, 11));
		}
		// a client that goes away in the middle of a request leaves no reader behind
		try (Socket tcp = new Socket("127.0.0.1", port)) {
			// The header announces 6 following bytes but only the unit id and function are sent
			// before the socket closes.
			tcp.getOutputStream().write(new byte[] { 0, 2, 0, 0, 0, 6, 1, 3 });
			Thread.sleep(200);
		}
		// Polls for up to 100 × 20 ms, two seconds in total, to give the slave time to end the
		// reader for the dropped connection.
		for (int i = 0; i < 100 && bodyReaders() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, bodyReaders());
	}

	private static long bodyReaders() {
		// Counts live threads of the listener's BodyReader type; getAllStackTraces covers every
		// live thread in the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ModbusTcpListener.ClientConnection.BodyReader).count();
	}

	@Test
	void diagnosticEchoesTheQueryData() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		// Diagnostic subfunction 0 is expected to return the query data unchanged.
		DiagnosticResult result = master.diagnostic(RequestBuilder.DiagnosticRequestBuilder.create(1, 0, new byte[] { 0x12, 0x34 }));
		assertEquals(OperationResult.eQuality.GOOD, result.getQuality());
		assertArrayEquals(new byte[] { 0x12, 0x34 }, result.getResultData());
	}

	@Test
	void answersIllegalFunctionAndAddressWithExceptions() throws Exception {
		start(eTypeOfCommunication.TCP, eRegisterMode._16Bit, eByteOrder.AB_CD);
		// The slave answers F07 with an illegal-function exception, and the write to register 16
		// lies past the last served register.
		assertEquals(OperationResult.eQuality.BAD_MB_ERROR_01_ILLEGAL_FUNCTION, master.operation(RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F07_Read_Exception_status)).getQuality());
		assertEquals(OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS, write(eWriteFunction.F06_Write_Single_Register, 16, null, eDataType.SHORT, (short) 1).getQuality());
		// the connection serves the next request after an exception
		assertEquals(List.of((short) 0), read(eReadFunction.F03_Read_Holding_Registers, 15, eDataType.SHORT, 1, eByteOrder.AB_CD));
	}

	@ParameterizedTest
	@EnumSource(value = eTypeOfCommunication.class, names = { "TCP", "UDP" })
	void exceptionAnswersAreNineBytesAndTheSlaveGoesOn(eTypeOfCommunication type) throws Exception {
		start(type, eRegisterMode._16Bit, eByteOrder.AB_CD);
		// With UDP the Socket resource is null, which try-with-resources allows by skipping its
		// close; exchange then uses the datagram socket.
		try (Socket tcp = type == eTypeOfCommunication.TCP ? new Socket("127.0.0.1", port) : null; DatagramSocket udp = new DatagramSocket()) {
			// a function code without a name, then F06 to a register outside the DataStore
			assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 3, 1, (byte) 0x94, 1 }, exchange(tcp, udp, new byte[] { 0, 1, 0, 0, 0, 2, 1, 0x14 }, 9));
			// F06 to register 100 gets 0x86 with code 2, and transaction id 3 is echoed back.
			assertArrayEquals(new byte[] { 0, 3, 0, 0, 0, 3, 1, (byte) 0x86, 2 }, exchange(tcp, udp, new byte[] { 0, 3, 0, 0, 0, 6, 1, 6, 0, 100, 0, 1 }, 9));
			// A normal read with transaction id 2 still gets a full answer after the two
			// exceptions.
			assertArrayEquals(new byte[] { 0, 2, 0, 0, 0, 5, 1, 3, 2, 0, 0 }, exchange(tcp, udp, new byte[] { 0, 2, 0, 0, 0, 6, 1, 3, 0, 0, 0, 1 }, 11));
		}
	}
}
