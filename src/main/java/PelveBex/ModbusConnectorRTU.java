/*
 * Runs Modbus RTU framing over a serial port through the jssc library, on top of the
 * ModbusConnector base class. The constructors fix the serial settings and an inter-frame delay in
 * milliseconds. openConnection and closeConnection open and release the port under one lock and
 * report state changes. writeTelegram sends a request frame and readTelegram rebuilds the reply
 * from a four-byte header plus a length derived from the function code. Both share one stopwatch,
 * restarted at the end of each call, so a write waits until the delay has passed since the
 * previous telegram finished; openConnection must succeed before either is used.
 */
package PelveBex;

import PelveBex.Enums.eBaudrate;
import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eDataBits;
import PelveBex.Enums.eFlowControl;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eParity;
import PelveBex.Enums.eStopBits;
import PelveBex.Enums.eTypeOfCommunication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import PelveBex.ResultDispatcher.CommEventCounter;

public class ModbusConnectorRTU extends ModbusConnector
{
	/**
	 * Stays null until openConnection reaches a listed port; isOpen reports false while it is
	 * null.
	 */
	private SerialPort serialPort;

	private String serialPortName = "";
	private eBaudrate baudrate = eBaudrate.b9600;
	private eDataBits dataBits = eDataBits.DataBits8;
	private eParity parity = eParity.Odd;
	private eStopBits stopBits = eStopBits.One;
	private eFlowControl flowControl = eFlowControl.None;

	/**
	 * Serializes openConnection and closeConnection; being reentrant, it lets openConnection call
	 * closeConnection on failure from the same thread without blocking itself.
	 */
	private ReentrantLock portLock = new ReentrantLock();
	
	/**
	 * Minimum gap in milliseconds between the end of the last telegram and the next write;
	 * writeTelegram busy-waits on it.
	 */
	private int rtuDelay = 5;
	/**
	 * Shared by writeTelegram and readTelegram; both restart it in their finally blocks, so it
	 * always measures time since the last I/O call ended.
	 */
	private CommEventCounter stopwatch = new CommEventCounter();

	/**
	 * Uses 9600 baud, 8 data bits, odd parity, one stop bit and no flow control, and derives the
	 * delay from the baud rate.
	 */
	public ModbusConnectorRTU(String _SerialPortName)
	{
		loggerName = "ModbusConnectorRTU"; 
		watchdog = new ConnectionWatchdog(this);
		
    	serialPortName = _SerialPortName;
    	baudrate = eBaudrate.b9600;
    	dataBits = eDataBits.DataBits8;
    	parity = eParity.Odd;
    	stopBits = eStopBits.One;
    	flowControl = eFlowControl.None;
    	// Bit time in ms times 32 bits (four 8-bit characters), plus one; if getValue returns
    	// 9600, (1000/9600)*32 is about 3.33, truncated to 3, giving 4 ms.
    	rtuDelay = (int) ((1000f / baudrate.getValue()) * 8f * 4f) + 1;
    	TypeOfCommunication = eTypeOfCommunication.RTU;

    }

	/**
	 * Same defaults as the single-argument constructor, but the caller sets the inter-frame delay
	 * directly instead of deriving it.
	 */
	public ModbusConnectorRTU(String _SerialPortName, int _RTUDelay)
	{
		loggerName = "ModbusConnectorRTU"; 
		watchdog = new ConnectionWatchdog(this);
		
    	serialPortName = _SerialPortName;
    	baudrate = eBaudrate.b9600;
    	dataBits = eDataBits.DataBits8;
    	parity = eParity.Odd;
    			
    	stopBits = eStopBits.One;
    	flowControl = eFlowControl.None;

    	rtuDelay = _RTUDelay;
    	TypeOfCommunication = eTypeOfCommunication.RTU;
    }

