/*
 * Holds the outcome of a CANopen encapsulated transport request and decodes its fields again from
 * the request's raw protocol bytes. The constructor reads the same layout that
 * CANopenTransportRequest writes: a control byte, a transport tag, the optional counter, network
 * ID and encoded-data bytes, then node ID, index, subindex, starting address, value count and
 * trailing data. The trailing bytes become readingData. resultData is a package field that neither
 * constructor fills.
 */
package PelveBex;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eCANopenDataTypes;
import PelveBex.Enums.eMBFunction;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UByte;
import PelveBex.UnsignedDatatypes.UShort;


//CANopen Transport result
public class CANopenTransportResult extends ModbusResult {
	CANopenTransportResult() {
	}

	/**
	 * Keeps the request's byte array itself, not a copy, and decodes it. The request's own decoded
	 * fields are not used.
	 */
	CANopenTransportResult(CANopenTransportRequest request) {
		requestData = request.getCANopenRequestData();
		// Create Instance from Byte array
		// Read Protokoll Control
		try {
			int controlFieldsOffset = 0;
			if (requestData.length > 1) {
				// Bits 2, 5 and 6 of byte 0 flag the optional bytes. Each one raises
				// controlFieldsOffset and shifts the fixed fields after it by one.
				boolean counterByteEnabled = core.testBit(core.toUnsignedByte(requestData[0]), (byte) 2);
				byte counterByte = 0;
				if (counterByteEnabled) {
					controlFieldsOffset++;
					counterByte = requestData[2];
				}
				boolean networkIdEnabled = core.testBit(core.toUnsignedByte(requestData[0]), (byte) 5);
				byte networkId = 0;
				if (networkIdEnabled) {
					controlFieldsOffset++;
					// 1 + offset is index 2 without a counter byte and index 3 with one.
					networkId = requestData[1 + controlFieldsOffset];
				}
				boolean encodedDataEnabled = core.testBit(core.toUnsignedByte(requestData[0]), (byte) 6);
				// unsigned8 stays when the flag is clear or when the lookup throws.
				eCANopenDataTypes encodedData = eCANopenDataTypes.unsigned8;
				if (encodedDataEnabled) {
					controlFieldsOffset++;
					try {
						// The type id is passed as an unsigned value from 0 to 255.
						encodedData = eCANopenDataTypes.fromId(core.toUnsignedByte(requestData[1 + controlFieldsOffset]));
					} catch (Exception e) {
						System.out.println(e.getMessage() + " " + e.getStackTrace());
					}
				}
				boolean writeFlag = core.testBit(core.toUnsignedByte(requestData[0]), (byte) 7);
				eCANopenAccessFlag accessFlag = writeFlag ? eCANopenAccessFlag.write : eCANopenAccessFlag.read;

				this.protocolControl = new PelveBex.CANopenProtocolControl(counterByteEnabled, counterByte, networkIdEnabled, networkId, encodedDataEnabled, encodedData, accessFlag);

			} else
			// Protocol control will be set to null if total length is below 2 bytes
			{
				protocolControl = null;
			}

			// Fields missing from a short array become 0. With no optional bytes, the node ID is
			// at index 2, the index comes from bytes 3 and 4 as (hi << 8) + lo, the subindex is at
			// 5, the starting address is at 6 and 7, and the count is at 8 and 9.
			nodeID = UBuilder.createUbyte(requestData.length > 2 + controlFieldsOffset ? core.toUnsignedByte(requestData[2 + controlFieldsOffset]) : 0);
			index = UBuilder.createUshort(requestData.length > 4 + controlFieldsOffset ? (core.toUnsignedByte(requestData[3 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(requestData[4 + controlFieldsOffset])) : 0);
			subindex = UBuilder.createUbyte(requestData.length > 5 + controlFieldsOffset ? core.toUnsignedByte(requestData[5 + controlFieldsOffset]) : 0);
			startingAddress = UBuilder.createUshort(requestData.length > 7 + controlFieldsOffset ? (core.toUnsignedByte(requestData[6 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(requestData[7 + controlFieldsOffset])) : 0);
			numberOfDataValues = UBuilder.createUshort(requestData.length > 9 + controlFieldsOffset ? (core.toUnsignedByte(requestData[8 + controlFieldsOffset]) << 8) + (core.toUnsignedByte(requestData[9 + controlFieldsOffset])) : 0);

			// The bytes after the ten fixed positions and the optional ones become readingData.
			// For example, 15 bytes with one optional byte give 15 - 1 - 10 = 4 bytes, copied from
			// index 11.
			if (requestData.length - controlFieldsOffset - 10 > 0) {
				this.readingData = new byte[requestData.length - controlFieldsOffset - 10];
				System.arraycopy(requestData, 10 + controlFieldsOffset, this.readingData, 0, requestData.length - controlFieldsOffset - 10);
			} else
				this.readingData = new byte[0];
		} catch (Exception ex) {
			// A parse exception is only printed. Fields not yet reached stay null, and readingData
			// stays empty.
			System.out.println(ex.getMessage() + " " + ex.getStackTrace());
		}
		// Placed after the try block so the slave ID is copied even when parsing fails.
		this.slaveID = request.getSlaveID();
	}

	private byte[] requestData;
	byte[] resultData;

	private CANopenProtocolControl protocolControl = null;
	private UByte nodeID;
	private UShort index;
	private UByte subindex;
	private UShort startingAddress;
	/**
	 * Starts empty, so toString can read its length even if parsing never assigned it.
	 */
	private byte[] readingData = new byte[0];
	private UShort numberOfDataValues;

	/**
	 * Gets the Request Data
	 * @return the requestData
	 */
	public byte[] getCANopenRequestData() {
		return requestData;
	}

	/**
	 * @return the resultData
	 */
	public byte[] getCANopenResultData() {
		return resultData;
	}

	@Override
	public eMBFunction getFunction() {
		// The function is fixed and does not depend on the request's bytes.
		return eMBFunction.F43_CANopen_Encapsulated_Transport;
	}

	/**
	 * @return the protocolControl
	 */
	public CANopenProtocolControl getCANopenProtocolCtrl() {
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
	 * @return the readingData
	 */
	public byte[] getReadingData() {
		return readingData;
	}

	public byte getMEI_Type() {
		return 0x0D;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// requestKey is inherited; an empty key adds no prefix.
		if (!this.requestKey.equals("")) {
			sb.append(this.requestKey);
			sb.append(" => ");
		}
		sb.append("CANopen encapsulated transport response ");

		// protocolControl is null when the request had fewer than two bytes; it is described as a
		// read then.
		if (protocolControl == null || protocolControl.getAccessflag().equals(eCANopenAccessFlag.read)) {
			sb.append(" reading ");
			sb.append(String.valueOf(readingData.length));
			sb.append(" bytes ");
		} else
			sb.append(" writing data ");

		sb.append("with Parameter NodeID => ");
		sb.append(String.valueOf(nodeID));
		sb.append(" ,Index => ");
		sb.append(String.valueOf(index));
		sb.append(" ,Subindex => ");
		sb.append(String.valueOf(subindex));
		sb.append(" ,StartingAddress=> ");
		sb.append(String.valueOf(startingAddress));
		if (protocolControl == null || protocolControl.getAccessflag().equals(eCANopenAccessFlag.read)) {
			sb.append(" reading ");
			sb.append(String.valueOf(readingData.length));
			sb.append(" bytes ");
		}
		sb.append(" at SlaveID ");
		sb.append(String.valueOf(getSlaveID()));

		return sb.toString();
	}

}
