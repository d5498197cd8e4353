/*
 * Talks to a Modbus device with RTU-framed telegrams carried over a plain TCP socket.
 * openConnection takes socketLock, throws away any old socket, builds and optionally binds a new
 * one, connects within connectTimeout with operationTimeout as the read timeout, and reports the
 * outcome through setOpen and a ConnectResult log. writeTelegram sends raw bytes. readTelegram
 * polls the input stream until a whole reply frame, sized from its function code, has arrived or
 * operationTimeout runs out. The socket, the inherited connected flag and the watchdog are shared
 * state; only openConnection and closeConnection take socketLock, so an open that follows a close
 * waits out the close's 500 ms pause.
 */
package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eMBFunction;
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

/**
 * The three constructors each set the logger name, a watchdog bound to this instance and the
 * communication type; they differ only in the ports they take, defaulting to remote port 502 and
 * local port 0.
 */
public class ModbusConnectorRTU_over_TCP extends ModbusConnector {
	/**
	 * Replaced by a fresh Socket in every openConnection; the one created here is only closed and
	 * discarded by the first open.
	 */
	private Socket socket = new Socket();
	private String host = "";
	private int remotePort = 502;
	/**
	 * 0 means no explicit bind, so the operating system picks the local port; toString reports it
	 * as managed by system.
	 */
	private int localPort = 0;
	/**
	 * Taken only by openConnection and closeConnection; readTelegram, writeTelegram and purgeInput
	 * use the socket without it.
	 */
	private ReentrantLock socketLock = new ReentrantLock();

	public ModbusConnectorRTU_over_TCP(String host) {
		super();
		this.loggerName = "ModbusConnectorRTU_over_TCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = host;
		this.remotePort = 502;
		this.localPort = 0;
		this.TypeOfCommunication = eTypeOfCommunication.RTU_over_TCP;
	}

	public ModbusConnectorRTU_over_TCP(String host, int remotePort) {
		super();
		this.loggerName = "ModbusConnectorRTU_over_TCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = host;
		this.remotePort = remotePort;
		this.localPort = 0;
		this.TypeOfCommunication = eTypeOfCommunication.RTU_over_TCP;
	}

	public ModbusConnectorRTU_over_TCP(String host, int remotePort, int localPort) {
		super();
		this.loggerName = "ModbusConnectorRTU_over_TCP";
		this.watchdog = new ConnectionWatchdog(this);
		this.host = host;
		this.remotePort = remotePort;
		this.localPort = localPort;
		this.TypeOfCommunication = eTypeOfCommunication.RTU_over_TCP;
	}

	/**
	 * Stops the watchdog before the object is reclaimed; super.finalize runs even if stopping it
	 * throws.
	 */
	protected void finalize() throws Throwable {
		try {
			watchdog.stop();
			watchdog.finalize();
		} finally {
			super.finalize();
		}
	}

	public String getHostAdress() {
		return this.host;
	}

