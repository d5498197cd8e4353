package PelveBex;

import PelveBex.Enums.eMBFunction;

import java.util.Locale;

/**
 * A request that changes one register by masks (F22): the new value is
 * (current AND andMask) OR (orMask AND NOT andMask).
 */
public class MaskWriteRegisterRequest extends ModbusRequest {

	int address;
	int andMask;
	int orMask;

	MaskWriteRegisterRequest(int slaveID, eMBFunction function, int address, int andMask, int orMask) {
		setFunction(function);
		this.slaveID = slaveID;
		this.address = address;
		this.andMask = andMask;
		this.orMask = orMask;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "mask write AND %d OR %d at Address %d and SlaveID %d", andMask, orMask, address, slaveID);
	}
}
