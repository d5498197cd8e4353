package PelveBex;

import PelveBex.Enums.eBaudrate;
import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eDataBits;
import PelveBex.Enums.eFlowControl;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eParity;
import PelveBex.Enums.eStopBits;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.OperationResult.eQuality;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Modbus ASCII over a jssc serial port. Each telegram is sent as ':', two uppercase hex characters
 * per byte, then CR LF, and replies are decoded the same way.
 */
public class ModbusConnectorASCII extends ModbusConnector
{

	// region CTOR

	public ModbusConnectorASCII(final String serialPortName)
	{
		// Defaults: 9600 baud, 8 data bits, odd parity, one stop bit, no flow control.
		super();
		this.loggerName = "ModbusConnectorASCII";
		// The base connect() uses the watchdog, so it must exist before the first connect.
		this.watchdog = new ConnectionWatchdog(this);
		this.serialPortName = serialPortName;
		this.baudrate = eBaudrate.b9600;
		this.dataBits = eDataBits.DataBits8;
		this.parity = eParity.Odd;
		this.stopBits = eStopBits.One;
		this.flowControl = eFlowControl.None;
		this.TypeOfCommunication = eTypeOfCommunication.ASCII;
	}

	/**
	 Initializes a new instance of the <see cref="ModbusConnectorASCII"/> class.
	
	 <param name="serialPortName">Name of the serial port. Example. COM1</param>
	 <param name="serialPortbaudrate">The serial Port baudrate. Example. 19200</param>
	 <param name="serialPortDataBits">The serial Port data bits. Example. 8</param>
	 <param name="serialPortParity">The serial port Parity. Example. Odd</param>
	 <param name="serialPortStopBits">The serial Port stop bits. Example. One</param>
	 <param name="serialPortHandshake">The serial Port handshake. Example. none</param>
	 
	*/
	public ModbusConnectorASCII(
		final String serialPortName,
		final eBaudrate serialPortbaudrate,
		final eDataBits serialPortDataBits,
		final eParity serialPortParity,
		final eStopBits serialPortStopBits,
		final eFlowControl serialPortHandshake)
	{
		super();
		this.loggerName = "ModbusConnectorASCII";
		this.watchdog = new ConnectionWatchdog(this);
		this.serialPortName = serialPortName;
		this.baudrate = serialPortbaudrate;
		this.dataBits = serialPortDataBits;
		this.parity = serialPortParity;
		this.stopBits = serialPortStopBits;
		this.flowControl = serialPortHandshake;
		this.TypeOfCommunication = eTypeOfCommunication.ASCII;
	}

	// endregion

	// region private Members
	private String serialPortName = "";

	private eBaudrate baudrate = eBaudrate.b9600;

	private eDataBits dataBits = eDataBits.DataBits8;

	private eParity parity = eParity.Odd;

	private eStopBits stopBits = eStopBits.One;

	private eFlowControl flowControl = eFlowControl.None;

	/**
	 * openConnection and closeConnection take this lock. It is reentrant, so openConnection may
	 * call closeConnection while holding it.
	 */
	private ReentrantLock portLock = new ReentrantLock();

	/**
	 The serial port used by this connector.
	 
	*/
	private SerialPort serialPort;
	// endregion

