/*
 * Talks to a Modbus slave over UDP through a DatagramSocket that is connected to one remote
 * address. openConnection and closeConnection replace and close the socket under a reentrant lock
 * and report state through setOpen and notifyStateChanged. writeTelegram sends one datagram per
 * frame. readTelegram takes the frame from a single received datagram, trimmed to the length its
 * header announces. Results carry a quality code and log entries instead of exceptions.
 */
package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.ResultDispatcher.CommEventCounter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

/***
 * 
 *         This Class handles the Communication with an Modbus Slave Device
 *         using UDP communication.
 ***/

public class ModbusConnectorUDP extends ModbusConnector {
	public ModbusConnectorUDP(String IPadress) {
		this.loggerName = "ModbusConnectorUDP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = 502;
		this.localPort = 0; // local port chosen by the system
		this.TypeOfCommunication = eTypeOfCommunication.UDP;
	}

	public ModbusConnectorUDP(String IPadress, int port) {
		this.loggerName = "ModbusConnectorUDP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = port;
		this.localPort = 0; // local port chosen by the system
		this.TypeOfCommunication = eTypeOfCommunication.UDP;
	}

	public ModbusConnectorUDP(String IPadress, int port, int localPort) {
		this.loggerName = "ModbusConnectorUDP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = IPadress;
		this.remotePort = port;
		this.localPort = localPort;
		this.TypeOfCommunication = eTypeOfCommunication.UDP;
	}

	/**
	 * Null until the first openConnection, so isOpen returns false until then.
	 */
	private DatagramSocket socket;
	private String host = "";
	private int remotePort = 502;
	private int localPort = 0;
	private ReentrantLock socketLock = new ReentrantLock();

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

	public eTypeOfCommunication getTypeOfCommunication() {
		return eTypeOfCommunication.UDP;
	}

