/*
 * Holds the four Modbus data regions (coils, discrete inputs, holding registers, input registers)
 * as address-keyed maps of item objects, all created in the constructor, and routes reads and
 * writes to them by region and address. Each item gets this store's read and change relays, and
 * the store implements both listener interfaces, whose methods pass each event list on to the
 * handlers registered with addReadHandler and addChangeHandler. Register writes given as UInteger
 * or UShort are turned into bytes and reordered by the configured byte order before they reach the
 * item, while byte arrays go through unchanged. Writes are refused while the store is disabled but
 * reads are not, and clear detaches and drops every item.
 */
package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eModbusRegion;
import PelveBex.Enums.eRegisterMode;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UInteger;
import PelveBex.UnsignedDatatypes.UShort;

import java.util.HashMap;
import java.util.UUID;

final class DataStore implements iDataStoreItemChangeEvent, iDataStoreItemReadEvent {

    /**
     * Keys are addresses 0 to count-1 set up in the constructor. The key instance stored is not
     * the one callers pass in, so every lookup relies on UShort comparing and hashing by value. A
     * capacity of 65535 matches the largest item count a UShort argument can request.
     */
    private HashMap<UShort, DataStoreCoilItem> coilItems = new HashMap<UShort, DataStoreCoilItem>(65535);
    private HashMap<UShort, DataStoreDiscreteInputItem> discreteInputItems = new HashMap<UShort, DataStoreDiscreteInputItem>(65535);
    private HashMap<UShort, DataStoreItemHoldingRegister> holdingRegisterItems = new HashMap<UShort, DataStoreItemHoldingRegister>(65535);
    private HashMap<UShort, DataStoreItemInputRegister> inputRegisterItems = new HashMap<UShort, DataStoreItemInputRegister>(65535);

    // <editor-fold defaultstate="collapsed" desc="Properties (Private)">
    private eRegisterMode _RegisterMode = eRegisterMode._16Bit;
    /**
     * The byte order is used here only by the UInteger and UShort register writes, and it is also
     * handed to each register item at construction.
     */
    private eByteOrder _ByteOrder = eByteOrder.AB_CD;
    /**
     * When false, all four writeItem overloads throw before any lookup, while readItem still
     * serves values.
     */
    private boolean _Enabled = false;
    /**
     * The description is used only in the message of the disabled-store exception.
     */
    private String _Description = "";
    /**
     * Outside handlers are keyed by UUID, so one UUID is registered at most once. Read and change
     * handlers have separate maps and separate locks, so dispatching one kind of event does not
     * block the other.
     */
    private HashMap<UUID, DataStoreItemChangeEventHandler> _ChangeHandlers = new HashMap<UUID, DataStoreItemChangeEventHandler>();
    private java.util.concurrent.locks.ReentrantLock _ChangeLock = new java.util.concurrent.locks.ReentrantLock();
    private HashMap<UUID, DataStoreItemReadEventHandler> _ReadHandlers = new HashMap<UUID, DataStoreItemReadEventHandler>();
    private java.util.concurrent.locks.ReentrantLock _ReadLock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Both relays are built around this store, which implements the matching listener interfaces.
     * They are registered on every item in the constructor and removed from each item in clear, so
     * clear must be given these same instances.
     */
    private DataStoreItemReadEventHandler _Reader_Relay = new DataStoreItemReadEventHandler(this);
    private DataStoreItemChangeEventHandler _Writer_Relay = new DataStoreItemChangeEventHandler(this);
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    DataStore(eRegisterMode container, eByteOrder byteOrder, boolean enable, String description, UShort nCoils, UShort nDiscreteInput, UShort nHoldingRegs, UShort nInputRegisters) {
        this._Enabled = enable;
        this._Description = description;
        this._ByteOrder = byteOrder;
        this._RegisterMode = container;

        // Each region gets addresses 0 to n-1. For example, an nCoils of 3 gives coils 0, 1 and 2.
        // A count of 0 leaves the region empty, so every access to it throws.
        for (int i = 0; i < nCoils.intValue(); i++) {
            DataStoreCoilItem item = new DataStoreCoilItem(UBuilder.createUshort(i));
            item.addReadHandler(this._Reader_Relay);
            item.addChangeHandler(this._Writer_Relay);
            coilItems.put(UBuilder.createUshort(i), item);
        }

        for (int i = 0; i < nDiscreteInput.intValue(); i++) {
            DataStoreDiscreteInputItem item = new DataStoreDiscreteInputItem(UBuilder.createUshort(i));
            item.addReadHandler(_Reader_Relay);
            item.addChangeHandler(_Writer_Relay);
            discreteInputItems.put(UBuilder.createUshort(i), item);
        }

        for (int i = 0; i < nHoldingRegs.intValue(); i++) {

            // Register items also receive the store's register mode and byte order, so all
            // registers of one store share them.
            DataStoreItemHoldingRegister item = new DataStoreItemHoldingRegister(UBuilder.createUshort(i), container, byteOrder);
            item.addReadHandler(this._Reader_Relay);
            item.addChangeHandler(this._Writer_Relay);
            holdingRegisterItems.put(UBuilder.createUshort(i), item);
        }

        for (int i = 0; i < nInputRegisters.intValue(); i++) {
            DataStoreItemInputRegister item = new DataStoreItemInputRegister(UBuilder.createUshort(i), container, byteOrder);
            item.addReadHandler(this._Reader_Relay);
            item.addChangeHandler(this._Writer_Relay);
            inputRegisterItems.put(UBuilder.createUshort(i), item);
        }
    }

