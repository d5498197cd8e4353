package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;

/**
 * Base of every Modbus request: the function, the slave and the settings of the access. A
 * request that a listener received also carries the address of its sender.
 */
public class ModbusRequest {

	eMBFunction function;
	int slaveID;
	int startAddress;
	int quantity;
	eDataType targetDatatype;
	byte startBit;
	eByteOrder byteOrder = eByteOrder.AB_CD;
	String requestKey = "";
	Object tag;
	byte[] data;
	int transactionId;
	/** The sender of a received request, where its result goes to. */
	Object destination;

	public eMBFunction getFunction() {
		return function;
	}

	final void setFunction(eMBFunction function) {
		this.function = function;
	}

	public int getSlaveID() {
		return slaveID;
	}

	final void setSlaveID(int slaveID) {
		this.slaveID = slaveID;
	}

	public int getQuantity() {
		return quantity;
	}

	final void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public eDataType getTarget_Datatype() {
		return targetDatatype;
	}

	final void setTarget_Datatype(eDataType targetDatatype) {
		this.targetDatatype = targetDatatype;
	}

	public byte getStartBit() {
		return startBit;
	}

	final void setStartBit(byte startBit) {
		this.startBit = startBit;
	}

	public eByteOrder getByteOrder() {
		return byteOrder;
	}

	public void setByteOrder(eByteOrder byteOrder) {
		this.byteOrder = byteOrder;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	void setData(byte[] data) {
		this.data = data;
	}

	final void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
}
