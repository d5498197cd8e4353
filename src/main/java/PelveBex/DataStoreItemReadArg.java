/*
 * Holds one read event whose four fields are set once by the constructor and are only read
 * afterwards, through the getters.
 */
package PelveBex;

import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eModbusRegion;
import PelveBex.UnsignedDatatypes.UShort;

/**
 * A read of a DataStore item: its address and region, the value read and who read it.
 */
public class DataStoreItemReadArg {

	private final UShort address;
	private final eModbusRegion modbusRegion;
	private final Object value;
	private final eDataStoreEventActivator dataStoreEventActivator;

	/**
	 * Package-private, so only code in this package creates reads; each argument is stored as
	 * given, without any check.
	 */
	DataStoreItemReadArg(UShort address, eModbusRegion modbusRegion, Object value, eDataStoreEventActivator dataStoreEventActivator) {
		this.address = address;
		this.modbusRegion = modbusRegion;
		this.value = value;
		this.dataStoreEventActivator = dataStoreEventActivator;
	}

	public UShort getAddress() {
		return address;
	}

	public eModbusRegion getModbusRegion() {
		return modbusRegion;
	}

	/**
	 * Returns the stored reference itself, not a copy.
	 */
	public Object getValue() {
		return value;
	}

	public eDataStoreEventActivator getDataStoreEventActivator() {
		return dataStoreEventActivator;
	}
}