    /**
     * A null handler is ignored, and so is a second handler whose UUID is already present; the
     * first one stays registered.
     */
    public final void addChangeHandler(DataStoreItemChangeEventHandler handler) {

        if (handler == null) {
            return;
        }

        try {
            _ChangeLock.lock();
            if (this._ChangeHandlers.containsKey(handler.getUUID())) {
                return;
            }
            this._ChangeHandlers.put(handler.getUUID(), handler);
        } finally {
            this._ChangeLock.unlock();
        }
    }

    /**
     * Follows the same rules as addChangeHandler, but works under the read lock and on the read
     * map.
     */
    final void addReadHandler(DataStoreItemReadEventHandler handler) {

        if (handler == null) {
            return;
        }

        try {
            _ReadLock.lock();
            if (this._ReadHandlers.containsKey(handler.getUUID())) {
                return;
            }
            this._ReadHandlers.put(handler.getUUID(), handler);
        } finally {
            this._ReadLock.unlock();
        }
    }

    @Override
    public final void OnDataStoreItemRead(java.util.List<DataStoreItemReadArg> items) {
        try {
            _ReadLock.lock();
            // The loop runs over a copy of the entries. Because the lock is reentrant, a handler
            // on this thread can add handlers during dispatch without a
            // ConcurrentModificationException. Handlers run in HashMap order, not registration
            // order. A handler that throws stops the rest, and the finally still releases the
            // lock.
            for (java.util.Map.Entry<UUID, DataStoreItemReadEventHandler> entry : new java.util.ArrayList<>(_ReadHandlers.entrySet())) {
                entry.getValue().raise(items);
            }
        } finally {
            this._ReadLock.unlock();
        }
    }

    @Override
    public final void OnDataStoreItemChange(java.util.List<DataStoreItemChangeArg> items) {
        try {
            _ChangeLock.lock();
            // Uses the same copy-then-raise loop as the read dispatch, but under the change lock.
            for (java.util.Map.Entry<UUID, DataStoreItemChangeEventHandler> entry : new java.util.ArrayList<>(_ChangeHandlers.entrySet())) {
                entry.getValue().raise(items);
            }
        } finally {
            this._ChangeLock.unlock();
        }

    }

