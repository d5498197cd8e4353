/*
 * Stand-in for a Modbus device that answers what no served package answers, for the tests and
 * for trying the master by hand; it is not part of the library. It speaks RTU frames over TCP on
 * a local port and keeps its state in memory:
 *   F07 returns its status byte, F11 its status word and the count of messages it served,
 *   F12 the same plus the count of all messages it received, F17 its server id and run
 *   indicator, a user function (65-127) echoes its data, and F43 with MEI type 13 reads and
 *   writes bytes of a small CANopen object dictionary kept by node, index and subindex, in the
 *   layout of an encapsulated CANopen request: flags, transport tag, node id, index (2),
 *   subindex, starting address (2), number of data bytes (2), data.
 * Any other function gets the exception 01, a frame with a wrong CRC no answer.
 *
 * Start it on its own:  java -cp target/test-classes devices.OperationDevice 5021
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class OperationDevice implements AutoCloseable {

	public volatile int status = 0x5A;
	public volatile int serverId = 0x42;
	private int servedMessages = 0;
	private int receivedMessages = 0;
	private final Map<String, byte[]> dictionary = new HashMap<>();
	private final ServerSocket server;

	public OperationDevice(int port) throws Exception {
		server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					Thread serve = new Thread(() -> serve(client));
					serve.setDaemon(true);
					serve.start();
				}
			} catch (Exception closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] buffer = new byte[512];
			while (true) {
				int n = in.read(buffer);
				if (n < 0)
					return;
				// the rest of a frame follows within the silent interval
				Thread.sleep(20);
				while (in.available() > 0 && n < buffer.length)
					n += in.read(buffer, n, buffer.length - n);
				byte[] answer = answer(Arrays.copyOf(buffer, n));
				if (answer != null)
					out.write(withCrc(answer));
			}
		} catch (Exception e) {
		}
	}

	private synchronized byte[] answer(byte[] frame) {
		receivedMessages++;
		if (frame.length < 4 || !Arrays.equals(withCrc(Arrays.copyOf(frame, frame.length - 2)), frame))
			return null;
		int function = frame[1] & 0xFF;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(frame[0]);
		answer.write(function);
		if (function == 7) {
			answer.write(status);
		} else if (function == 11) {
			word(answer, status);
			word(answer, servedMessages);
		} else if (function == 12) {
			answer.write(6);
			word(answer, status);
			word(answer, servedMessages);
			word(answer, receivedMessages);
		} else if (function == 17) {
			answer.write(2);
			answer.write(serverId);
			answer.write(0xFF);
		} else if (function >= 65 && function <= 127) {
			answer.write(frame, 2, frame.length - 4);
		} else if (function == 43 && (frame[2] & 0xFF) == 13 && frame.length >= 15) {
			// without the options counter byte, network id and encoded data
			byte[] request = Arrays.copyOfRange(frame, 3, frame.length - 2);
			String key = (request[2] & 0xFF) + "/" + (((request[3] & 0xFF) << 8) + (request[4] & 0xFF)) + "/" + (request[5] & 0xFF);
			int start = ((request[6] & 0xFF) << 8) + (request[7] & 0xFF);
			int count = ((request[8] & 0xFF) << 8) + (request[9] & 0xFF);
			byte[] object = dictionary.getOrDefault(key, new byte[0]);
			answer.write(frame, 2, 9);
			if ((request[0] & 0x80) != 0) {
				if (object.length < start + count)
					object = Arrays.copyOf(object, start + count);
				System.arraycopy(request, 10, object, start, count);
				dictionary.put(key, object);
				word(answer, 0);
			} else {
				byte[] data = Arrays.copyOfRange(object, Math.min(start, object.length), Math.min(start + count, object.length));
				word(answer, data.length);
				answer.write(data, 0, data.length);
			}
		} else {
			answer.write(function | 0x80);
			answer.write(1);
			return answer.toByteArray();
		}
		servedMessages++;
		return answer.toByteArray();
	}

	private static void word(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	/** The frame followed by its Modbus CRC-16, low byte first. */
	private static byte[] withCrc(byte[] frame) {
		int crc = 0xFFFF;
		for (byte b : frame) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		byte[] result = Arrays.copyOf(frame, frame.length + 2);
		result[frame.length] = (byte) crc;
		result[frame.length + 1] = (byte) (crc >>> 8);
		return result;
	}

	@Override
	public void close() throws Exception {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		new OperationDevice(Integer.parseInt(args[0]));
		System.out.println("Modbus operation device stand-in (RTU over TCP, port " + args[0] + ") runs until stopped.");
		Thread.currentThread().join();
	}
}
