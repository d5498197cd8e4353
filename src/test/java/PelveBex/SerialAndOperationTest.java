/*
 * Exercises the master over RTU and ASCII serial lines, using socat to link two pseudo-terminals,
 * and over RTU framed on TCP. The peers are J2modDevice and OperationDevice helpers or small
 * hand-written socket peers. Tests cover a round trip of write and read, answers that arrive in
 * pieces, the decoded fields of operation and CANopen transport results, a serial answer with a
 * broken CRC, and a device that never answers. The serial tests need the socat program and
 * permission to create the link names.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eOperationFunction;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.Enums.eWriteFunction;
import devices.J2modDevice;
import devices.OperationDevice;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;

class SerialAndOperationTest {

	/** Two linked virtual serial ports made by socat; ports[0] and ports[1] are their names. */
	static final class VirtualLine implements AutoCloseable {
		final String[] ports = new String[2];
		private final Process socat;

		VirtualLine() throws Exception {
			int n;
			do {
				// Picks an even number from 100 to 898 and retries until neither it nor the next
				// number names an existing device file, so the pair of link names is free.
				n = 100 + 2 * ThreadLocalRandom.current().nextInt(400);
			} while (new File("/dev/ttyS" + n).exists() || new File("/dev/ttyS" + (n + 1)).exists());
			ports[0] = "/dev/ttyS" + n;
			ports[1] = "/dev/ttyS" + (n + 1);
			// socat links two raw pseudo-terminals without echo to the chosen names, so bytes
			// written to one port arrive at the other.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ports[0], "pty,raw,echo=0,link=" + ports[1]).inheritIO().start();
			// socat creates the links asynchronously, so this waits up to 100 × 20 ms for both
			// names to appear.
			for (int i = 0; i < 100 && !(new File(ports[0]).exists() && new File(ports[1]).exists()); i++)
				Thread.sleep(20);
		}

		@Override
		public void close() throws Exception {
			socat.destroy();
			// Waiting for socat to exit ensures the line is gone before the next test makes a new
			// one.
			socat.waitFor();
		}
	}

	private static void readWriteAndReadBack(ModbusConnector connector) {
		assertEquals(OperationResult.eQuality.GOOD, connector.openConnection().getQuality());
		ModbusMaster master = new ModbusMaster(connector);
		try {
			WriteRequest write = RequestBuilder.WriteRequestBuilder.create(J2modDevice.UNIT_ID, eWriteFunction.F06_Write_Single_Register, 3);
			write.setValues(eDataType.SHORT, (short) -7);
			assertEquals(OperationResult.eQuality.GOOD, master.write(write).getQuality());
			ReadRequestCollection requests = new ReadRequestCollection();
			requests.addReadRequest("r", RequestBuilder.ReadRequestBuilder.create(J2modDevice.UNIT_ID, eReadFunction.F03_Read_Holding_Registers, 2, eDataType.SHORT, 3));
			ReadResult read = master.read(requests).getReadItemResult("r");
			assertEquals(OperationResult.eQuality.GOOD, read.getQuality());
			// The device holds 2 and 4 in the registers around 3, so the read from 2 shows the
			// written -7 between them.
			assertEquals(List.of((short) 2, (short) -7, (short) 4), read.getValue());
		} finally {
			// The master is closed even when an assertion fails, so the connection does not
			// outlive the test.
			master.close();
		}
	}

	@Test
	void rtuAndAsciiOnAVirtualSerialLine() throws Exception {
		for (String encoding : new String[] { "rtu", "ascii" }) {
			// The device gets one end of the line and the connector the other, and each encoding
			// gets a fresh line.
			try (VirtualLine line = new VirtualLine(); J2modDevice device = J2modDevice.serial(line.ports[0], encoding)) {
				readWriteAndReadBack(encoding.equals("rtu") ? new ModbusConnectorRTU(line.ports[1]) : new ModbusConnectorASCII(line.ports[1]));
			}
		}
	}

	@Test
	void rtuOverTcp() throws Exception {
		int port = ModbusMasterTest.freePort();
		try (J2modDevice device = J2modDevice.tcp(port, true)) {
			ModbusConnectorRTU_over_TCP connector = new ModbusConnectorRTU_over_TCP("127.0.0.1", port);
			assertEquals(eTypeOfCommunication.RTU_over_TCP, connector.getTypeOfCommunication());
			readWriteAndReadBack(connector);
		}
	}

	private static byte[] withCrc(int... bytes) {
		byte[] frame = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			frame[i] = (byte) bytes[i];
		byte[] withCrc = Arrays.copyOf(frame, frame.length + 2);
		// Appends the two CRC bytes that ModbusFrame computes for the frame.
		System.arraycopy(ModbusFrame.calculateCrc(frame), 0, withCrc, frame.length, 2);
		return withCrc;
	}

	@Test
	void rtuOverTcpAnswersThatArriveInPieces() throws Exception {
		// an exception answer whose last byte comes after the header, then data in two pieces
		byte[] exception = withCrc(1, 0x83, 2);
		// The data answer is unit, function, byte count 8, four registers and CRC: 13 bytes, sent
		// as pieces of 4, 5 and 4.
		byte[] answer = withCrc(1, 3, 8, 0, 1, 0, 2, 0, 3, 0, 4);
		// n counts the requests the peer has received, so the first read gets the exception and
		// the second gets the data.
		try (ServerSocket peer = ModbusMasterTest.answeringInPieces((n, request) -> n == 0
				? new byte[][] { Arrays.copyOf(exception, 4), Arrays.copyOfRange(exception, 4, 5) }
				: new byte[][] { Arrays.copyOf(answer, 4), Arrays.copyOfRange(answer, 4, 9), Arrays.copyOfRange(answer, 9, 13) })) {
			ModbusMaster master = rtuOverTcpMaster(peer.getLocalPort());
			ReadRequestCollection requests = new ReadRequestCollection();
			requests.addReadRequest("r", RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 0, eDataType.SHORT, 4));
			assertEquals(OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS, master.read(requests).getReadItemResult("r").getQuality());
			assertEquals(List.of((short) 1, (short) 2, (short) 3, (short) 4), master.read(requests).getReadItemResult("r").getValue());
			master.close();
		}
	}

	private static ModbusMaster rtuOverTcpMaster(int port) {
		ModbusConnectorRTU_over_TCP connector = new ModbusConnectorRTU_over_TCP("127.0.0.1", port);
		// The open result is not checked here; a failed connection shows up in the tests' own
		// quality assertions.
		connector.openConnection();
		return new ModbusMaster(connector);
	}

	@Test
	void operationRequestsCarryWhatTheDeviceAnswered() throws Exception {
		int port = ModbusMasterTest.freePort();
		try (OperationDevice device = new OperationDevice(port)) {
			ModbusMaster master = rtuOverTcpMaster(port);
			// Each operation function returns its own result subclass, so the cast must match the
			// function requested.
			ExceptionStatusResult status = (ExceptionStatusResult) master.operation(RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F07_Read_Exception_status));
			assertEquals(OperationResult.eQuality.GOOD, status.getQuality());
			assertEquals(0x5A, status.getData());
			CommEventCounterResult counter = (CommEventCounterResult) master.operation(RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F11_Get_Com_event_counter));
			assertEquals(0x5A, counter.getStatus());
			assertEquals(1, counter.getEventCount());
			CommEventLogResult log = (CommEventLogResult) master.operation(RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F12_Get_Com_Event_Log));
			assertEquals(OperationResult.eQuality.GOOD, log.getQuality());
			assertEquals(2, log.getEventCount());
			assertEquals(3, log.getMessageCount());
			ReportServerIDResult id = (ReportServerIDResult) master.operation(RequestBuilder.OperationRequestBuilder.create(1, eOperationFunction.F17_Report_Server_ID));
			assertEquals(0x42, id.getServerID());
			assertEquals((byte) 0xFF, id.getRunIndicatorStatus());
			UserFunctionResult user = (UserFunctionResult) master.operation(RequestBuilder.OperationRequestBuilder.createUserRequest(1, 100, new byte[] { 0x33 }));
			assertEquals(OperationResult.eQuality.GOOD, user.getQuality());
			assertArrayEquals(new byte[] { 0x33 }, user.getResultData());
			master.close();
		}
	}

	@Test
	void canOpenTransportWritesAndReadsAnObject() throws Exception {
		int port = ModbusMasterTest.freePort();
		try (OperationDevice device = new OperationDevice(port)) {
			ModbusMaster master = rtuOverTcpMaster(port);
			CANopenTransportRequest write = RequestBuilder.CANopenTransportRequestBuilder.create(1, new CANopenProtocolControl(eCANopenAccessFlag.write), (short) 5, 0x2000, (short) 1, 0, new byte[] { 7, 8, 9 });
			assertEquals(OperationResult.eQuality.GOOD, master.canOpenTransport(write).getQuality());
			CANopenTransportRequest read = RequestBuilder.CANopenTransportRequestBuilder.create(1, new CANopenProtocolControl(eCANopenAccessFlag.read), (short) 5, 0x2000, (short) 1, 0, 3);
			CANopenTransportResult result = master.canOpenTransport(read);
			assertEquals(OperationResult.eQuality.GOOD, result.getQuality());
			byte[] answer = result.getCANopenResultData();
			// Only the end of the answer is compared: it must end with 0, 3 and the three bytes
			// written before.
			assertArrayEquals(new byte[] { 0, 3, 7, 8, 9 }, java.util.Arrays.copyOfRange(answer, answer.length - 5, answer.length));
			master.close();
		}
	}

	@Test
	void canOpenTransportOverTcpReturnsTheBytesAfterTheMeiType() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket client = peer.accept()) {
					byte[] request = new byte[64];
					// A single read into a 64-byte buffer is taken as the whole request, which is
					// enough to copy its transaction and unit ids.
					client.getInputStream().read(request);
					// The answer echoes the transaction id and unit id, gives MBAP length 15
					// (unit, 0x2B, MEI type 0x0D and 12 bytes), and the master must return those
					// 12 bytes.
					client.getOutputStream().write(new byte[] { request[0], request[1], 0, 0, 0, 15, request[6], 0x2B, 0x0D, 0, 0, 3, 0x10, 0x17, 0, 0, 0, 0, 2, 0x10, 0x20 });
				} catch (Exception e) {
				}
			});
			answer.start();
			ModbusConnectorTCP connector = new ModbusConnectorTCP("127.0.0.1", peer.getLocalPort());
			assertEquals(OperationResult.eQuality.GOOD, connector.openConnection().getQuality());
			ModbusMaster master = new ModbusMaster(connector);
			CANopenTransportResult result = master.canOpenTransport(RequestBuilder.CANopenTransportRequestBuilder.create(1, new CANopenProtocolControl(eCANopenAccessFlag.read), (short) 3, 0x1017, (short) 0, 0, 2));
			master.close();
			assertEquals(OperationResult.eQuality.GOOD, result.getQuality());
			assertArrayEquals(new byte[] { 0, 0, 3, 16, 23, 0, 0, 0, 0, 2, 16, 32 }, result.getCANopenResultData());
		}
	}

	@Test
	void serialLineWithWrongCrcOrNoAnswer() throws Exception {
		try (VirtualLine line = new VirtualLine()) {
			ModbusConnectorRTU connector = new ModbusConnectorRTU(line.ports[1]);
			// A timeout of 500 ms keeps the final request, which gets no answer, short.
			connector.setOperationTimeout(500);
			connector.openConnection();
			ModbusMaster master = new ModbusMaster(connector);
			DiagnosticRequest request = RequestBuilder.DiagnosticRequestBuilder.create(1, 0, new byte[] { 1, 2 });

			Thread device = new Thread(() -> {
				try (RandomAccessFile port = new RandomAccessFile(line.ports[0], "rw")) {
					byte[] frame = new byte[8];
					// The diagnostic request is 8 bytes on the line: unit, function, two
					// subfunction bytes, two data bytes and two CRC bytes.
					port.readFully(frame);
					// Flipping bits in the last CRC byte before echoing makes the master see a
					// checksum mismatch instead of a valid echo.
					frame[7] ^= 0x55;
					port.write(frame);
				} catch (Exception e) {
				}
			});
			device.start();
			// Gives the device thread time to open its end of the line before the request is sent.
			Thread.sleep(300);
			assertEquals(OperationResult.eQuality.BAD_INVALID_CHECKSUM_IN_ANSWER, master.diagnostic(request).getQuality());
			device.join(2000);
			// the device is gone
			assertEquals(OperationResult.eQuality.BAD_TIMEOUT, master.diagnostic(request).getQuality());
			master.close();
		}
	}
}