    /**
     * Returns a Boolean for coils and discrete inputs. For registers it returns whatever readRaw
     * gives for a Modbus activator, or what read(activator) gives for Directly. Any other
     * activator, or an address missing from the region, ends in IllegalArgumentException.
     */
    final Object readItem(UShort adress, eModbusRegion modbusDataRegion, eDataStoreEventActivator activator) {
        // A null region makes the enum switch throw NullPointerException before any lookup.
        switch (modbusDataRegion) {
            case Coil:
                if (this.coilItems.containsKey(adress)) {
                    return this.coilItems.get(adress).readValue();
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }
            case Input:
                if (this.discreteInputItems.containsKey(adress)) {
                    return this.discreteInputItems.get(adress).readValue();
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }
            case HoldingRegister:
                if (this.holdingRegisterItems.containsKey(adress)) {
                    // Modbus readers get the item's raw form and direct callers get the
                    // read(activator) result. Any other activator leaves this inner switch and
                    // reaches the throw below it.
                    switch (activator) {
                        case Modbus:
                            return this.holdingRegisterItems.get(adress).readRaw();
                        case Directly:
                            return this.holdingRegisterItems.get(adress).read(activator);
                    }
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }
            case InputRegister:
                if (this.inputRegisterItems.containsKey(adress)) {
                    switch (activator) {
                        case Modbus:
                            return this.inputRegisterItems.get(adress).readRaw();
                        case Directly:
                            return this.inputRegisterItems.get(adress).read(activator);
                    }
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }
        }

        // Reached only by a region value that none of the cases lists.
        throw new IllegalArgumentException("the desired item is not available in current datastore");

    }

