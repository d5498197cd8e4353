/*
 * Models one discrete input: a boolean at a fixed address, tagged with the Input region, with the
 * same event behaviour as the coil item. A read raises a read event with the current value before
 * returning it. A write, reached through DataStore.writeItem with the Input region, stores the
 * value first and then raises a change event with the old and new values. Read and change
 * listeners live in separate UUID-keyed maps under separate locks, and DataStore attaches and
 * later detaches its relays through the add and remove methods.
 */
package PelveBex;

import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eModbusRegion;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UShort;

import java.util.HashMap;
import java.util.UUID;

final class DataStoreDiscreteInputItem {

    // <editor-fold defaultstate="collapsed" desc="Properties (Private)">
    private boolean value = false;
    /**
     * The constructor overwrites this with the given address and also sets the region to Input.
     */
    private UShort addr = UBuilder.createUshort(0);
    private eModbusRegion region;
    private HashMap<UUID, DataStoreItemChangeEventHandler> _ChangeHandlers = new HashMap<UUID, DataStoreItemChangeEventHandler>();
    private java.util.concurrent.locks.ReentrantLock _ChangeLock = new java.util.concurrent.locks.ReentrantLock();
    private HashMap<UUID, DataStoreItemReadEventHandler> _ReadHandlers = new HashMap<UUID, DataStoreItemReadEventHandler>();
    private java.util.concurrent.locks.ReentrantLock _ReadLock = new java.util.concurrent.locks.ReentrantLock();
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors (Hidden)">
    private DataStoreDiscreteInputItem() {
    }
// </editor-fold>

    DataStoreDiscreteInputItem(UShort address) {
        this.addr = address;
        this.region = eModbusRegion.Input;
    }

    final boolean readValue() {

        // The event is tagged Directly whatever the caller, since no activator is passed in.
        DataStoreItemReadArg args = new DataStoreItemReadArg(this.addr, this.region, this.value, eDataStoreEventActivator.Directly);

        try {
            java.util.List<DataStoreItemReadArg> list = new java.util.ArrayList<DataStoreItemReadArg>();
            list.add(args);
            this._ReadLock.lock();
            // A copy of the entries is iterated, so handlers can change the map from this thread
            // during dispatch. Handlers run in HashMap order, not registration order.
            for (java.util.Map.Entry<UUID, DataStoreItemReadEventHandler> entry : new java.util.ArrayList<>(this._ReadHandlers.entrySet())) {
                entry.getValue().raise(list);
            }

        } finally {
            this._ReadLock.unlock();
        }

        return this.value;

    }

    /**
     * Unlike a read, the caller's activator, requestKey and lastFlag are carried into the change
     * event. The event fires even if the value did not change.
     */
    final void writeValue(boolean value, eDataStoreEventActivator activator, String requestKey, boolean lastFlag) {

        boolean oldValue = this.value;
        // The value is set before notifying, so handlers that call readValue see the new state.
        this.value = value;

        DataStoreItemChangeArg args = new DataStoreItemChangeArg(this.addr, this.region, oldValue, this.value, activator, requestKey, lastFlag);

        try {
            java.util.List<DataStoreItemChangeArg> list = new java.util.ArrayList<DataStoreItemChangeArg>();
            list.add(args);
            this._ChangeLock.lock();
            for (java.util.Map.Entry<UUID, DataStoreItemChangeEventHandler> entry : new java.util.ArrayList<>(this._ChangeHandlers.entrySet())) {
                entry.getValue().raise(list);
            }

        } finally {
            this._ChangeLock.unlock();
        }

    }

    /**
     * A null handler is ignored, and a UUID already present keeps its first handler.
     */
    final void addChangeHandler(DataStoreItemChangeEventHandler handler) {

        if (handler == null) {
            return;
        }

        try {
            this._ChangeLock.lock();
            if (this._ChangeHandlers.containsKey(handler.getUUID())) {
                return;
            }

            this._ChangeHandlers.put(handler.getUUID(), handler);

        } finally {
            this._ChangeLock.unlock();
        }


    }

    final void removeChangeHandler(DataStoreItemChangeEventHandler handler) {
        if (handler == null) {
            return;
        }

        try {
            this._ChangeLock.lock();
            if (!this._ChangeHandlers.containsKey(handler.getUUID())) {
                return;
            }

            this._ChangeHandlers.remove(handler.getUUID());

        } finally {
            this._ChangeLock.unlock();
        }
    }

    final void addReadHandler(DataStoreItemReadEventHandler handler) {
        if (handler == null) {
            return;
        }

        try {
            this._ReadLock.lock();
            if (this._ReadHandlers.containsKey(handler.getUUID())) {
                return;
            }

            this._ReadHandlers.put(handler.getUUID(), handler);

        } finally {
            this._ReadLock.unlock();
        }

    }

    /**
     * Only a handler whose UUID is present is removed; null and unknown handlers leave the map as
     * it is.
     */
    final void removeReadHandler(DataStoreItemReadEventHandler handler) {
        if (handler == null) {
            return;
        }

        try {
            this._ReadLock.lock();
            if (!this._ReadHandlers.containsKey(handler.getUUID())) {
                return;
            }

            this._ReadHandlers.remove(handler.getUUID());

        } finally {
            this._ReadLock.unlock();
        }

    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataStoreItem");
        builder.append(" for a discrete input");
        builder.append("DataStoreItem_DiscreteInput");
        builder.append(" with Value ");
        builder.append(String.valueOf(value));
        builder.append(" at adress ");
        builder.append(String.valueOf(addr));
        return builder.toString();
    }
}
