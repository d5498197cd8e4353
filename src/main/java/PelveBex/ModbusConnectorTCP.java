/*
 * Talks to a Modbus slave over a TCP socket, using fields inherited from ModbusConnector such as
 * connected, watchdog, the timeouts and core. openConnection and closeConnection replace and close
 * the socket under one reentrant lock, and they report state changes through setOpen and
 * notifyStateChanged. writeTelegram sends a frame as it is. readTelegram polls the input stream
 * until a 6-byte header and the body length it announces have arrived, or until operationTimeout
 * passes. Each operation returns a result object with a quality code and log entries instead of
 * throwing.
 */
package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.ResultDispatcher.CommEventCounter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/***
 * 
 *         This Class handles the Communication with an Modbus Slave Device
 *         using TCP communication.
 ***/

public class ModbusConnectorTCP extends ModbusConnector {

	/**
	 * Uses the standard Modbus TCP port 502 and lets the system pick the local port.
	 */
	public ModbusConnectorTCP(String IPadress) {
		this.loggerName = "ModbusConnectorTCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = 502;
		this.localPort = 0; // local port chosen by the system
		this.TypeOfCommunication = eTypeOfCommunication.TCP;
	}

	public ModbusConnectorTCP(String IPadress, int port) {
		this.loggerName = "ModbusConnectorTCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = port;
		this.localPort = 0; // local port chosen by the system
		this.TypeOfCommunication = eTypeOfCommunication.TCP;
	}

	/**
	 * A localPort above 0 makes openConnection bind the socket to that port before connecting, and
	 * 0 leaves the choice to the system.
	 */
	public ModbusConnectorTCP(String IPadress, int port, int localPort) {
		this.loggerName = "ModbusConnectorTCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = port;
		this.localPort = localPort;
		this.TypeOfCommunication = eTypeOfCommunication.TCP;
	}

	/**
	 * Starts unconnected, so isOpen is false before the first openConnection, which replaces this
	 * socket each time it runs.
	 */
	private Socket socket = new Socket();
	private String host = "";
	private int remotePort = 502;
	private int localPort = 0;
	/**
	 * Serialises openConnection and closeConnection. It is reentrant because openConnection calls
	 * closeConnection while it still holds the lock.
	 */
	private ReentrantLock socketLock = new ReentrantLock();

	/**
	 * Stops the connection watchdog before the object is reclaimed. super.finalize runs even if
	 * stopping fails.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			watchdog.stop();
			watchdog.finalize();
		} finally {
			super.finalize();
		}

	}

	public String getHostAdress() {
		return host;
	}

	public int getLocalPort() {
		return localPort;
	}

	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(loggerName);
		str.append(" with IdleTimespan=");
		str.append(String.valueOf(this.getMaxIdleTime()));
		str.append(System.getProperty("line.separator"));
		str.append("ms ");
		str.append("IP/Host=");
		str.append(host);
		str.append(" RemotePort=");
		str.append(remotePort);
		str.append(" LocalPort=");
		str.append(localPort == 0 ? "managed by system" : String.valueOf(localPort));
		return str.toString();
	}

	/**
	 * Returns the TCP constant directly, whatever TypeOfCommunication holds.
	 */
	public eTypeOfCommunication getTypeOfCommunication() {
		return eTypeOfCommunication.TCP;
	}