    /**
     * Puts a 32-bit value into one holding or input register item after reordering its bytes for
     * the store's byte order. Coil and discrete input regions reject it, and a disabled store
     * rejects every region with its description in the message.
     */
    final void writeItem(UShort adress, eModbusRegion modbusDataRegion, UInteger value, eDataStoreEventActivator activator, String requestKey, boolean lastValue) {
        if (!this._Enabled) { throw new IllegalArgumentException("Unable to handle instruction! " + this._Description); }
        switch (modbusDataRegion) {
            case Coil:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");

            case Input:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");
            case HoldingRegister:
                if (this.holdingRegisterItems.containsKey(adress)) {

                    // Both swap cases index bytes 0 to 3, so this conversion must yield at least
                    // four bytes, or the swap throws ArrayIndexOutOfBoundsException.
                    byte[] bValue = ResponseValidator.uIntegerToBytes(value);

                    // Given converted bytes b0 b1 b2 b3, CD_AB gives b1 b0 b3 b2 and BA_DC gives
                    // b2 b3 b0 b1, while AB_CD is handed to reverseBytes. An order with no case
                    // here keeps the bytes exactly as converted.
                    switch (this._ByteOrder) {
                        case AB_CD:
                            bValue = ResponseValidator.reverseBytes(bValue);
                            break;
                        case CD_AB:
                            bValue = new byte[] { // swap the bytes within each word
                                bValue[1],
                                bValue[0],
                                bValue[3],
                                bValue[2],
                            };
                            break;
                        case BA_DC:
                            bValue = new byte[] { // swap words only
                                bValue[2],
                                bValue[3],
                                bValue[0],
                                bValue[1],
                            };
                            break;
                    }

                    // requestKey and lastValue are passed through to the item untouched.
                    this.holdingRegisterItems.get(adress).write(bValue, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
            case InputRegister:
                if (this.inputRegisterItems.containsKey(adress)) {

                    // Uses the same conversion and reordering as the holding-register branch; the
                    // two branches must be kept in step.
                    byte[] bValue = ResponseValidator.uIntegerToBytes(value);

                    switch (this._ByteOrder) {
                        case AB_CD:
                            bValue = ResponseValidator.reverseBytes(bValue);
                            break;
                        case CD_AB:
                            bValue = new byte[] { // swap the bytes within each word
                                bValue[1],
                                bValue[0],
                                bValue[3],
                                bValue[2],
                            };
                            break;
                        case BA_DC:
                            bValue = new byte[] { // swap words only
                                bValue[2],
                                bValue[3],
                                bValue[0],
                                bValue[1],
                            };
                            break;
                    }

                    this.inputRegisterItems.get(adress).write(bValue, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
        }

    }

    /**
     * This 16-bit variant fills the two bytes of one register, so only the byte order inside a
     * word is handled.
     */
    final void writeItem(UShort adress, eModbusRegion modbusDataRegion, UShort value, eDataStoreEventActivator activator, String requestKey, boolean lastValue) {
        if (!this._Enabled) { throw new IllegalArgumentException("Unable to handle instruction! " + this._Description); }
        switch (modbusDataRegion) {
            case Coil:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");

            case Input:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");
            case HoldingRegister:
                if (this.holdingRegisterItems.containsKey(adress)) {

                    byte[] bValue = ResponseValidator.uShortToBytes(value);

                    // AB_CD falls through into CD_AB, so both go through reverseBytes. BA_DC and
                    // any other order keep the bytes from uShortToBytes. Unlike the UInteger
                    // overload, no fixed four-byte indexing happens here.
                    switch (this._ByteOrder) {
                        case AB_CD:
                        case CD_AB:
                            bValue = ResponseValidator.reverseBytes(bValue);
                            break;
                    }
                    this.holdingRegisterItems.get(adress).write(bValue, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
            case InputRegister:
                if (this.inputRegisterItems.containsKey(adress)) {

                    byte[] bValue = ResponseValidator.uShortToBytes(value);

                    // Mirrors the holding-register case, and both branches must apply the same
                    // order.
                    switch (this._ByteOrder) {
                        case AB_CD:
                        case CD_AB:
                            bValue = ResponseValidator.reverseBytes(bValue);
                            break;
                    }
                    this.inputRegisterItems.get(adress).write(bValue, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
        }

    }

    /**
     * Raw bytes skip conversion and byte-order handling entirely, so the caller must supply them
     * already arranged as the register item expects.
     */
    final void writeItem(UShort adress, eModbusRegion modbusDataRegion, byte[] value, eDataStoreEventActivator activator, String requestKey, boolean lastValue) {
        if (!this._Enabled) { throw new IllegalArgumentException("Unable to handle instruction! " + this._Description); }
        switch (modbusDataRegion) {
            case Coil:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");

            case Input:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");

            case HoldingRegister:
                if (this.holdingRegisterItems.containsKey(adress)) {

                    this.holdingRegisterItems.get(adress).write(value, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;

            case InputRegister:
                if (this.inputRegisterItems.containsKey(adress)) {

                    this.inputRegisterItems.get(adress).write(value, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
        }

    }

    /**
     * Boolean writes only reach coils and discrete inputs. A register region throws, and so does
     * an address that is not present.
     */
    final void writeItem(UShort adress, eModbusRegion modbusDataRegion, boolean value, eDataStoreEventActivator activator, String requestKey, boolean lastValue) {
        if (!this._Enabled) { throw new IllegalArgumentException("Unable to handle instruction! " + this._Description); }
        switch (modbusDataRegion) {
            case Coil:
                if (this.coilItems.containsKey(adress)) {
                    // The item stores the value and then hands its change event to each of its
                    // change handlers, this store's writer relay among them. This happens even
                    // when the value is unchanged.
                    this.coilItems.get(adress).writeValue(value, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;

            case Input:
                if (this.discreteInputItems.containsKey(adress)) {
                    this.discreteInputItems.get(adress).writeValue(value, activator, requestKey, lastValue);
                } else {
                    throw new IllegalArgumentException("the desired item is not available in current datastore");
                }

                break;
            case HoldingRegister:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");

            case InputRegister:
                throw new IllegalArgumentException("wrong data type for writting desired ModbusDataType");
        }

    }

    /**
     * Relays are removed from each item before its map is emptied, so the dropped items no longer
     * hold this store's relays. Afterwards every address is missing, so reads and writes throw.
     * Handlers registered on the store itself stay in place.
     */
    final void clear() {
        for (java.util.Map.Entry<UShort, DataStoreCoilItem> item : this.coilItems.entrySet()) {
            item.getValue().removeReadHandler(this._Reader_Relay);
            item.getValue().removeChangeHandler(this._Writer_Relay);
        }
        this.coilItems.clear();
        for (java.util.Map.Entry<UShort, DataStoreDiscreteInputItem> item : this.discreteInputItems.entrySet()) {
            item.getValue().removeReadHandler(this._Reader_Relay);
            item.getValue().removeChangeHandler(this._Writer_Relay);
        }
        this.discreteInputItems.clear();
        for (java.util.Map.Entry<UShort, DataStoreItemHoldingRegister> item : this.holdingRegisterItems.entrySet()) {
            item.getValue().removeReadHandler(this._Reader_Relay);
            item.getValue().removeChangeHandler(this._Writer_Relay);
        }
        this.holdingRegisterItems.clear();
        for (java.util.Map.Entry<UShort, DataStoreItemInputRegister> item : this.inputRegisterItems.entrySet()) {
            item.getValue().removeReadHandler(this._Reader_Relay);
            item.getValue().removeChangeHandler(this._Writer_Relay);
        }
        this.inputRegisterItems.clear();
    }
// </editor-fold>
}