	// region Destructor
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			this.watchdog.stop();
			this.watchdog.finalize();
		}
		finally
		{
			super.finalize();
		}
	}
	// endregion

	// region public Properties


	/**
	 Gets the Name of the serial port.
	 
	*/
	public String getSerialPortName()
	{
		return this.serialPortName;
	}

	/**
	 Gets the serial port baudrate.
	 
	*/
	public eBaudrate getBaudrate()
	{
		return this.baudrate;
	}

	/**
	 Gets the serial Port data bits.
	 
	*/
	public eDataBits getDataBits()
	{
		return this.dataBits;
	}

	/**
	 Gets the serial port parity.
	 
	*/
	public eParity getParity()
	{
		return this.parity;
	}

	/**
	 Gets the serial port stop bits.
	 
	*/
	public eStopBits getStopBits()
	{
		return this.stopBits;
	}

	/**
	 Gets the serial port handshake.
	 
	*/
	public eFlowControl getFlowControl()
	{
		return this.flowControl;
	}

	/**
	 This replaces the ToString function.
	
	 <returns>A human readable string for this connector instance.</returns>
	 
	*/
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(this.loggerName);
		sb.append(" with IdleTimespan=");
		sb.append(String.valueOf(this.getMaxIdleTime()));
		sb.append(System.getProperty("line.separator"));
		sb.append("ms ");
		sb.append("SerialPortName=");
		sb.append(this.serialPortName);
		sb.append(" Baudrate=");
		sb.append(String.valueOf(this.baudrate));
		sb.append(" DataBits=");
		sb.append(String.valueOf(this.dataBits));
		sb.append(" Parity=");
		sb.append(String.valueOf(this.parity));
		sb.append(" StopBits=");
		sb.append(String.valueOf(this.stopBits));
		sb.append(" Handshake=");
		sb.append(String.valueOf(this.flowControl));

		return sb.toString();
	}

	/**
	 Returns the type of communication that can be used by this connector.
	
	 <returns>The type of communication that the specialized implementation of this type of connector supports.</returns>
	 
	*/
	public eTypeOfCommunication getTypeOfCommunication()
	{
		// Constant; it does not read the TypeOfCommunication field.
		return eTypeOfCommunication.ASCII;
	}

	// endregion public Methods

	// region abstract protected Methods

	@Override
	final boolean isOpen()
	{
		// Open means the port object exists, jssc reports it opened and the connected flag is set.
		// A port closed underneath clears connected here as a side effect, and any exception
		// counts as closed.
		if (this.serialPort != null)
		{
			try
			{
				boolean state = this.serialPort.isOpened() && this.connected;
				if (this.connected != state)
				{
					this.connected = state;
				}

				return state;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}

	@Override
	final void setOpen(final boolean value)
{
	// Notifies only on an actual change, before storing the value, using the serial states open
	// and closed.
	if (this.connected != value)
	{
		this.notifyStateChanged(value ? eConnectionState.open : eConnectionState.closed);
	}

	this.connected = value;

}

	@Override
	final ConnectResult openConnection()
	{
		ConnectResult result = new ConnectResult();

		try
		{
			this.portLock.lock();
			// Starts from disconnected. If the port was open this emits closed, and a failed
			// attempt leaves connected false.
			this.setOpen(false);

			// UNDEFINED marks an undecided result, and the finally block turns a still-UNDEFINED
			// result into BAD_UNEXPECTED_FUNCTION_CODE. The port-not-found path ends that way,
			// with BAD_CANNOT_OPEN_SERIAL_PORT only in the message.
			result.setQuality(eQuality.UNDEFINED);

			result.log.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Startup ModbusConnectorASCII",
					eLogLevel.Information,
					null));

			result.log.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Serial Port: " + this.serialPortName + " Baudrate: " + String.valueOf(this.baudrate) + " Parity: " + String.valueOf(this.parity) + " StopBits: " + String.valueOf(this.stopBits) + " DataBits: " + String.valueOf(this.dataBits),
					eLogLevel.Information,
					null));

			boolean found = false;

			try
			{
				// A missing jssc class is reported as RESULT_RXTX_NOT_AVAILABLE instead of being
				// thrown.
				Class.forName("jssc.SerialPort");
			}
			catch (ClassNotFoundException e)
			{
				result.setQuality(eQuality.RESULT_RXTX_NOT_AVAILABLE);
				result.setException(e);

				return result;
			}

			//Ist transferport vorhanden?
			for (String known_port : SerialPortList.getPortNames())
			{
				// Port names match case-insensitively, so "com1" finds "COM1".
				if (known_port.equalsIgnoreCase(this.serialPortName))
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				// On the first open serialPort is still null, and that exception is swallowed like
				// any other close failure.
				try
				{
					//Versuch Port zu schließen wenn dieser noch nicht geschlossen wurde
					this.serialPort.closePort();

				}
				catch (Exception ex)
				{
				}

				// A new SerialPort object replaces the previous one on every open.
				try
				{
					//Open/initialize the port
					this.serialPort = new SerialPort(this.serialPortName);
					this.serialPort.openPort();
					// jssc takes baud rate, data bits, stop bits and parity in this order.
					this.serialPort.setParams(this.baudrate.getValue(), this.dataBits.getValue(), this.stopBits.getValue(), this.parity.getValue());
					this.serialPort.setFlowControlMode(flowControl.getValue());

					//clear DTR/RTS
					this.serialPort.setDTR(false);
					this.serialPort.setRTS(false);

					result.setQuality(eQuality.GOOD);

				}
				catch (SerialPortException ex)
				{
					//Zweites setzen des Quality-Code
					result.setQuality(eQuality.BAD_CANNOT_OPEN_SERIAL_PORT);
					// Any SerialPortException from opening or configuring ends here. connected
					// stays false from the setOpen(false) above, and a port already opened is closed.
					result.setException(ex);
					this.closeConnection();


					result.log.add(
						new LogEntry(
							Calendar.getInstance(),
							"ModbusConnectorASCII",
							"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
							eLogLevel.Error,
							ex.getStackTrace()));

					return result;
				}

				try
				{
					if (result.getQuality().equals(eQuality.GOOD))
					{
						// Set directly rather than through setOpen, so no open event fires here;
						// doConnect's finally block reports the new state.
						this.connected = true;
					}
					else
					{
						//In case of bad quality code try to close the port
						this.closeConnection();
						this.connected = false;
					}
				}
				catch (Exception ex)
				{
				}

				return result;
			}

			//Kein Port gefunden
			result.setQuality(eQuality.BAD_CANNOT_OPEN_SERIAL_PORT);
			result.setMessage(String.valueOf(eQuality.BAD_CANNOT_OPEN_SERIAL_PORT));
			return result;
		}
		catch (Exception ex)
		{
			// Any other exception is reported as BAD_CANNOT_CONNECT_TO_DEVICE, and the port is
			// closed if possible.
			result.setQuality(eQuality.BAD_CANNOT_CONNECT_TO_DEVICE);
			result.setException(ex);

			result.log.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
					null,
					eLogLevel.Error,
					ex.getStackTrace()));

			try
			{
				//Versuch Port zu schließen wenn dieser noch nicht geschlossen wurde
				this.serialPort.closePort();
			}
			catch (Exception ex2)
			{
			}
		}
		finally
		{
			// The UNDEFINED check only touches the local result, so it can run after the lock is
			// released.
			this.portLock.unlock();

			if (result.quality.equals(eQuality.UNDEFINED))
			{
				result.setQuality(eQuality.BAD_UNEXPECTED_FUNCTION_CODE);
			}
		}

		return result;
	}

	@Override
	final void closeConnection()
	{
		try
		{
			this.portLock.lock();
			// Order: closing event, watchdog stop, port close with errors ignored (including a
			// port that was never opened), then closed event.
			this.notifyStateChanged(eConnectionState.closing);
			this.watchdog.stop();
			try
			{
				this.serialPort.closePort();
			}
			catch (Exception e)
			{
			}

			// connected is not changed here, but isOpen still reports false because the port is no
			// longer opened.
			this.notifyStateChanged(eConnectionState.closed);

			// The 500 ms pause runs with portLock held, so a reopen waits at least that long after
			// a close. An interrupt ends the pause early and is passed on to the caller's thread.
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			this.portLock.unlock();
		}
	}

	@Override
	final void  purgeInput()
{
	try
	{
		// Clears both the transmit and receive buffers. Failures are ignored, including when no
		// port exists yet.
		this.serialPort.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
	}
	catch(Exception e)
	{
		// nothing to do
	}
}

	@Override
	final DataResult writeTelegram(final byte[] buffer)
{
	DataResult response = new DataResult();

	try
	{
		try
		{
			// Example: {0x01, 0x03} is sent as ":0103\r\n", which is 7 bytes.
			byte[] asciiTelegram = buildAsciiFrame(buffer);
			this.serialPort.writeBytes(asciiTelegram);

			response.logEntries.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Outgoing data: ",
					asciiTelegram,
					eLogLevel.Information,
					null));

			response.setQuality(eQuality.GOOD.getValue());
		}
		catch (SerialPortException ex)
		{
			// Serial write failures are reported as BAD_TIMEOUT. Any other exception, such as
			// writing before the first open, falls to BAD_UNKNOWN_ERROR below.
			response.setQuality(eQuality.BAD_TIMEOUT.getValue());
			response.logEntries.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
					eLogLevel.Error,
					ex.getStackTrace()));
		}
	}
	catch (Exception ex)
	{
		//Es ist ein Fehler beim senden aufgetreten
		response.setQuality(eQuality.BAD_UNKNOWN_ERROR.getValue());
		response.logEntries.add(
			new LogEntry(
				Calendar.getInstance(),
				"ModbusConnectorASCII",
				"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
				eLogLevel.Error,
				ex.getStackTrace()));
	}

	return response;
}

	@Override
	final DataResult readTelegram()
	{
		DataResult response = new DataResult();

		// Unexpected exceptions, such as reading before the first open, are reported as
		// BAD_TIMEOUT.
		try
		{
			java.util.List<Byte> datalist = new ArrayList<Byte>();
			// operationTimeout bounds the whole reply, measured from here, not the gap between
			// bytes.
			ResultDispatcher.CommEventCounter sw = new ResultDispatcher.CommEventCounter();
			sw.start();
			// Leaving this block skips the timeout handling.
			receive:
			{
				try
				{
					StringBuilder sb = new StringBuilder();

					do
					{
						// Reads one byte at a time; with nothing pending the loop only rechecks
						// the timeout.
						if(this.serialPort.getInputBufferBytesCount() > 0)
						{
							byte[] buffer = this.serialPort.readBytes(1);
							byte[] singleChar = buffer;

							for (byte b : buffer)
							{
								// Every received byte, framing included, is kept for the
								// incoming-data log.
								datalist.add(b);
							}

							// Only ':' characters are dropped, so any other byte received before
							// the ':' stays in the hex string.
							if (singleChar[0] != (byte) ':')
							{
								sb.append((char)singleChar[0]);
							}

							//Entferne den Terminator (\r\n) aus dem String
							if (sb.toString().endsWith("\r\n"))
							{
								// Example: ":0103\r\n" leaves "0103", which parses to {0x01,
								// 0x03}.
								sb.delete(sb.length() - 2, sb.length());
								try
								{
									byte[] data = parseHexTelegram(sb.toString());
									response.data = data;
								}
								catch (NumberFormatException ex)
								{
									// An odd length or a non-hex character ends up here.
									response.setQuality(eQuality.BAD_INVALID_DATA_IN_RESPONSE.getValue());
									response.logEntries.add(
										new LogEntry(
											Calendar.getInstance(),
											"ModbusConnectorASCII",
											"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
											eLogLevel.Error,
											ex.getStackTrace()));
									break receive;
								}
								catch(IllegalArgumentException ex)
								{
									// Reached for the null case of parseHexTelegram.
									// NumberFormatException is a subclass of
									// IllegalArgumentException, so its catch has to stay above
									// this one.
									response.setQuality(eQuality.BAD_NO_DATA_IN_ANSWER_AVAILABLE.getValue());
									response.logEntries.add(
										new LogEntry(
											Calendar.getInstance(),
											"ModbusConnectorASCII",
											"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
											eLogLevel.Error,
											ex.getStackTrace()));
									break receive;
								}

								response.setQuality(eQuality.GOOD.getValue());
								// Leaving the label skips the timeout result below.
								break receive;
							}

						}

					} while (sw.getElapsedMillis() <= this.operationTimeout);

					// Reached only when the loop ends without a complete CR LF-terminated frame.
					response.setQuality(eQuality.BAD_TIMEOUT.getValue());
					response.logEntries.add(
						new LogEntry(
							Calendar.getInstance(),
							"ModbusConnectorASCII",
							"Timeout occurred within " + String.valueOf(this.operationTimeout) + "ms",
							null,
							eLogLevel.Error,
							null));
				}
				finally
				{
					sw.stop( );
				}
			}

			// Raw bytes are logged whenever any arrived, also after a timeout or parse error.
			if (datalist.size() > 0)
			{
				byte[] buffer = new byte[datalist.size()];

				int cnt = 0;

				for (byte b : datalist)
				{
					buffer[cnt++] = b;
				}

				response.logEntries.add(
					new LogEntry(
						Calendar.getInstance(),
						"ModbusConnectorASCII",
						"Incoming Data",
						buffer,
						eLogLevel.Information,
						null));
			}
		}
		catch (Exception ex)
		{
			// Es ist ein Fehler beim Empfangen auftreten.
			response.setQuality(eQuality.BAD_TIMEOUT.getValue());
			response.logEntries.add(
				new LogEntry(
					Calendar.getInstance(),
					"ModbusConnectorASCII",
					"Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(),
					eLogLevel.Error,
					ex.getStackTrace()));
		}

		return response;
	}

	// endregion

	/**
	 Build the ASCII frame of the given request.
	 (This adds the ':' header and the CR LF trailer.)
	
	 The RTU telegram for this request.
	 <returns>The ASCII Telegram for this request.</returns>
	 
	*/
	private static byte[] buildAsciiFrame(byte[] RTUTelegram)
	{


		java.util.List<Byte> resultList = new ArrayList<Byte>();

		byte[] items;

		//prepend the prolog to the telegram
		try
		{
			items = ":".getBytes("ASCII");
		}
		catch (UnsupportedEncodingException ex)
		{
			items = new byte[0];
		}

		for (byte b : items)
		{
			resultList.add(b);
		}

		//add the telegram
		items = toHexAscii(RTUTelegram);
		for (byte b : items)
		{
			resultList.add(b);
		}

		//append the epilog
		try
		{
			items = "\r\n".getBytes("ASCII");
		}
		catch (UnsupportedEncodingException ex)
		{
			items = new byte[0];
		}

		for (byte b : items)
		{
			resultList.add(b);
		}

		byte[] result = new byte[resultList.size()];
		int cnt = 0;

		for (byte b : resultList.toArray( new Byte[resultList.size()] ) )
		{
			result[cnt++] = b;
		}

		return result;
	}

	private static byte[] toHexAscii( byte[] telegram )
	{
		java.util.List<Byte> resultList = new ArrayList<Byte>();

		//each byte becomes two upper case hex characters
		for (byte b : telegram)
		{
			byte[] items;

			try
			{
				// Masking gives 0..255, so each byte yields exactly two characters: (byte) -16
				// becomes 240, written "F0".
				items = String.format( "%02X", b & 0xFF ).getBytes( "ASCII" );
			}
			catch (UnsupportedEncodingException ex)
			{
				items = new byte[0];
			}

			for (byte character : items)
			{
				resultList.add(character);
			}
		}

		byte[] result = new byte[resultList.size()];
		int cnt = 0;

		for (byte b : resultList.toArray(new Byte[resultList.size()]))
		{
			result[cnt++] = b;
		}

		return result;
	}

	private static byte[] parseHexTelegram(String telegram)
	{

		// readTelegram maps this to BAD_NO_DATA_IN_ANSWER_AVAILABLE. An empty string is not
		// rejected and yields a zero-length array, so ":\r\n" reads as GOOD with no data.
		if (telegram == null)
			throw new IllegalArgumentException( "No Data in Telegram" );

		// Each byte takes two hex characters, so "0103" gives 2 bytes and "010" is rejected.
		if ((telegram.length() % 2) != 0)
			throw new NumberFormatException("Data count in telegram not even");

		int numberChars = telegram.length();
		byte[] bytes = new byte[numberChars / 2];

		for (int i = 0; i < numberChars; i += 2)
			bytes[i / 2] = (byte) Integer.parseInt(telegram.substring(i, i + 2), 16);

		return bytes;
	}

}
