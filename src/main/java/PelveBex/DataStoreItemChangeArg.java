package PelveBex;

import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eModbusRegion;
import PelveBex.UnsignedDatatypes.UShort;

/**
 * @brief Class of an Object covering data changes of DataStoreItems
 */
public class DataStoreItemChangeArg {
	/**
	 * Every field is set once in the constructor, and this class shows only getters.
	 */
	private UShort address;
	private eModbusRegion modbusRegion;
	private Object oldValue;
	private Object newValue;
	private eDataStoreEventActivator dataStoreEventActivator;
	private String requestKey;
	/**
	 * lastFlag is stored as given by the caller.
	 */
	private boolean lastFlag = false;

	/**
	 * Package-private, so only code in PelveBex creates these. oldValue and newValue may be null
	 * when no value is available.
	 */
	DataStoreItemChangeArg(UShort address, eModbusRegion modbusRegion, Object oldValue, Object newValue, eDataStoreEventActivator DataStoreEventActivator, String requestKey, boolean lastFlag) {
		this.address = address;
		this.modbusRegion = modbusRegion;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.dataStoreEventActivator = DataStoreEventActivator;
		this.requestKey = requestKey;
		this.lastFlag = lastFlag;
	}

	/**
	 * @brief Gets the key of the corresponding Request
	 * @return the request key
	 */
	public String getRequestKey() {
		return requestKey;
	}

	/**
	 * @brief Gets the last flag of this change
	 * @return the last flag
	 */
	public boolean getLastFlag() {
		return lastFlag;
	}

	/**
	 * @brief Gets the address
	 * @return the address
	 */
	public UShort getAddress() {
		return address;
	}

	/**
	 * @brief The region where the value has changed
	 * @return the Region of the Value
	 */
	public eModbusRegion getModbusRegion() {
		return modbusRegion;
	}

	/**
	 * @brief The old value
	 * @return the old Value or null if none is available
	 */
	public Object getOldValue() {
		return oldValue;
	}

	/**
	 * @brief The new value
	 * @return the new Value or null if none is available.
	 */
	public Object getNewValue() {
		return newValue;
	}

	/**
	 * @brief the DataStoreEventActivator
	 * @return the DataStoreEventActivator who causes this event to be raised.
	 */
	public eDataStoreEventActivator getDataStoreEventActivator() {
		return dataStoreEventActivator;
	}
}
