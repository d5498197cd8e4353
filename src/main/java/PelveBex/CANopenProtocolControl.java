package PelveBex;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eCANopenDataTypes;

import java.util.ArrayList;

/**
 * Builds the protocol control bytes sent before every encapsulated CANopen request: a flag byte, a
 * transport tag byte, then one byte for each enabled option.
 */
public class CANopenProtocolControl {

	private ArrayList<Byte> controlFields = new ArrayList<Byte>();

	private boolean counterByteEnabled = false;
	private byte counterByte = 0;
	private boolean networkIdEnabled = false;
	private byte networkId = 0;
	private boolean encodedDataEnabled = false;
	private eCANopenDataTypes encodedData = null;
	private eCANopenAccessFlag accessFlag;
	
	/**
	 * Normal constructor for CANopen ProtocolControl without extended infos.
	 * @param accessFlag
	 */
	public CANopenProtocolControl(eCANopenAccessFlag accessFlag)
	{
		this.accessFlag = accessFlag;
		// With read access this constructor yields {0x00, 0x00}, and with write access {0x80,
		// 0x00}.
		byte rec = 0x00;
		if(accessFlag.equals(eCANopenAccessFlag.write))
			rec |= 0x80;
		
		controlFields.add(rec);
		
		// Transport tag byte, always 0.
		controlFields.add((byte)0);
	}
	/**
	 * Constructor for CANopen ProtocolControl with extended meta informations
	 * @param counterByteEnabled
	 * @param counterByte
	 * @param networkIdEnabled
	 * @param networkId
	 * @param encodedDataEnabled
	 * @param encodedData
	 * @param accessFlag
	 */
	public CANopenProtocolControl(boolean counterByteEnabled, byte counterByte, boolean networkIdEnabled, byte networkId, boolean encodedDataEnabled, eCANopenDataTypes encodedData, eCANopenAccessFlag accessFlag)
	{
		this.counterByteEnabled = counterByteEnabled;
		this.counterByte = counterByte;
		this.networkIdEnabled = networkIdEnabled;
		this.networkId = networkId;
		this.encodedDataEnabled = encodedDataEnabled;
		this.encodedData = encodedData;
		this.accessFlag = accessFlag;
		
		// Flag byte bits: 0x04 counter byte, 0x20 network id, 0x40 encoded data, 0x80 write.
		// Example: counter byte and write enabled gives 0x84.
		byte rec = 0x00;
		if(counterByteEnabled)
			rec |= 0x04;
		if(networkIdEnabled)
			rec |= 0x20;
		if(encodedDataEnabled)
			rec |= 0x40;
		if(accessFlag.equals(eCANopenAccessFlag.write))
			rec |= 0x80;
		controlFields.add(rec);
		
		//TransportTag
		controlFields.add((byte)0);
		
		// Optional bytes follow in this fixed order: counter byte, network id, encoded data type.
		// Example: counter 5 and network id 2 on a read gives {0x24, 0x00, 0x05, 0x02}.
		if(counterByteEnabled)
		{
			controlFields.add(counterByte);
		}
		
		if(networkIdEnabled)
		{
			controlFields.add(networkId);
		}
		
		// encodedData must not be null when encodedDataEnabled is true, because getValue() is
		// called on it.
		if(encodedDataEnabled)
		{
			controlFields.add((byte)getEncodedData().getValue());
		}
	}

	/** Returns Protokoll Control fields
	 * 
	 * @return
	 */
	public Byte[] getProtokollControlFields()
	{
		// Each call returns a new array, so changing it does not alter the stored fields.
		return controlFields.toArray(new Byte[controlFields.size()]);
	}
	
	/**
	 * Does the request have a counter Byte?
	 * @return
	 */
	public boolean isCounterByteOptionEnabled()
	{
		return counterByteEnabled;
	}
	/** Returns the counter byte of this request if enabled
	 * If its not enabled the return value is 0
	 * @return
	 */
	public  byte getCounterByte()
	{
		return counterByte;
	}
	/**Does this request have a network ID?
	 * 
	 * @return
	 */
	public boolean isNetworkIDEnabled()
	{
		return networkIdEnabled;
	}
	/** Gets the networkID of this request.
	 * If the Network ID is not enabled the return value is 0
	 * @return
	 */
	public byte getNetworkID()
	{
		return networkId;
	}
	/** If this request has encoded data
	 * 
	 * @return
	 */
	public boolean isEncodedDataEnabled()
	{
		return encodedDataEnabled; 
	}
	/**
	 * Gets the encoded Data if available.
	 * IF not available the return value is null
	 * @return
	 */
	public eCANopenDataTypes getEncodedData()
	{
		return encodedData;
	}
	/** Gets the AccessFLag of this request.
	 * Read flag returns data from a slave if a Request was sended
	 * Write Flag writes data to a slave if a Request was sended.
	 * @return
	 */
	public eCANopenAccessFlag getAccessflag()
	{
		return accessFlag;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CANopen Protocol Control for encapsulated transport with Parameter Accessflag => ");

		sb.append(this.getAccessflag().equals(eCANopenAccessFlag.write)?" writing ":" reading ");
				
		if(counterByteEnabled)
		{
			sb.append(" ,counter byte => ");
			sb.append(String.valueOf(counterByte));
		}
		
		if(networkIdEnabled)
		{ 
			sb.append(" ,network id => ");
			sb.append(String.valueOf(networkId));

		}
		
		// Encoded data is always printed, as "null" when it was never set.
		sb.append(" ,encoded data => ");

		sb.append(String.valueOf(encodedData));
	
		return sb.toString();
	}
}
