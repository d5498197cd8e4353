package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;

/**
 * Base of the results of Modbus requests: the function and the addressing of the request, and
 * the data of the answer, raw bytes or bits.
 */
public class ModbusResult extends OperationResult {

	eMBFunction function;
	int transactionId;
	int address;
	int registerAddress;
	int startRegister;
	int writeStartRegister;
	int quantity;
	byte startBit;
	Object tag;
	eDataType dataType;
	eDataType targetDatatype;
	eByteOrder byteOrder = eByteOrder.AB_CD;
	eRegisterMode registerMode = eRegisterMode._16Bit;
	/** Data and bits of a response that a slave sends. */
	byte[] data;
	boolean[] bits;
	/** Data and bits that a master received. */
	byte[] buffer;
	boolean[] bitValues;

	public eMBFunction getFunction() {
		return function;
	}

	public int getQuantity() {
		return quantity;
	}

	final int getTransactionId() {
		return transactionId;
	}

	final byte[] getBuffer() {
		return buffer;
	}
}