	/**
	 * Open needs a connected, unclosed socket and the inherited flag. The flag is lowered silently
	 * when the socket no longer qualifies.
	 */
	@Override
	final boolean isOpen() {
		if (socket != null) {
			try {
				boolean isOpen = socket.isConnected() && (!socket.isClosed()) && connected;
				if (connected != isOpen) {
					connected = isOpen;
				}
				return isOpen;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Unlike TCP, which reports the connected state, this reports the open state on success.
	 */
	@Override
	final void setOpen(boolean value) {
		if (connected != value) {
			this.notifyStateChanged(value ? eConnectionState.open : eConnectionState.closed);
		}
		connected = value;
	}

	@Override
	final ConnectResult openConnection() {
		ConnectResult result = new ConnectResult();
		try {
			socketLock.lock();
			this.setOpen(false);
			// Sets UNDEFINED explicitly, so the finally block can detect an exit that never set a
			// quality.
			result.setQuality(OperationResult.eQuality.UNDEFINED);
			result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP",
					new StringBuilder("Startup UDP DataAdapter").toString(), eLogLevel.Information, null));
			result.log.add(new LogEntry(Calendar.getInstance(),
					"ModbusConnectorUDP",
					new StringBuilder("Host=").append((host)).append(" RemotePort=")
							.append(String.valueOf(remotePort)).append(" LocalPort=")
							.append(String.valueOf(localPort)).toString(),
					eLogLevel.Information, null));

			try {
				// Closing the previous socket frees its local port before a new one may bind the
				// same fixed port.
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
				try {
					// Port 0 binds to any free local port. If creation fails, the open ends with
					// its cause.
					socket = new DatagramSocket(localPort);
				} catch (Exception ex) {
					result.setException(ex);
					result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE);
					return result;
				}
				try {
					InetSocketAddress remoteHost = new InetSocketAddress(host, remotePort);
					// The timeout is set from connectTimeout. It limits each blocking receive in
					// readTelegram, not the connect call, because connecting a datagram socket
					// sends nothing.
					socket.setSoTimeout(this.connectTimeout);
					// Connecting fixes the peer, so send needs no address in the packet, and
					// receive only accepts datagrams from this host and port.
					socket.connect(remoteHost);
				} catch (SocketException e) {
					result.setException(e);
					result.log.add(new LogEntry(Calendar.getInstance(),
							"ModbusConnectorUDP", new StringBuilder().append("Inner Exeption: ")
									.append(e.getClass().getName()).append(" ").append(e.getMessage()).toString(),
							eLogLevel.Error, e.getStackTrace()));
					result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE);
					return result;
				}
				result.setQuality(OperationResult.eQuality.GOOD);
			} catch (Exception e) {
				result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR);
				result.setException(e);
				result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP",
						new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
								.append(" ").append(e.getMessage()).toString(),
						eLogLevel.Error, e.getStackTrace()));
			}
			try {
				if (!result.getQuality().equals(OperationResult.eQuality.GOOD)) {
					this.closeConnection();
					this.setOpen(false);
				} else {
					this.setOpen(true);
				}

			} catch (Exception ex) {
			}
			return result;
		} finally {
			socketLock.unlock();
			// Swaps UNDEFINED for BAD_UNEXPECTED_FUNCTION_CODE on exit.
			if (result.quality.equals(OperationResult.eQuality.UNDEFINED) == true) {
				result.setQuality(OperationResult.eQuality.BAD_UNEXPECTED_FUNCTION_CODE);
			}
		}
	}

	/**
	 * Same order as TCP: the watchdog is stopped, the socket closed, then a 500 ms pause while
	 * holding socketLock. An interrupted pause still releases the lock.
	 */
	@Override
	final void closeConnection() {
		try {
			socketLock.lock();
			this.notifyStateChanged(eConnectionState.closing);
			this.watchdog.stop();
			try {
				socket.close();
			} catch (Exception e) {
			}
			this.notifyStateChanged(eConnectionState.closed);
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			socketLock.unlock();
		}
	}

	/**
	 * Does nothing for UDP, and nothing is read or dropped here.
	 */
	@Override
	final void purgeInput() {
	}

	/**
	 * The packet has no address and goes to the peer fixed by connect. A SocketException is
	 * reported as BAD_TIMEOUT, while TCP reports it as not connected.
	 */
	@Override
	final DataResult writeTelegram(byte[] data) {
		DataResult telegram = new DataResult();
		try {
			DatagramPacket msg = new DatagramPacket(data, data.length);
			socket.send(msg);
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP", "Outgoing data: ", data,
					eLogLevel.Information, null));
			telegram.setQuality(OperationResult.eQuality.GOOD.getValue());
		} catch (SocketException e) {
			telegram.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(),
					"ModbusConnectorUDP", new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName())
							.append(" ").append(e.getMessage()).toString(),
					eLogLevel.Error, e.getStackTrace()));
		} catch (IOException e) {
			telegram.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
			telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP",
					new StringBuilder().append("Inner Exeption: ").append(e.getClass().getName()).append(" ")
							.append(e.getMessage()).toString(),
					eLogLevel.Error, e.getStackTrace()));
		}
		return telegram;
	}

	@Override
	final DataResult readTelegram() {
		DataResult telegram = new DataResult();
		int bytesToRead = 0;
		byte[] message = null;
		byte[] header = null;
		int state = 0;
		CommEventCounter counter;
		try {
			counter = new CommEventCounter();
			counter.start();
			received: {
				try {
					// One buffer of 1024 bytes receives each datagram. A longer datagram is cut to
					// fit, as DatagramPacket does.
					header = new byte[1024];
					do {
						try {
							Thread.sleep(3);
						} catch (InterruptedException ex) {
						}
						if (state == 0) {
							DatagramPacket msg = new DatagramPacket(header, header.length);
							// Blocks for up to connectTimeout. If nothing arrives,
							// SocketTimeoutException, an IOException, ends the read through the
							// outer catch as BAD_TIMEOUT with no log entry.
							socket.receive(msg);
							// Datagrams too short to hold a header are ignored, and the loop waits
							// for the next one.
							if (msg.getLength() < 6)
								continue;
							// 6 header bytes plus the length held in bytes 4 and 5
							bytesToRead = (core.toUnsignedByte(header[4]) << 8) + core.toUnsignedByte(header[5]) + 6;
							// Example: bytes 4 and 5 converting to 0 and 6 give 12. A 10-byte
							// datagram is then dropped, and bytesToRead returns to 0. A 15-byte
							// datagram keeps its first 12 bytes and drops the last 3.
							if (bytesToRead > msg.getLength()) {
								bytesToRead = 0;
								continue;
							}
							if (bytesToRead > 0) {
								state = 1;
							}
						}
						if (bytesToRead > 0) {
							counter.reset();
							counter.start();
							try {
								message = new byte[bytesToRead];
								System.arraycopy(header, 0, message, 0, bytesToRead);
								telegram.data = message;
								telegram.setQuality(OperationResult.eQuality.GOOD.getValue());
								telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP", "IN: ",
										telegram.data, eLogLevel.Information, null));
							} catch (Exception ex) {
							}
							break received;
						}
					} while (counter.getElapsedMillis() <= this.operationTimeout);
					// Reached only after the loop times out. The log entry carries the whole
					// 1024-byte buffer, including bytes left over from earlier datagrams.
					telegram.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
					telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorUDP",
							new StringBuilder().append("Timeout occurred within ").append(String.valueOf(operationTimeout))
									.append("ms").toString(),
							eLogLevel.Error, null));
					telegram.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectoUDP",
							"Incoming incomplete Data", header, eLogLevel.Error, null));
				} finally {
					counter.stop();
				}
			}
		} catch (IOException e) {
			telegram.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
		}
		return telegram;
	}

}