	/**
	 * Open only when the socket is connected, not closed and the inherited flag is set. When the
	 * socket has dropped, the flag is lowered here without notifyStateChanged, so listeners only
	 * learn of it through setOpen or closeConnection.
	 */
	@Override
	final boolean isOpen() {
		if (socket != null) {
			try {
				boolean isOpen = socket.isConnected() && (!socket.isClosed()) && connected;
				if (connected != isOpen)
					connected = isOpen;
				return isOpen;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Listeners are told only on a real change, so setOpen(false) on an already closed connector
	 * stays silent.
	 */
	@Override
	final void setOpen(boolean value) {

		if (connected != value) {
			this.notifyStateChanged(value ? eConnectionState.connected : eConnectionState.closed);
		}
		connected = value;
	}

	/**
	 * Serialised by socketLock. The connector is marked closed first, so it never reads as open while
	 * reconnecting.
	 */
	@Override
	final ConnectResult openConnection() {
		ConnectResult result = new ConnectResult();
		try {
			socketLock.lock();
			this.setOpen(false);
			result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
					new StringBuilder("Startup TCP DataAdapter").toString(), eLogLevel.Information, null));
			result.log.add(new LogEntry(Calendar.getInstance(),
					"ModbusConnectorTCP",
					new StringBuilder("Host=").append((host)).append(" RemotePort=")
							.append(String.valueOf(remotePort)).append(" LocalPort=")
							.append(String.valueOf(localPort)).toString(),
					eLogLevel.Information, null));
			try {
				try {
					if (socket != null)
						socket.close();
				} catch (Exception e) {
				}
				try {
					socket = new Socket();
				} catch (Exception ex) {
				}
				// Binding must happen before connect, because a connected socket can no longer be
				// bound.
				if (localPort > 0)
					socket.bind(new InetSocketAddress(localPort));

				try {
					try {
						if (socket != null) {
							InetSocketAddress remoteHost = new InetSocketAddress(host, remotePort);
							// The read timeout is set before connect and stays on the socket for
							// later reads. The connect itself is limited separately by
							// connectTimeout.
							socket.setSoTimeout(this.operationTimeout);
							socket.connect(remoteHost, this.connectTimeout);
						}
					} catch (Exception e) {
						// Any failure in connect, including a timeout, ends here with
						// BAD_CANNOT_CONNECT_TO_DEVICE and returns early. That skips the
						// closeConnection branch below, and the connector stays marked closed from
						// the earlier setOpen(false).
						result.setException(e);
						result.log.add(new LogEntry(Calendar.getInstance(),
								"ModbusConnectorTCP", new StringBuilder().append("Inner Exeption: ")
										.append(e.getClass().getName()).append(" ").append(e.getMessage()).toString(),
								eLogLevel.Error, e.getStackTrace()));
						result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE.getValue());
						return result;
					}
				} catch (Exception e) {
					result.setException(e);
					result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
							new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
									.append(" ").append(e.getMessage()).toString(),
							eLogLevel.Error, e.getStackTrace()));
					result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE);
					return result;
				}
				result.setQuality(OperationResult.eQuality.GOOD);
			} catch (IllegalArgumentException e) {
				result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR);
				result.setException(e);
				result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
						new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
								.append(" ").append(e.getMessage()).toString(),
						eLogLevel.Error, e.getStackTrace()));
			} catch (SocketTimeoutException e) {
				result.setQuality(OperationResult.eQuality.BAD_TIMEOUT);
				result.setException(e);
				result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
						new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
								.append(" ").append(e.getMessage()).toString(),
						eLogLevel.Error, e.getStackTrace()));
			} catch (Exception e) {
				result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR);
				result.setException(e);
				result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
						new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
								.append(" ").append(e.getMessage()).toString(),
						eLogLevel.Error, e.getStackTrace()));
			}

			// On failure the connector is closed through closeConnection. socketLock is reentrant, so
			// taking it again there does not block.
			try {
				if (!result.getQuality().equals(OperationResult.eQuality.GOOD)) {
					this.closeConnection();
					this.setOpen(false);
				} else
					this.setOpen(true);
			} catch (Exception ex) {
			}
			// The finally block runs after this return value is chosen, but result is an object,
			// so any quality change there still reaches the caller.
			return result;
		} finally {
			socketLock.unlock();
			// A quality still UNDEFINED on exit is changed to BAD_UNEXPECTED_FUNCTION_CODE, so
			// callers never receive UNDEFINED.
			if (result.getQuality() == OperationResult.eQuality.UNDEFINED) {
				result.setQuality(OperationResult.eQuality.BAD_UNEXPECTED_FUNCTION_CODE);
			}
		}
	}

	/**
	 * Stops the watchdog before closing the socket. It then waits 500 ms while holding socketLock, so a
	 * reopen on another thread waits at least that long. An interrupted wait is ignored.
	 */
	@Override
	final void closeConnection() {
		try {
			socketLock.lock();
			// Both closing and closed are reported even if the connection was already closed. The
			// connected flag is not changed here, but isOpen then sees the closed socket and
			// returns false.
			this.notifyStateChanged(eConnectionState.closing);
			this.watchdog.stop();
			try {
				socket.close();
			} catch (Exception e) {
			}
			this.notifyStateChanged(eConnectionState.closed);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} finally {
			socketLock.unlock();
		}
	}

	/**
	 * Discards only the bytes already buffered at this moment. Bytes still arriving stay in the
	 * stream, and any error is ignored.
	 */
	@Override
	final void purgeInput() {
		try {
			if (!(socket.getInputStream().available() > 0))
				return;
			socket.getInputStream().skip(socket.getInputStream().available());
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the whole array in one write. A SocketException counts as not connected, and any other
	 * IOException counts as an unknown error.
	 */
	@Override
	final DataResult writeTelegram(byte[] data) {
		DataResult telegram = new DataResult();
		try {
			socket.getOutputStream().write(data, 0, data.length);
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP", "Outgoing data: ", data,
					eLogLevel.Information, null));
			telegram.setQuality(OperationResult.eQuality.GOOD.getValue());
		} catch (SocketException e) {
			telegram.setQuality(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED.getValue());
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(),
					"ModbusConnectorTCP", new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
							.append(" ").append(e.getMessage()).toString(),
					eLogLevel.Error, e.getStackTrace()));
		} catch (IOException e) {
			telegram.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
					new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName()).append(" ")
							.append(e.getMessage()).toString(),
					eLogLevel.Error, e.getStackTrace()));
		}
		return telegram;
	}

	/**
	 * Each pass sleeps 3 ms and then checks available() without blocking. The header is read only
	 * once 6 bytes are buffered, and the body only once all of it is buffered.
	 */
	@Override
	final DataResult readTelegram() {

		DataResult telegram = new DataResult();
		List<Byte> bin = new ArrayList<Byte>();
		int bytesToRead = 0;
		byte[] message = null;
		byte[] header = null;
		byte[] body = null;
		// 0 means the header is awaited and 1 means the body is awaited.
		int state = 0;
		CommEventCounter counter;
		try {
			// The loop runs while this counter shows at most operationTimeout ms. With a 1000 ms
			// timeout, that is about 330 polls of 3 ms each.
			counter = new CommEventCounter();
			counter.start();
			received: {
				try {
					header = new byte[6];
					body = new byte[0];
					do {
						Thread.sleep(3);
						if (state == 0 && !(socket.getInputStream().available() >= 6))
							continue;
						if (state == 0) {
							socket.getInputStream().read(header, 0, 6);
							for (byte elements : header) {
								bin.add(elements);
							}
							// bytes 4 and 5 of the header hold the length of the following data
							bytesToRead = (core.toUnsignedByte(header[4]) << 8) + core.toUnsignedByte(header[5]);
							// If bytes 4 and 5 convert to 0 and 6, bytesToRead is 6, and the
							// finished telegram is 12 bytes long: 6 header bytes followed by 6
							// body bytes.
							if (bytesToRead > 0) {
								state = 1;
								body = new byte[bytesToRead];
							}
						}
						if (bytesToRead > 0) {
							if (!(socket.getInputStream().available() >= bytesToRead))
								continue;
							// The counter restarts once the full body is buffered, just before it
							// is read.
							counter.reset();
							counter.start();
							socket.getInputStream().readNBytes(body, 0, bytesToRead);
							for (byte elements : body) {
								bin.add(elements);
							}
							try {
								message = new byte[header.length + body.length];
								System.arraycopy(header, 0, message, 0, header.length);
								System.arraycopy(body, 0, message, header.length, body.length);
								telegram.data = message;
								telegram.setQuality(OperationResult.eQuality.GOOD.getValue());
								telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP", "IN: ",
										telegram.data, eLogLevel.Information, null));
							} catch (Exception ex) {
							}
							// Leaving the labelled block skips the timeout handling that follows
							// the loop.
							break received;
						}
					} while (counter.getElapsedMillis() <= this.operationTimeout);
					// Reached only when the loop ran out of time. The bytes collected in bin are
					// logged as incomplete so a partial header or frame can be seen.
					telegram.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
					telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
							new StringBuilder().append("Timeout occurred within ").append(String.valueOf(operationTimeout))
									.append("ms").toString(),
							eLogLevel.Error, null));
					if (bin.size() > 0) {
						byte[] buffer = new byte[bin.size()];
						int i = 0;
						for (byte b : bin.toArray(new Byte[bin.size()])) {
							buffer[i++] = b;
						}
						telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
								"Incoming incomplete Data", buffer, eLogLevel.Error, null));
					}
				} finally {
					counter.stop();
				}
			}
			// Runs after both a success and a timeout, so a timed-out read logs the same bytes
			// twice: once as incomplete and once as incoming.
			if (bin.size() > 0) {
				byte[] buffer = new byte[bin.size()];
				int i = 0;
				for (byte b : bin.toArray(new Byte[bin.size()])) {
					buffer[i++] = b;
				}
				telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
						"Incoming Data", buffer, eLogLevel.Information, null));
			}
		} catch (Exception e) {
			telegram.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorTCP",
					new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
							.append(" ").append(e.getMessage()).append(" ").toString(),
					eLogLevel.Error, e.getStackTrace()));
		}
		return telegram;
	}

}