	/**
	 * Takes every serial setting from the caller and derives the delay from the given baud rate,
	 * as in the single-argument constructor.
	 */
	public ModbusConnectorRTU(String _SerialPortName, eBaudrate _Baudrate, eDataBits _DataBits, eParity _Parity, eStopBits _StopBits, eFlowControl _Handshake)
	{
		loggerName = "ModbusConnectorRTU"; 
		watchdog = new ConnectionWatchdog(this);

    	serialPortName = _SerialPortName;
    	baudrate = _Baudrate;
    	dataBits = _DataBits;
    	parity = _Parity;
    	stopBits = _StopBits;
    	flowControl = _Handshake;
    	rtuDelay = (int) ((1000f/ baudrate.getValue()) * 8f * 4f) + 1;
    	TypeOfCommunication = eTypeOfCommunication.RTU;

    }
    /**
     * Takes every serial setting and the delay from the caller; nothing is derived.
     */
    public ModbusConnectorRTU(String _SerialPortName, eBaudrate _Baudrate, eDataBits _DataBits, eParity _Parity, eStopBits _StopBits, eFlowControl _Handshake, int _RTUDelay)
    {
		loggerName = "ModbusConnectorRTU"; 
		watchdog = new ConnectionWatchdog(this);

    	serialPortName = _SerialPortName;
    	baudrate = _Baudrate;
    	dataBits = _DataBits;
    	parity = _Parity;
    	stopBits = _StopBits;
    	rtuDelay = _RTUDelay;
    	flowControl = _Handshake;
    	TypeOfCommunication = eTypeOfCommunication.RTU;
    }
    
    /**
     * Stops the watchdog before the base class finalization, which the finally block runs even if
     * stopping fails.
     */
    @Override
    protected void finalize() throws Throwable
    {
    try {
			watchdog.stop();
	    	watchdog.finalize();
        } finally {
            super.finalize();
        }
    }

    public int getRTUDelay() 
    {
    	return rtuDelay;
    }

    public String getSerialPortName() 
    {
    	return serialPortName;
    }
    
    public eBaudrate getBaudrate() 
    {
    	return baudrate;
    }

    public eDataBits getDataBits()
    {
    	return dataBits;
    }

    public eParity getParity()
    {
    	return parity;
    }

    public eStopBits getStopBits()
    {
    	return stopBits;
    }
    
    public eFlowControl getFlowControl()
    {
    	return flowControl;
    }

    @Override
    public String toString()
    {
		StringBuilder builder = new StringBuilder(); 
		builder.append(this.loggerName);
		builder.append(" with IdleTimespan=");
		builder.append(String.valueOf(getMaxIdleTime()));
		builder.append(System.getProperty("line.separator"));
		builder.append("ms ");
		builder.append("SerialPortName=");
		builder.append(this.serialPortName);
		builder.append(" Baudrate=");
		builder.append(String.valueOf(this.baudrate));
		builder.append(" DataBits=");
		builder.append(String.valueOf(this.dataBits));
		builder.append(" Parity=");
		builder.append(String.valueOf(this.parity));
		builder.append(" StopBits=");
		builder.append(String.valueOf(this.stopBits));
		builder.append(" Handshake=");
		builder.append(String.valueOf(this.flowControl));

		return builder.toString();
    }

    /**
     * Returns RTU regardless of the inherited TypeOfCommunication field.
     */
    public eTypeOfCommunication getTypeOfCommunication()
	{
	   return eTypeOfCommunication.RTU;
	}

