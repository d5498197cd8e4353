package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eModbusRegion;
import PelveBex.Enums.eRegisterMode;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UInteger;
import PelveBex.UnsignedDatatypes.UShort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one holding register as 2 or 4 raw bytes, decodes them by the configured byte order, and
 * notifies read and change handlers registered under their UUID.
 */
final class DataStoreItemHoldingRegister {
    
    private UShort address = UBuilder.createUshort(0);
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataStoreItem");
        sb.append(" for a holding register");
        sb.append("DataStoreItem_HoldingRegister");
        sb.append(" with Value ");
        sb.append(readValue() + "");
        sb.append(" at adress ");
        sb.append(address + "");
        return sb.toString();
    }

    private eModbusRegion region;

    private eRegisterMode registerMode = eRegisterMode._16Bit;

    private byte[] registerBytes;

    private eByteOrder byteOrder = eByteOrder.AB_CD;

    private DataStoreItemHoldingRegister() {
    }

    DataStoreItemHoldingRegister(UShort address, eRegisterMode registerMode, eByteOrder byteOrder) {
        this.byteOrder = byteOrder;
        this.address = address;
        region = eModbusRegion.HoldingRegister;
        this.registerMode = registerMode;
        // Two bytes for 16 bit, four for any other mode; decode32 indexes bytes 0 to 3, so the 32
        // bit mode needs all four.
        registerBytes = new byte[this.registerMode == eRegisterMode._16Bit ? 2 : 4];
    }

    /// <summary>
    /// Returns the current value stored in the memory register.
    /// </summary>
    /// <returns>Contains the value stored in the current memory register.</returns>
    private UInteger readValue() {
        // Raises no read event, so toString can print the value without notifying read handlers; a
        // failed decode yields 0.
        UShort value16 = UBuilder.createUshort(0);
        UInteger value32 = UBuilder.createUint(0);
        switch (registerMode) {
        case _16Bit:
            try {
                value16 = (decode16(registerBytes));

            } catch (Exception ex) {
            }
            break;

        case _32Bit:
            try {
                value32 = decode32();

            } catch (Exception ex) {

            }
            break;
        }
        return registerMode.equals(eRegisterMode._16Bit) ? UBuilder.createUint(value16.intValue()) : value32;
    }

    /**
     * Returns the current register value and throws a read event.
     */
    final UInteger read(eDataStoreEventActivator activator) {
        UShort value16 = UBuilder.createUshort(0);
        UInteger value32 = UBuilder.createUint(0);
        switch (registerMode) {
        case _16Bit:
            try {
                value16 = (decode16(registerBytes));

            } catch (Exception ex) {
            }
            break;

        case _32Bit:
            try {
                value32 = decode32();

            } catch (Exception ex) {

            }
            break;

        }
        // The event carries a UShort in 16 bit mode and a UInteger in 32 bit mode, while the
        // return value is always widened to UInteger.
        notifyRead(new DataStoreItemReadArg(address, region,
                registerMode.equals(eRegisterMode._16Bit) ? value16 : value32, activator));
        return registerMode.equals(eRegisterMode._16Bit) ? UBuilder.createUint(value16.intValue()) : value32;
    }

    /**
     * Returns the raw register bytes and throws a read event with the Modbus activator.
     */
    final byte[] readRaw() {
        UShort value16 = UBuilder.createUshort(0);
        UInteger value32 = UBuilder.createUint(0);
        switch (registerMode) {
        case _16Bit:
            try {
                value16 = (decode16(registerBytes));

            } catch (Exception ex) {
            }
            break;

        case _32Bit:
            try {
                value32 = decode32();

            } catch (Exception ex) {

            }
            break;

        }
        notifyRead(new DataStoreItemReadArg(address, region,
                registerMode.equals(eRegisterMode._16Bit) ? value16 : value32, eDataStoreEventActivator.Modbus));
        // Returns the stored array itself. write replaces this array with a clone instead of
        // filling it in.
        return registerBytes;
    }

    /**
     * Writes the new register value and throws an change event.
     * @param newRegisterValues The new register value.
     * @param activator The activator for this register change.
     * @param requestKey The unique request identifier.
     * @param lastRegisterInRequest Flag, if the register is the last one in the modbus request.
     */
    final void write(byte[] newRegisterValues,
            eDataStoreEventActivator activator, String requestKey, boolean lastRegisterInRequest) {
        UShort oldValue16 = UBuilder.createUshort(0);
        UInteger oldValue32 = UBuilder.createUint(0);
        UShort newValue16 = UBuilder.createUshort(0);
        UInteger newValue32 = UBuilder.createUint(0);
        switch (registerMode) {
        case _16Bit:
            try {
                // The old value must be decoded before the bytes are replaced so the change event
                // can carry both values.
                oldValue16 = decode16(registerBytes);
            } catch (Exception er) {
            }
            // Cloning keeps later changes to the caller's array out of the stored register. The
            // length is not checked; if decoding fails, the reported value stays 0 but the bytes
            // are still stored.
            registerBytes = newRegisterValues.clone();
            try {
                newValue16 = decode16(registerBytes);
            } catch (Exception er) {
            }
            break;
        case _32Bit:
            try {
                oldValue32 = decode32();
            } catch (Exception er) {
            }
            registerBytes = newRegisterValues.clone(); 
            try {
                newValue32 = decode32();
            } catch (Exception er) {
            }
            break;
        }
        DataStoreItemChangeArg dsice = new DataStoreItemChangeArg(address, region,
                registerMode.equals(eRegisterMode._16Bit) ? oldValue16 : oldValue32,
                registerMode.equals(eRegisterMode._16Bit) ? newValue16 : newValue32, activator, requestKey,
                lastRegisterInRequest);
        // Handlers take a list, so the single change is wrapped in a one-element list.
        ArrayList<DataStoreItemChangeArg> arr = new ArrayList<>();
        arr.add(dsice);
        this.notifyChange(arr);
    }

    /// <summary>
    /// Converts the given byte array to a 16 bit structure regarding the current byte order.
    /// </summary>
    /// <param name="registerBytes">Byte array with two elements.</param>
    /// <returns>Contains the decoded value read from the given bytes.</returns>
    private UShort decode16(byte[] registerBytes) throws Exception {
        byte[] newArray = new byte[2];
        // A single register has no word order, so AB_CD and CD_AB reverse the two bytes, while
        // BA_DC and DC_BA keep them as stored.
        switch (byteOrder) {
        case AB_CD:
        case CD_AB:
            newArray = ResponseValidator.reverseBytes(registerBytes.clone());
            break;
        case BA_DC:
        case DC_BA:
            newArray = registerBytes.clone();
            break;
        }
        return ResponseValidator.readUShort(newArray, 0);
    }

    /// <summary>
    /// Converts the internal four register bytes to a 32 bit structure regarding the current byte order.
    /// </summary>
    /// <returns>Contains the decoded value read from the internal bytes.</returns>
    private UInteger decode32() throws Exception {
        byte[] newArray = new byte[4];
        switch (byteOrder) {
        case AB_CD:
            newArray = ResponseValidator.reverseBytes(registerBytes.clone());
            break;

        // Swaps the bytes inside each word: stored [b0,b1,b2,b3] becomes [b1,b0,b3,b2].
        case CD_AB:
            newArray[0] = registerBytes[1];
            newArray[1] = registerBytes[0];
            newArray[2] = registerBytes[3];
            newArray[3] = registerBytes[2];
            break;

        // Swaps the words and keeps the byte order inside each: [b0,b1,b2,b3] becomes
        // [b2,b3,b0,b1].
        case BA_DC:
            newArray[0] = registerBytes[2];
            newArray[1] = registerBytes[3];
            newArray[2] = registerBytes[0];
            newArray[3] = registerBytes[1];
            break;

        case DC_BA:
            newArray = registerBytes.clone();
            break;
        }
        return ResponseValidator.readUInteger(newArray, 0);
    }

    /**
     * Adds new handler which perform actions on change event
     * @param handler The change event handler.
     */
    final void addChangeHandler(DataStoreItemChangeEventHandler handler) {
        // A null handler is ignored. A second handler with an already known UUID is ignored as
        // well, so the first registration stays.
        if (handler == null)
            return;
        try {
            changeLock.lock();
            if (changeHandlers.containsKey(handler.getUUID()))
                return;
            changeHandlers.put(handler.getUUID(), handler);
        } finally {
            changeLock.unlock();
        }
    }

    /**
     * Removes a change handler from the DataStore change event.
     * @param handler The handler to be removed.
     */
    final void removeChangeHandler(DataStoreItemChangeEventHandler handler) {
        if (handler == null)
            return;
        try {
            changeLock.lock();
            if (!changeHandlers.containsKey(handler.getUUID()))
                return;
            changeHandlers.remove(handler.getUUID());
        } finally {
            changeLock.unlock();
        }
    }

    /**
     * Adds new handler which perform actions on read event
     * @param handler The read event handler
     */
    final void addReadHandler(DataStoreItemReadEventHandler handler) {
        if (handler == null)
            return;
        try {
            readLock.lock();
            if (readHandlers.containsKey(handler.getUUID()))
                return;
            readHandlers.put(handler.getUUID(), handler);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Removes a read handler from the DataStore read event.
     * @param handler The handler to be removed.
     */
    final void removeReadHandler(DataStoreItemReadEventHandler handler) {
        if (handler == null)
            return;
        try {
            readLock.lock();
            if (!readHandlers.containsKey(handler.getUUID()))
                return;
            readHandlers.remove(handler.getUUID());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Keyed by handler UUID and guarded by changeLock; readHandlers is guarded by readLock.
     */
    private HashMap<UUID, DataStoreItemChangeEventHandler> changeHandlers = new HashMap<>();

    private ReentrantLock changeLock = new ReentrantLock();

    private HashMap<UUID, DataStoreItemReadEventHandler> readHandlers = new HashMap<>();

    private ReentrantLock readLock = new ReentrantLock();

    // Passes the change arguments to every registered change handler.
    private void notifyChange(ArrayList<DataStoreItemChangeArg> arr) {
        try {
            changeLock.lock();
            // Handlers run while changeLock is held, so adding or removing change handlers from
            // other threads waits until every handler has returned. The loop runs over a copy, so
            // a handler may add or remove handlers itself.
            for (Map.Entry<UUID, DataStoreItemChangeEventHandler> entry : new ArrayList<>(changeHandlers.entrySet()))
                entry.getValue().raise(arr);
        } finally {
            changeLock.unlock();
        }
    }

    private void notifyRead(DataStoreItemReadArg dsir) {
        try {
            ArrayList<DataStoreItemReadArg> arg = new ArrayList<>();
            arg.add(dsir);
            readLock.lock();
            for (Map.Entry<UUID, DataStoreItemReadEventHandler> entry : new ArrayList<>(readHandlers.entrySet()))
                entry.getValue().raise(arg);
        } finally {
            readLock.unlock();
        }
    }

}
