/*
 * Models a Modbus function 43 CANopen encapsulated transport request and keeps it in two forms at
 * once: the raw protocol bytes in canopenRequestData and the decoded fields (protocol control,
 * node ID, index, subindex, starting address, value count and write data). The first constructor
 * decodes the bytes into fields. The other two build the bytes from a CANopenProtocolControl and
 * field values, one for a read and one for a write. The layout is a control byte, a transport tag
 * byte, the optional counter, network ID and encoded-data bytes, then node ID, index (2 bytes),
 * subindex, starting address (2), count (2) and any data.
 */
package PelveBex;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eCANopenDataTypes;
import PelveBex.Enums.eMBFunction;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UByte;
import PelveBex.UnsignedDatatypes.UShort;

import java.util.ArrayList;
import java.util.Locale;

public class CANopenTransportRequest extends ModbusRequest {

/**Creates Request from protocol data
 */
CANopenTransportRequest(int slaveID, byte[] canopenRequestData)
{
	this.setFunction(eMBFunction.F43_CANopen_Encapsulated_Transport);
	this.slaveID = slaveID;
	this.canopenRequestData = canopenRequestData;
	try
	{
		//Read Protokoll Control
		int controlFieldsOffset = 0;
		// With fewer than two bytes there is no control and transport tag pair, so protocolControl
		// becomes null and controlFieldsOffset stays 0. Every field length check below then fails
		// for such short input, leaving zeros and an empty dataForWriting.
		if (canopenRequestData.length > 1)
		{
			// Bits 2, 5 and 6 of byte 0 flag the optional counter, network ID and encoded-data
			// bytes. Each set flag adds one to controlFieldsOffset, which shifts every fixed field
			// after it by one byte.
			boolean counterByteEnabled = core.testBit(core.toUnsignedByte(canopenRequestData[0]), (byte) 2);
			byte counterByte = 0;
			if (counterByteEnabled)
			{
				controlFieldsOffset++;
				// When present, the counter byte is the first optional byte and sits right after
				// the transport tag at index 1.
				counterByte = canopenRequestData[2];
			}
			boolean networkIdEnabled = core.testBit(core.toUnsignedByte(canopenRequestData[0]), (byte) 5);
			byte networkId = 0;
			if (networkIdEnabled)
			{
				controlFieldsOffset++;
				// Index 1 + offset lands after any earlier optional byte: 2 without a counter
				// byte, 3 with one.
				networkId = canopenRequestData[1 + controlFieldsOffset];
			}
			boolean encodedDataEnabled = core.testBit(core.toUnsignedByte(canopenRequestData[0]), (byte) 6);
			// unsigned8 is kept when the encoded-data flag is clear or when the type lookup
			// throws; that failure is only printed.
			eCANopenDataTypes encodedData = eCANopenDataTypes.unsigned8;
			if (encodedDataEnabled)
			{
				controlFieldsOffset++;
				try
				{
					encodedData = eCANopenDataTypes.fromId(canopenRequestData[1 + controlFieldsOffset]);
				} catch (Exception e)
				{
					System.out.println(e.getMessage() + " " + e.getStackTrace());
				}
			}
			// Bit 7 of byte 0 selects write; when it is clear the request is a read.
			boolean writeFlag = core.testBit(core.toUnsignedByte(canopenRequestData[0]), (byte) 7);
			eCANopenAccessFlag accessFlag = writeFlag ? eCANopenAccessFlag.write : eCANopenAccessFlag.read;

			this.protocolControl = new PelveBex.CANopenProtocolControl(counterByteEnabled, counterByte, networkIdEnabled, networkId, encodedDataEnabled, encodedData, accessFlag);
		} else
		{
			protocolControl = null;
		}

		// A fixed field is read only if the array reaches its last byte; otherwise it becomes 0.
		// Two-byte fields are big-endian, so bytes 0x10 and 0x18 give (16 << 8) + 24 = 4120. With
		// no optional bytes the node ID sits at index 2 and the count at indexes 8 and 9.
		this.nodeID = UBuilder.createUbyte(canopenRequestData.length > 2 + controlFieldsOffset ? core.toUnsignedByte(canopenRequestData[2 + controlFieldsOffset]) : 0);
		this.index = UBuilder.createUshort(canopenRequestData.length > 4 + controlFieldsOffset ? (core.toUnsignedByte(canopenRequestData[3 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(canopenRequestData[4 + controlFieldsOffset])) : 0);
		this.subindex = UBuilder.createUbyte(canopenRequestData.length > 5 + controlFieldsOffset ? core.toUnsignedByte(canopenRequestData[5 + controlFieldsOffset]) : 0);
		this.startingAddress = UBuilder.createUshort(canopenRequestData.length > 7 + controlFieldsOffset ? (core.toUnsignedByte(canopenRequestData[6 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(canopenRequestData[7 + controlFieldsOffset])) : 0);
		this.numberOfDataValues = UBuilder.createUshort(canopenRequestData.length > 9 + controlFieldsOffset ? (core.toUnsignedByte(canopenRequestData[8 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(canopenRequestData[9 + controlFieldsOffset])) : 0);

		//If data bytes exist
		if (canopenRequestData.length - controlFieldsOffset - 10 > 0)
		{
			// Everything after the ten fixed positions and the optional bytes is write data. A
			// 12-byte array with no optional bytes yields 12 - 0 - 10 = 2 bytes, copied from index
			// 10.
			dataForWriting = new byte[canopenRequestData.length - controlFieldsOffset - 10];
			System.arraycopy(canopenRequestData, 10 + controlFieldsOffset, dataForWriting, 0, canopenRequestData.length - controlFieldsOffset - 10);
		}
		else
			dataForWriting = new byte[0];
	}catch(Exception ex)
	{
		// A parse exception is only printed. Fields assigned before it keep their values, and the
		// ones after it stay null.
		System.out.println(ex.getMessage() + " " + ex.getStackTrace());
	}
}
    /**Creates a request for reading a number of data values
     */
    CANopenTransportRequest(int slaveID, CANopenProtocolControl ProtocolControl,short NodeID, int index, short subIndex, int startingAddress,int numberOfDataValues)
    {
    	this.setFunction(eMBFunction.F43_CANopen_Encapsulated_Transport);
    	this.slaveID = slaveID;
    	// A protocol control object is required, because its bytes are read first below. The
    	// caller's object is stored as given.
    	this.protocolControl = ProtocolControl;
    	this.nodeID = UBuilder.createUbyte(NodeID);
    	this.index = UBuilder.createUshort(index);
    	this.subindex = UBuilder.createUbyte(subIndex);
    	this.startingAddress = UBuilder.createUshort(startingAddress);
    	this.numberOfDataValues = UBuilder.createUshort(numberOfDataValues);
    	
    	ArrayList<Byte> requestData = new ArrayList<Byte>();
    	for (Byte b : ProtocolControl.getProtokollControlFields())
    		requestData.add(b);
    	
    	requestData.add(this.nodeID.byteValue());
    	// The index is split high byte first: 4120 / 256 = 16 and 4120 % 256 = 24 give bytes 0x10
    	// and 0x18. This is the order the decoding constructor reads back.
    	requestData.add((byte)(this.index.intValue()/256));
    	requestData.add((byte)(this.index.intValue()%256));
    	requestData.add(this.subindex.byteValue());
    	requestData.add((byte)(this.startingAddress.intValue()/256));
    	requestData.add((byte)(this.startingAddress.intValue()%256));
    	// The read form ends with the requested value count and carries no data bytes.
    	requestData.add((byte)(this.numberOfDataValues.intValue()/256));
    	requestData.add((byte)(this.numberOfDataValues.intValue()%256));
    	
    	canopenRequestData = new byte[requestData.size()];
    	for(int i=0;i<requestData.size();i++)
    		canopenRequestData[i] = requestData.get(i);
    }
    
    /**Creates a request carrying data for writing
     */
    CANopenTransportRequest(int slaveID, CANopenProtocolControl ProtocolControl,short NodeID, int index, short subIndex, int startingAddress,byte[] dataForWriting)
    {
    	this.setFunction(eMBFunction.F43_CANopen_Encapsulated_Transport);
    	this.slaveID = slaveID;
    	this.protocolControl = ProtocolControl;
    	this.nodeID = UBuilder.createUbyte(NodeID);
    	this.index = UBuilder.createUshort(index);
    	this.subindex = UBuilder.createUbyte(subIndex);
    	this.startingAddress = UBuilder.createUshort(startingAddress);
    	this.dataForWriting = dataForWriting;
    	// The value count is the data length, so a null array gives a count of 0.
    	this.numberOfDataValues = UBuilder.createUshort(dataForWriting == null ? 0 : dataForWriting.length);
    	
    	ArrayList<Byte> requestData = new ArrayList<Byte>();
    	for (Byte b : ProtocolControl.getProtokollControlFields())
    		requestData.add(b);
    	
    	requestData.add(this.nodeID.byteValue());
    	requestData.add((byte)(this.index.intValue()/256));
    	requestData.add((byte)(this.index.intValue()%256));
    	requestData.add(this.subindex.byteValue());
    	requestData.add((byte)(this.startingAddress.intValue()/256));
    	requestData.add((byte)(this.startingAddress.intValue()%256));
    	
    	if(dataForWriting!=null)
    	{
	    	// The length goes out as a two-byte count ahead of the data. A null array still writes
	    	// two zero count bytes, so the fixed fields keep their positions.
	    	requestData.add((byte)(dataForWriting.length/256));
	    	requestData.add((byte)(dataForWriting.length%256));
	    	for(Byte b : dataForWriting)
	    		requestData.add(b);
    	}else
    	{
    		requestData.add((byte)0);
        	requestData.add((byte)0);
    	}
    	
    	// The list is copied into the plain byte array that getCANopenRequestData returns.
    	canopenRequestData = new byte[requestData.size()];
    	for(int i=0;i<requestData.size();i++)
    		canopenRequestData[i] = requestData.get(i);
    }
    
    /**
     * Holds the raw protocol bytes. Every constructor assigns it, and setCANopenRequestData
     * replaces it.
     */
    private byte[] canopenRequestData = null;
    
    private CANopenProtocolControl protocolControl = null;	
	private UByte nodeID;
	private UShort index;
	private UByte subindex;
	private UShort startingAddress;
	private byte[] dataForWriting;
	private UShort numberOfDataValues;
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(!requestKey.equals(""))
		{
			sb.append(requestKey);
			sb.append(" => ");
		}
		
		sb.append("CANopen encapsulated transport request for");
		
		// A request without protocolControl (fewer than two bytes) is described as a read.
		sb.append(this.protocolControl != null && this.protocolControl.getAccessflag().equals(eCANopenAccessFlag.write)?" writing data":" reading data");
		sb.append(" with Parameter NodeID => ");
		sb.append(String.valueOf(nodeID));
		sb.append(" ,Index => ");
		sb.append(String.valueOf(index));
		sb.append(" ,Subindex => ");
		sb.append(String.valueOf(subindex));
		sb.append(" ,StartingAddress=> ");
		sb.append(String.valueOf(startingAddress));
		// The write-data byte count is shown only for write requests, and a null array counts as
		// 0.
		if(this.protocolControl != null && this.protocolControl.getAccessflag().equals(eCANopenAccessFlag.write))
		{
			sb.append(" and ");
			sb.append(String.valueOf(dataForWriting == null ? 0 : dataForWriting.length));
			sb.append(" bytes for writing");
		}
		sb.append(" at SlaveID ");
		sb.append(String.valueOf(getSlaveID()));
		
		// Formatting with a lone %s returns the built text unchanged.
		return String.format(Locale.getDefault(),"%s",sb.toString());
	}
	
	public String getRequestKey()
	{
		return requestKey;
	}
	/**Returns the complete data of a CANopen transport request as byte array in protocol format
	 * @return
	 */
	public byte[] getCANopenRequestData()
	{
		// Returns the stored array itself, so changes made to it change this request's bytes.
		return canopenRequestData;
	}
	
	/**Sets the data of this request in protocol format.
	 * The data should have correct format. Setting incorrect data may cause no results.
	 * @param canopenRequestData
	 */
	public void setCANopenRequestData(byte[] canopenRequestData)
	{
		// Only the raw bytes are replaced. The decoded fields such as nodeID and index keep their
		// old values and are not parsed again.
		this.canopenRequestData = canopenRequestData;
	}
	
	/**Gets the CANopen Protocol Control data of this request.
	 * @return
	 */
	public CANopenProtocolControl getCANopenProtocolCtrl()
	{
		return protocolControl;
	}
	/**
	 * @return the nodeID
	 */
	public UByte getNodeID() {
		return nodeID;
	}
	/**
	 * @return the index
	 */
	public UShort getIndex() {
		return index;
	}
	/**
	 * @return the subindex
	 */
	public UByte getSubindex() {
		return subindex;
	}
	/**
	 * @return the startingAddress
	 */
	public UShort getStartingAddress() {
		return startingAddress;
	}

	/**
	 * @return the numberOfDataValues
	 */
	public UShort getNumberOfDataValues() {
		return numberOfDataValues;
	}

	/**
	 * @return the dataForWriting
	 */
	public byte[] getDataForWriting() {
		return dataForWriting;
	}

	public byte getMEI_Type() {
		// Returns a constant for every request, the same value CANopenTransportResult returns.
		return 0x0D;
	}
}
