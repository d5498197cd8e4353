package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;

import java.util.Locale;

/**
 * A request that writes registers and reads registers in one transfer (F23). The read part has
 * the start address, data type and quantity; the write part its own start address and the
 * values set as in a WriteRequest.
 */
public class ReadWriteRegisterRequest extends WriteRequest {

	int writeStartAddress;

	ReadWriteRegisterRequest(int slaveID, eMBFunction function, int readStartAddress, eDataType datatype, int quantity, int writeStartAddress) {
		super(slaveID, function, readStartAddress);
		this.targetDatatype = datatype;
		this.quantity = quantity;
		this.writeStartAddress = writeStartAddress;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "reading %d %s at Address %d and writing at Address %d, SlaveID %d", quantity, targetDatatype, startAddress, writeStartAddress, slaveID);
	}
}