	public int getLocalPort() {
		return localPort;
	}

	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(loggerName)
						.append(" with IdleTimespan=")
						.append(String.valueOf(this.getMaxIdleTime()))
						.append(System.getProperty("line.separator"))
						.append("ms ").append("IP/Host=").append(this.host)
						.append(" RemotePort=")
						.append(String.valueOf(this.remotePort))
						.append(" LocalPort=")
						.append(this.localPort == 0 ? "managed by system"
								: String.valueOf(this.localPort)).toString();
	}

	/**
	 * Returns the constant rather than the inherited TypeOfCommunication field, so it reads
	 * RTU_over_TCP whatever that field holds.
	 */
	public eTypeOfCommunication getTypeOfCommunication() {
		return eTypeOfCommunication.RTU_over_TCP;
	}

	/**
	 * Open means the socket has been connected, is not closed and the connected flag is still set;
	 * an exception from the socket queries counts as closed.
	 */
	@Override
	final boolean isOpen() {
		boolean isOpen;
		if (socket != null) {
			try {
				isOpen = socket.isConnected() && (!socket.isClosed())
						&& (connected);
				// Can only lower connected, and does it directly rather than through setOpen, so
				// detecting a dropped socket here sends no state-change notification.
				if(connected != isOpen)
				connected = isOpen;
				return isOpen;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Notifies only on a real change, so two calls with the same value send one event; the flag is
	 * written after the notification.
	 */
	@Override
	final void setOpen(boolean value) {
		if (connected != value)
			notifyStateChanged(value ? eConnectionState.connected
					: eConnectionState.closed);
		connected = value;
	}

	/**
	 * Reports failures through the result's quality and log instead of throwing: connect failures
	 * give BAD_CANNOT_CONNECT_TO_DEVICE, an exception outside the connect step gives
	 * BAD_UNKNOWN_ERROR, and the log lists startup, endpoint and any exception text.
	 */
	@Override
	final ConnectResult openConnection() {

		ConnectResult result = new ConnectResult();
		try {
			try {
				// socketLock is reentrant, so the closeConnection call below can take it again while it
				// is held here.
				socketLock.lock();

				// Marks the connector closed up front, so an attempt that returns early still
				// leaves connected false, and listeners see closed if it was open before.
				setOpen(false);

				result.log.add(new LogEntry(Calendar.getInstance(),
						"ModbusConnectorRTU_over_TCP", "Startup RTU_over_TCP DataAdapter",
						eLogLevel.Information, null));
				LogEntry logEntry = new LogEntry(Calendar.getInstance(),
						"ModbusConnectorRTU_over_TCP", new StringBuilder().append(
								"Host=").append(this.host).append(" RemotePort=")
								.append(String.valueOf(remotePort)).append(
										" LocalPort=").append(String.valueOf(localPort)).toString(),
						eLogLevel.Information, null);
				result.log.add(logEntry);

				try {
					try {
						// Errors while closing the old socket are ignored; it is replaced right
						// after either way.
						if (socket != null) {
							socket.close();
						}
					} catch (Exception ex1) {
					}
					try {
						socket = new Socket();
					} catch (Exception ex1) {
					}
					// the local port is bound on the socket that is actually connected
					if (localPort > 0)
						socket.bind(new InetSocketAddress(localPort));
					try {
						if (socket != null) {
							InetSocketAddress address = new InetSocketAddress(
									host, remotePort);
							// The read timeout makes blocking reads on this socket fail after
							// operationTimeout ms, while connectTimeout separately limits the
							// connect call.
							socket.setSoTimeout(operationTimeout);
							socket.connect(address,
									connectTimeout);
						}

					} catch (Exception e) {
						// Resolving the address, setting the timeout or connecting ends here on
						// failure and returns at once, skipping the closeConnection below and its
						// 500 ms pause.
						result.setException(e);
						logEntry = new LogEntry(Calendar.getInstance(),
								"ModbusConnectorRTU_over_TCP",
								new StringBuilder().append("Inner Exeption: ")
										.append(e.getClass().getName())
										.append(" ").append(
												e.getMessage()).toString(),
								eLogLevel.Error, e.getStackTrace());
						result.log.add(logEntry);
						result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE
								.getValue());
						return result;
					}
					result.setQuality(OperationResult.eQuality.GOOD);
				} catch (IllegalArgumentException ei) {
					result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR);
					result.setException(ei);
					logEntry = new LogEntry(Calendar.getInstance(),
							"ModbusConnectorRTU_over_TCP",
							new StringBuilder().append("Inner Exeption: ")
									.append(ei.getClass().getName()).append(" ")
									.append(ei.getMessage()).toString(),
							eLogLevel.Error, ei.getStackTrace());
					result.log.add(logEntry);
				} catch (SocketTimeoutException ste) {
					result.setQuality(OperationResult.eQuality.BAD_TIMEOUT);
					result.setException(ste);
					logEntry = new LogEntry(Calendar.getInstance(),
							"ModbusConnectorRTU_over_TCP",
							new StringBuilder().append("Inner Exeption: ")
									.append(ste.getClass().getName()).append(
											" ").append(ste.getMessage())
									.toString(), eLogLevel.Error, ste
									.getStackTrace());
					result.log.add(logEntry);
				} catch (Exception e) {
					result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR);
					result.setException(e);
					logEntry = new LogEntry(Calendar.getInstance(),
							"ModbusConnectorRTU_over_TCP",
							new StringBuilder().append("Inner Exeption: ")
									.append(e.getClass().getName()).append(
											" ").append(e.getMessage())
									.toString(), eLogLevel.Error, e
									.getStackTrace());
					result.log.add(logEntry);

				}
				try {
					// A non-GOOD quality closes the socket again, including closeConnection's 500
					// ms wait under the still-held socketLock, before the result is returned.
					if (!result.getQuality().equals(OperationResult.eQuality.GOOD)) {
						closeConnection();
						setOpen(false);
					} else
						setOpen(true);
				} catch (Exception e) {
				}

				return result;

			} finally {
				socketLock.unlock();
			}
		} finally {
			// Runs after the return value is fixed, but result is the object the caller receives,
			// so an unset quality shows up as BAD_UNEXPECTED_FUNCTION_CODE.
			if (result.getQuality() == OperationResult.eQuality.UNDEFINED)
				result.setQuality(OperationResult.eQuality.BAD_UNEXPECTED_FUNCTION_CODE);
		}
	}

	/**
	 * Sends closing, stops the watchdog, closes the socket ignoring errors and sends closed; it
	 * does not clear connected itself, which openConnection does through setOpen(false).
	 */
	@Override
	final void closeConnection() {
		try {
			socketLock.lock();
			notifyStateChanged(eConnectionState.closing);
			watchdog.stop();
			try {
				socket.close();
			} catch (Exception e) {
			}
			notifyStateChanged(eConnectionState.closed);
			try {
				// The sleep holds socketLock, so an open that follows is delayed by at least 500 ms.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so the caller can still see the interruption after
				// the shortened pause.
				Thread.currentThread().interrupt();
			}
		} finally {
			socketLock.unlock();
		}
	}

	/**
	 * Discards only bytes already available at the call; anything arriving later stays. Errors,
	 * including a closed socket, are ignored.
	 */
	@Override
	final void purgeInput() {
		try {
			if (socket.getInputStream().available() > 0) {
				socket.getInputStream().skip(socket.getInputStream().available());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * SocketException is caught first as BAD_TIMEOUT; any other IOException reaches the outer
	 * catch as BAD_UNKNOWN_ERROR. A successful write logs the sent bytes.
	 */
	@Override
	final DataResult writeTelegram(byte[] data) {
		DataResult dataResult = new DataResult();
		try {
			try {
				socket.getOutputStream().write(data, 0, data.length);
				dataResult.logEntries.add(new LogEntry(Calendar
						.getInstance(), "ModbusConnectorRTU_over_TCP",
						"Outgoing data: ", data,
						eLogLevel.Information, null));
				dataResult.setQuality(OperationResult.eQuality.GOOD.getValue());
			} catch (SocketException sex) {
				dataResult.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
				dataResult.logEntries.add(new LogEntry(Calendar
						.getInstance(), "ModbusConnectorRTU_over_TCP",
						new StringBuilder()
								.append("Inner Exeption: ")
								.append(sex.getClass().getName()).append(" ")
								.append(sex.getMessage()).toString(),
						eLogLevel.Error, sex.getStackTrace()));
			}
		} catch (IOException ioex) {
			dataResult.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
			dataResult.logEntries.add(new LogEntry(Calendar
					.getInstance(), "ModbusConnectorRTU_over_TCP",
					new StringBuilder().append("Inner Exeption: ")
							.append(ioex.getClass().getName()).append(" ")
							.append(ioex.getMessage()).toString(),
					eLogLevel.Error, ioex.getStackTrace()));
		}
		return dataResult;
	}

	/**
	 * Returns the 4 header bytes, any extended header and the rest of the frame including its two
	 * trailing CRC bytes; the function code in header[1] decides how many more bytes to wait for.
	 * On timeout the quality is BAD_TIMEOUT and data keeps DataResult's default.
	 */
	@Override
	final DataResult readTelegram() {
		DataResult dataResult = new DataResult();

		// Collects header and body bytes for the log entries only; the returned data is assembled
		// from the arrays.
		List<Byte> buffer = new ArrayList<Byte>();
		try {
			boolean first_part = false;
			boolean second_part = false;
			int counter_second_part = 0;
			int length_expected = 0;

			// Its elapsed time bounds the polling loop; it is restarted when the extended header
			// is sized and just before the body is read.
			CommEventCounter clock = new CommEventCounter();
			clock.start();
			received: {
				try {
					byte[] header = new byte[4];
					byte[] body = new byte[0];
					byte[] extendedHeader = new byte[0];

					// Polls about every 3 ms. The header is read once at least 4 bytes are buffered.
					do {
						Thread.sleep(3);
						// Nothing is read until at least 4 bytes wait; once the header is taken,
						// each pass goes on to check for the rest.
						if (first_part || socket.getInputStream().available() >= 4) {

							if (!first_part) {
								first_part = true;
								socket.getInputStream().read(header, 0, 4);

								for (byte b : header) {
									buffer.add(b);
								}

								// Bytes still due are the frame's byte count minus the data byte
								// already in the header plus two CRC bytes, hence bytecount plus
								// one. Example: an F03 reply with byte count 6 is 1+1+1+6+2 = 11
								// bytes, 4 already read, so 6+1 = 7 more; F05 and F06 replies are
								// 8 bytes, so 3+1 = 4 more.
								int bytecount = 0;
								eMBFunction fun = eMBFunction
										.getEnum(header[1]);
								// A code that getEnum cannot map, or one without a case below,
								// leaves bytecount at 0, so just one byte is awaited after the
								// header.
								if (fun != null && header[1] < 0x80)
									switch (fun) {
									case F01_Read_Coils:
									case F02_Read_Discrete_Inputs:
									case F03_Read_Holding_Registers:
									case F04_Read_Input_Register:
										bytecount = core
												.toUnsignedByte(header[2]);
										break;
									case F05_Write_Single_Coil:
									case F06_Write_Single_Register:
										bytecount = 3;
										break;
									case F07_Read_Exception_status:
										bytecount = 0;
										break;
									case F08_Diagnostic:
										bytecount = 6 / 2;
										break;
									case F11_Get_Com_event_counter:
										bytecount = 3;
										break;
									case F12_Get_Com_Event_Log:
										bytecount = core
												.toUnsignedByte(header[2]);
										break;
									case F15_Write_Multiple_Coils:
									case F16_Write_Multiple_Registers:
										bytecount = 6 / 2;
										break;
									case F17_Report_Server_ID:
										bytecount = core
												.toUnsignedByte(header[2]);
										break;
									case F22_Mask_Write_Register:
										bytecount = 10 / 2;
										break;
									case F23_Read_Write_Multiple_Registers:
										bytecount = core
												.toUnsignedByte(header[2]);
										break;
									}
								else
									bytecount = 0;
								bytecount++;
								// function 0x2B with MEI type 0x0D: the payload length follows in a further header
								if ((header[1] == 0x2B) && (header[2] == 0xD)) {
									// The payload length is unknown at this point, so
									// length_expected stays 0 until the extended header has been
									// read.
									second_part = true;
									bytecount = 0;
								} else if (bytecount > 0) {
									first_part = true;
									body = new byte[bytecount];
								}
								// Zero in the extended case keeps the body read below from firing
								// before the second-part block sets the real length.
								length_expected = bytecount;
							}

							if (second_part) {
								boolean is3rd = false;
								// Sizes the extended header once: 1 byte, plus one per set bit
								// among 2, 5 and 6 of header[3], plus 8. All three bits set gives 12.
								if (counter_second_part == 0) {
									counter_second_part++;
									if (core.testBit(core
											.toUnsignedByte(header[3]), (byte) 2))
										counter_second_part++;
									if (core.testBit(core
											.toUnsignedByte(header[3]), (byte) 5))
										counter_second_part++;
									if (core.testBit(core
											.toUnsignedByte(header[3]), (byte) 6)) {
										counter_second_part++;
										is3rd = true;
									}
									counter_second_part += 8;
									extendedHeader = new byte[counter_second_part];
									// Restarts the timeout so the wait for the extended header and
									// body counts from here.
									clock.reset();
									clock.start();
								}
								// Nothing is read until the whole extended header is available;
								// until then the loop keeps polling and counter_second_part keeps
								// its size.
								if (socket.getInputStream().available() >= counter_second_part) {
									socket.getInputStream().read(extendedHeader, 0, counter_second_part);
									second_part = false;
									int incr = 1;
									if (is3rd) {
										// The byte just before the trailing eight selects the
										// factor; with a 12-byte extended header that is index 3.
										switch (extendedHeader[extendedHeader.length - 9]) {
										case 0x00:
											incr = 1;
											break;
										case 0x01:
											incr = 2;
											break;
										case 0x02:
											incr = 3;
											break;
										case 0x03:
											incr = 4;
											break;
										case 0x04:
											incr = 5;
											break;
										case 0x05:
											incr = 6;
											break;
										case 0x06:
											incr = 7;
											break;
										case 0x07:
											incr = 8;
											break;
										case 0x10:
											incr = 1;
											break;
										case 0x11:
											incr = 2;
											break;
										case 0x12:
											incr = 3;
											break;
										case 0x13:
											incr = 4;
											break;
										case 0x14:
											incr = 5;
											break;
										case 0x15:
											incr = 6;
											break;
										case 0x16:
											incr = 7;
											break;
										case 0x17:
											incr = 8;
											break;
										case 0x30:
											incr = 1;
											break;
										case 0x20:
											incr = 4;
											break;
										case 0x21:
											incr = 8;
											break;
										case 0x40:
											incr = 6;
											break;
										case 0x50:
											incr = 1;
											break;
										case 0x60:
											// The multiplier applies only when bit 6 of header[3] was
											// set; any other code leaves incr at 1, and the listed
											// codes map to fixed factors from 1 to 8.
											incr = 1;
											break;
										}
									}
									// The body length is the big-endian value of the last two
									// extended-header bytes, times incr, plus 2. Example: 0x00
									// 0x05 with incr 2 gives 5*2+2 = 12 bytes.
									length_expected = ((extendedHeader[extendedHeader.length - 2] & 0xFF) << 8)
											| (extendedHeader[extendedHeader.length - 1] & 0xFF);
									length_expected = incr * length_expected + 2;
									body = new byte[length_expected];
								}
							}

							// A zero length_expected never triggers this read, so the loop waits
							// until the header logic has set a positive length.
							if (length_expected > 0
									&& socket.getInputStream().available() >= length_expected) {

								clock.reset();
								clock.start();
								// readNBytes blocks until length_expected bytes are copied or the
								// stream ends; since they were already available it returns
								// without waiting for more data.
								socket.getInputStream().readNBytes(body, 0, length_expected);

								for (byte b : body) {
									buffer.add(b);
								}

								try {

									// The reply hands back the 4 header bytes, the extended
									// header of an encapsulated transport and the rest.
									dataResult.data = new byte[4 + extendedHeader.length + body.length];
									System.arraycopy(header, 0, dataResult.data, 0,
											header.length);
									System.arraycopy(extendedHeader, 0, dataResult.data, header.length, extendedHeader.length);
									System.arraycopy(body, 0, dataResult.data,
											header.length + extendedHeader.length, body.length);
									dataResult.setQuality(OperationResult.eQuality.GOOD.getValue());
									dataResult.logEntries.add(new LogEntry(
											Calendar.getInstance(), "ModbusConnectorRTU_over_TCP",
											"IN: ", dataResult.data,
											eLogLevel.Information, null));
								} catch (Exception Ex) {
								}
								// Leaves the labeled block and skips the timeout handling below,
								// keeping the GOOD quality.
								break received;
							}

						}
					} while (clock.getElapsedMillis() <= operationTimeout);

					// Reached when the loop ends after operationTimeout ms without a complete
					// frame.
					dataResult.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
					dataResult.logEntries.add(new LogEntry(
							Calendar.getInstance(), "ModbusConnectorRTU_over_TCP",
							new StringBuilder().append(
									"Timeout occurred within ")
									.append(String.valueOf(operationTimeout))
									.append("ms").toString(),
							eLogLevel.Error, null));
					// Bytes already received are logged so a partial frame can be inspected.
					if (buffer.size() > 0) {
						byte[] data;

						data = new byte[buffer.size()];
						int i = 0;
						for (Byte b : buffer.toArray(new Byte[buffer.size()])) {
							data[i++] = b;
						}
						dataResult.logEntries.add(new LogEntry(
								Calendar.getInstance(),
								"ModbusConnectorRTU_over_TCP", "Incoming incomplete Data",
								data, eLogLevel.Error, null));
					}

				} finally {
					clock.stop();
				}
			}

			// Buffered bytes are logged as Incoming Data both on success and after a partial
			// timeout, and the result is returned here.
			if (buffer.size() > 0) {
				byte[] data = new byte[buffer.size()];
				int i = 0;
				for (Byte b : buffer.toArray(new Byte[buffer.size()])) {
					data[i++] = b;
				}
				dataResult.logEntries.add(new LogEntry(Calendar
						.getInstance(), "ModbusConnectorRTU_over_TCP",
						"Incoming Data", data,
						eLogLevel.Information, null));
				return dataResult;
			}

		} catch (Exception e) {

			// Any exception while polling, such as an interrupted sleep or a stream error, is
			// reported as BAD_TIMEOUT with its stack trace.
			dataResult.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
			dataResult.logEntries.add(new LogEntry(Calendar
					.getInstance(), "ModbusConnectorRTU_over_TCP", new StringBuilder()
					.append("Inner Exeption: ")
					.append(e.getClass().getName()).append(" ")
					.append(e.getMessage()).append(" ").toString(),
					eLogLevel.Error, e.getStackTrace()));
		}

		return dataResult;
	}

}