	/**
	 * True only when the port object exists, jssc reports it opened and the connected flag is set.
	 * If the port has closed under a set flag, the flag is cleared here directly, bypassing
	 * setOpen, so no state notification is sent. Any exception counts as closed.
	 */
	@Override
	final boolean isOpen()
	{
		if (serialPort != null)
		{
			boolean isOpen = false;
			try 
			{
				isOpen = serialPort.isOpened() && connected;
				if (connected != isOpen)
					connected = isOpen;
				return isOpen;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		else
			return false;

	}

	/**
	 * Sends a notification only when the value changes, then stores it; repeated calls with the
	 * same value are silent.
	 */
	@Override
	final void setOpen(boolean value)
	{			
		if (connected != value)
			this.notifyStateChanged(value? eConnectionState.open : eConnectionState.closed);
		connected = value;
	}

	/**
	 * Holds portLock throughout. The result starts as UNDEFINED and ends as GOOD,
	 * RESULT_RXTX_NOT_AVAILABLE, BAD_CANNOT_OPEN_SERIAL_PORT, BAD_CANNOT_CONNECT_TO_DEVICE, or, if
	 * nothing set it, BAD_UNEXPECTED_FUNCTION_CODE. The finally block unlocks on every path, early
	 * returns included.
	 */
	@Override
	final ConnectResult openConnection()
	{
		ConnectResult result = new ConnectResult();
		try
		{	
			portLock.lock();
			// Resets the connected flag first, notifying closed only if the connector was open
			// before.
			setOpen(false);
			result.setQuality(OperationResult.eQuality.UNDEFINED);

			result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Startup ModbusConnectorRTU", eLogLevel.Information, null));
			result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorASCII", 
					"Serial Port: " + serialPortName + " Baudrate: " + String.valueOf(baudrate) + " Parity: " + String.valueOf(parity) + " StopBits: " + String.valueOf(stopBits) + " DataBits: " +  String.valueOf(dataBits), 
					eLogLevel.Information, null));
			
			// Loads the jssc class by name so that a missing class becomes the
			// RESULT_RXTX_NOT_AVAILABLE quality rather than an exception.
			try {
				String className = "jssc.SerialPort";
				Class.forName(className);
			}
			catch(ClassNotFoundException e) {
				result.setQuality(OperationResult.eQuality.RESULT_RXTX_NOT_AVAILABLE);
				result.setException(e);
				return result;
			}
			
			
			boolean available = false;
			for (String name : SerialPortList.getPortNames())
			{
				// The configured port must appear in the system port list, compared without regard
				// to case. Otherwise the open ends with BAD_CANNOT_OPEN_SERIAL_PORT.
				if (name.equalsIgnoreCase(serialPortName))
				{
					available = true;
					break;
				}
			}

			if (available)
			{

				// Releases any port left from an earlier open before creating a new one; errors
				// are ignored, including the one raised when no port object exists yet.
				try {
					serialPort.closePort();
				}
				catch (Exception sex)
				{
				}

				try 
				{
					serialPort = new SerialPort(serialPortName);
					serialPort.openPort();
					// jssc order is baud, data bits, stop bits, parity, each taken from the enum's
					// getValue.
					serialPort.setParams(baudrate.getValue(), dataBits.getValue(), stopBits.getValue(), parity.getValue());
			    	serialPort.setFlowControlMode(flowControl.getValue());
					// Both modem control lines are driven low once the port is configured.
					serialPort.setDTR(false);
					serialPort.setRTS(false);
					result.setQuality(OperationResult.eQuality.GOOD);	    						
				}
				catch (SerialPortException ex)
				{
					result.setQuality(OperationResult.eQuality.BAD_CANNOT_OPEN_SERIAL_PORT);
					result.setException(ex);
					result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(), eLogLevel.Error, ex.getStackTrace()));	    					
					// a port that was opened before the failure is closed again
					closeConnection();
					return result;
				}

				
				try
				{
					// The flag is set directly rather than through setOpen, so success sends no
					// open notification here.
					if (result.getQuality().equals(OperationResult.eQuality.GOOD))
					{
						connected = true;
					}
					else
					{
						closeConnection();
						connected = false;
					}
				}

				catch (Exception ex)
				{
					

				}
			} 

			else
			{
				// Reached when no listed port name matches; the quality name doubles as the
				// message.
				result.setQuality(OperationResult.eQuality.BAD_CANNOT_OPEN_SERIAL_PORT);
				result.setMessage(String.valueOf(OperationResult.eQuality.BAD_CANNOT_OPEN_SERIAL_PORT));
			}

		}
		catch(Exception ef) 
		{
			// Catches any other failure, records it and tries to close whatever port object
			// exists, ignoring errors from that close.
			result.setQuality(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_DEVICE);
			result.setException(ef);
			result.log.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU",	"Inner Exeption: " + ef.getClass().getName() + " " + ef.getMessage(), eLogLevel.Error, ef.getStackTrace()));
							
			try {
				serialPort.closePort();
			}
			catch (Exception sex)
			{
				
			}
		}
		finally
		{
			portLock.unlock();
			if (result.quality.equals(OperationResult.eQuality.UNDEFINED))
					result.setQuality(OperationResult.eQuality.BAD_UNEXPECTED_FUNCTION_CODE); 
		}  
		return result;
	}

    /**
     * Under portLock it notifies closing, stops the watchdog, closes the port while ignoring
     * errors, then notifies closed. The connected flag itself is not changed here.
     */
    @Override
    final void closeConnection()
    {
		try 
		{
			portLock.lock();
			notifyStateChanged(eConnectionState.closing);
			watchdog.stop();
    		
    		try 
    		{
    			serialPort.closePort();
    		}
    		catch (Exception ex)
    		{
    			
    		}

    		notifyStateChanged(eConnectionState.closed);

    		// The 500 ms pause happens while portLock is held, so an openConnection call waits until
    		// it is over.
    		Thread.sleep(500);
    		return;
		}
		catch(InterruptedException ef) 
		{
			Thread.currentThread().interrupt();
     }
     finally
     {
    	 portLock.unlock();
     }
	}

    /**
     * Discards pending bytes in both the receive and transmit buffers; any error is swallowed,
     * including one from a port that was never created.
     */
    @Override
    final void purgeInput()
    {
		try
		{
			serialPort.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
		}
		catch (Exception ex)
		{
		}
    }
    
    /**
     * The loop spins without sleeping until the stopwatch shows at least rtuDelay ms. For example,
     * with a 4 ms delay and a read that ended 1 ms ago, it spins about 3 ms. If the stopwatch is
     * not running, no wait occurs.
     */
    @Override
    final DataResult writeTelegram(byte[] requestErrorMessage)
	{
		DataResult result = new DataResult();
		try
		{
			while (stopwatch.isRunning() && stopwatch.getElapsedMillis() < rtuDelay)
			{
			}
			stopwatch.stop();
			
			try 
			{
				serialPort.writeBytes(requestErrorMessage);

				result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Outgoing data: ", requestErrorMessage, eLogLevel.Information, null));
				result.setQuality(OperationResult.eQuality.GOOD.getValue());
			} 
			catch (SerialPortException ex)
			{
				// A jssc write error is reported as BAD_TIMEOUT and logged; other exceptions
				// become BAD_UNKNOWN_ERROR.
				result.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
				result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Inner Exeption: " + ex.getClass().getName() + " " + ex.getMessage(), eLogLevel.Error, ex.getStackTrace()));
			}
		}
		catch(Exception ef) 
		{
			result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
			result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Inner Exeption: " + ef.getClass().getName() + " " + ef.getMessage(), eLogLevel.Error, ef.getStackTrace()));

			return result;
		}
		finally
		{
			// Restarting here means the next write also waits rtuDelay after this one, even when
			// no read follows.
			stopwatch.reset();
			stopwatch.start();
		}
		return result;

	}

    /**
     * Polls the input buffer in a tight loop with no sleep until a full frame is present or
     * operationTimeout elapses. The local sw times the read and is restarted when the extended
     * header starts and before the final read. Any exception is reported as BAD_TIMEOUT.
     */
    @Override
    final DataResult readTelegram()
    {
		DataResult result = new DataResult();
		try 
		{
			List<Byte> list = new ArrayList<Byte>();
			boolean headerRead = false;
			boolean bytecountRead = false;
			boolean ascii = false;
			int bytecount = 0;
			int bodyLen = -1;
			CommEventCounter sw = new CommEventCounter();
			sw.start();
			
			try
			{
				byte[] rawdataBody = new byte[0];
				byte[] rawdataHeader = new byte[4];
	
				try
				{
					do
					{
						// The four header bytes are address, function code and the first two bytes
						// after it; for read functions the third byte is the data byte count.
						if (serialPort.getInputBufferBytesCount() >= 4 && headerRead == false)
						{
							rawdataHeader = serialPort.readBytes(4);
							for(byte oneByte : rawdataHeader)
								list.add(oneByte);  
							int temp = 0;
							eMBFunction function = eMBFunction.getEnum(rawdataHeader[1]);

							if (function != null && rawdataHeader[1] < 0x80)
								switch (function)
								{
									case F01_Read_Coils:
									case F02_Read_Discrete_Inputs:
									case F03_Read_Holding_Registers:
									case F04_Read_Input_Register:
										// For an F03 reply with byte count 4, bodyLen becomes 5.
										// That covers the 4 data bytes minus the one already in
										// the header, plus 2 CRC bytes, for 9 bytes in total.
										temp = core.toUnsignedByte(rawdataHeader[2]);
										break;
									case F06_Write_Single_Register:
									case F05_Write_Single_Coil:
										// Echo replies are eight bytes in total, so 4 remain after
										// the header; temp is 3 because bodyLen adds one.
										temp = 3;
										break;
									case F08_Diagnostic:
										temp = 3;
										break;
									case F11_Get_Com_event_counter:  
										temp = 3;
										break;
									case F15_Write_Multiple_Coils:
									case F16_Write_Multiple_Registers:
										temp = 3;
										break;
									case F22_Mask_Write_Register:
										// This reply is ten bytes: address, function, three 16-bit
										// fields and a CRC. Six bytes remain after the header.
										temp = 5;
										break;
									case F23_Read_Write_Multiple_Registers:
									case F17_Report_Server_ID:
									case F12_Get_Com_Event_Log:
										temp = core.toUnsignedByte(rawdataHeader[2]);
										break;
									default:
										break;
								}
							
							// When the code matches no case or getEnum yields null, temp stays 0
							// and one byte remains. That fits a five-byte exception reply:
							// address, function, exception code and two CRC bytes.
							bodyLen = 1 + temp;
							
							// encapsulated transport: the body length follows in an extended header
							if (rawdataHeader[1] == 0x2b && rawdataHeader[2] == 0x0D)
							{
								bytecountRead = true;
								bodyLen = 0;
							}
							headerRead = true;
						}
	
						// For the encapsulated reply, the extended-header length is 9 plus one
						// byte for each of bits 2, 5 and 6 of header byte 3 that core.testBit
						// reports set; bit 6 also selects the multiplier path.
						if (bytecountRead)
						{
							if (bytecount == 0)
							{
								int Absolutelegth = 1;
	
								if (core.testBit(rawdataHeader[3], (byte) 2))
									Absolutelegth += 1; 
								if (core.testBit(rawdataHeader[3], (byte) 5))
									Absolutelegth += 1;
								if (core.testBit(rawdataHeader[3], (byte) 6))
								{
									Absolutelegth += 1;
									ascii = true;
								}
	
								Absolutelegth += 8;
	
								bytecount = Absolutelegth;
								rawdataBody = new byte[Absolutelegth];  
								sw.reset();
								sw.start();
							}
	
							// Waits until the whole extended header is buffered, then takes the
							// body length from its last two bytes, big-endian.
							if (serialPort.getInputBufferBytesCount() >= rawdataBody.length )
							{
								rawdataBody = serialPort.readBytes(rawdataBody.length);
	
								bytecountRead = false;
									
								if (ascii)
								{
									int numberofbytes = 1;
									// Maps the byte nine positions from the end of the extended
									// header to a per-element multiplier from 1 to 8; values not
									// listed keep 1.
									switch(rawdataBody[rawdataBody.length - 9])
									{
									case 0x00:
										numberofbytes = 1;
										break;
									case 0x01:
										numberofbytes = 2;
										break;
									case 0x02:
										numberofbytes = 3;
										break;
									case 0x03:
										numberofbytes = 4;
										break;
									case 0x04:
										numberofbytes = 5;
										break;
									case 0x05:
										numberofbytes = 6;
										break;
									case 0x06:
										numberofbytes = 7;
										break;
									case 0x07:
										numberofbytes = 8;
										break;
									case 0x10:
										numberofbytes = 1;
										break;
									case 0x11:
										numberofbytes = 2;
										break;
									case 0x12:
										numberofbytes = 3;
										break;
									case 0x13:
										numberofbytes = 4;
										break;
									case 0x14:
										numberofbytes = 5;
										break;
									case 0x15:
										numberofbytes = 6;
										break;
									case 0x16:
										numberofbytes = 7;
										break;
									case 0x17:
										numberofbytes = 8;
										break;
									case 0x20:
										numberofbytes = 4;
										break;
									case 0x21:
										numberofbytes = 8;
										break;
									case 0x30:
										numberofbytes = 1;
										break;
									case 0x60:
										numberofbytes = 1;
										break;
									case 0x40:
										numberofbytes = 6;
										break;
									case 0x50:
										numberofbytes = 1;
										break;
									}   
	
									bodyLen = ((rawdataBody[rawdataBody.length - 2] & 0xFF) << 8) + (rawdataBody[rawdataBody.length - 1] & 0xFF);
									bodyLen *= numberofbytes; 
									bodyLen += 2;  // CRC
								}
								else
								{
									// Without the multiplier, last bytes 0x00 0x0A give 10 body
									// bytes plus 2 CRC, so bodyLen is 12.
									bodyLen = ((rawdataBody[rawdataBody.length - 2] & 0xFF) << 8) + (rawdataBody[rawdataBody.length - 1] & 0xFF);   
									bodyLen += 2;  // CRC
								}
							}
						}
						
						// Reads the remainder only after the header, and any extended header, are
						// complete and enough bytes are buffered. Header, extended header and
						// remainder are then joined into result.data, and the loop ends.
						if (bytecountRead == false && headerRead == true && bodyLen >= 0  && serialPort.getInputBufferBytesCount() >= bodyLen)
						{
							sw.reset();
							sw.start();
							byte[] rawdataRest = serialPort.readBytes(bodyLen);
							for(byte oneByte : rawdataRest)
								list.add(oneByte);
							
							try 
							{
								result.data = new byte[rawdataHeader.length + rawdataBody.length + rawdataRest.length];
								System.arraycopy(rawdataHeader, 0, result.data, 0, rawdataHeader.length);
								if (rawdataBody.length > 0)
									System.arraycopy(rawdataBody, 0, result.data, rawdataHeader.length, rawdataBody.length);
								System.arraycopy(rawdataRest, 0, result.data, rawdataHeader.length + rawdataBody.length , rawdataRest.length);

								result.setQuality(OperationResult.eQuality.GOOD.getValue());
								break;
							}
							catch (Exception ex)
							{
								break;
							}
						}
						
						
						// time out handling
						if (sw.getElapsedMillis() > operationTimeout)
						{
							result.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
							result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Timeout occurred within " + String.valueOf(operationTimeout) + "ms", eLogLevel.Error, null));
	
							if (list.size() > 0)
							{
								byte[] buffer = new byte[list.size()];
								int i = 0;
								for (Byte dynByte : list)
								{
									buffer[i++] = dynByte;
								}
								result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Incoming incomplete Data", buffer, eLogLevel.Error, null));
							}
	
							break;
						}
					}
					while (true);
				}

				finally
				{
					sw.stop();
				}
				
				// The logged bytes include the header and remainder but not the extended header,
				// which is only copied into result.data.
				if (list.size() > 0)
				{
					byte[] buffer = new byte[list.size()];
					int i = 0;
					for (Byte dynByte : list)
					{
						buffer[i++] = dynByte;
					}
					result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Incoming Data", buffer, eLogLevel.Information, null));
				}
	
			}

			catch(Exception ef) 
			{
				result.setQuality(OperationResult.eQuality.BAD_TIMEOUT.getValue());
				result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusConnectorRTU", "Inner Exeption: " + ef.getClass().getName() + " " + ef.getMessage(), eLogLevel.Error, ef.getStackTrace()));
			}
		}
		finally
		{
			// Restarts the shared stopwatch so the next writeTelegram counts its delay from the
			// end of this read.
			stopwatch.reset();
			stopwatch.start();
		}
		return result;
    }

}
