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
 * Holds one input register as 2 or 4 raw bytes, decodes them by the configured byte order, and
 * notifies read and change handlers registered under their UUID.
 */
final class DataStoreItemInputRegister {
    
    private UShort address = UBuilder.createUshort(0);
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataStoreItem");
        sb.append(" for a input register");
        sb.append("DataStoreItem_InputRegister");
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

    private DataStoreItemInputRegister() {
    }

    DataStoreItemInputRegister(UShort address, eRegisterMode registerMode, eByteOrder byteOrder) {
        this.byteOrder = byteOrder;
        this.address = address;
        region = eModbusRegion.InputRegister;
        this.registerMode = registerMode;
        // 16 bit mode gets two bytes and any other mode four; decode32 reads indexes 0 to 3.
        registerBytes = new byte[this.registerMode == eRegisterMode._16Bit ? 2 : 4];
    }

    /// <summary>
    /// Returns the current value stored in the memory register.
    /// </summary>
    /// <returns>Contains the value stored in the current memory register.</returns>
    private UInteger readValue() {
        // Unlike read, this fires no event, so toString stays silent toward read handlers; a
        // decode failure gives 0.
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
        // A 16 bit register reports a UShort in the event and a 32 bit register a UInteger; the
        // returned value is always a UInteger.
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
        // This is the stored array itself, not a copy; write swaps in a clone rather than changing
        // it in place.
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
                // Decoded before the replacement so that the change event holds the previous
                // value.
                oldValue16 = decode16(registerBytes);
            } catch (Exception er) {
            }
            // The clone separates the stored bytes from the caller's array. The length is not
            // checked; a failed decode reports 0 while the new bytes remain stored.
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
        // Change handlers receive a list, so the single change is sent as a list of one.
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
        // With only one register, word order does not matter: AB_CD and CD_AB reverse the byte
        // pair, while BA_DC and DC_BA keep it.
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

        // Byte swap within each word: [b0,b1,b2,b3] becomes [b1,b0,b3,b2].
        case CD_AB:
            newArray[0] = registerBytes[1];
            newArray[1] = registerBytes[0];
            newArray[2] = registerBytes[3];
            newArray[3] = registerBytes[2];
            break;

        // Word swap with the bytes inside each word kept: [b0,b1,b2,b3] becomes [b2,b3,b0,b1].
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
        // Null is ignored, and so is a handler whose UUID is already registered; the earlier one
        // is kept.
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
     * Keyed by handler UUID under changeLock; readHandlers uses readLock.
     */
    private HashMap<UUID, DataStoreItemChangeEventHandler> changeHandlers = new HashMap<>();

    private ReentrantLock changeLock = new ReentrantLock();

    private HashMap<UUID, DataStoreItemReadEventHandler> readHandlers = new HashMap<>();

    private ReentrantLock readLock = new ReentrantLock();

    // Passes the change arguments to every registered change handler.
    private void notifyChange(ArrayList<DataStoreItemChangeArg> arr) {
        try {
            changeLock.lock();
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
            // Read handlers are called with readLock held, so concurrent add or remove calls wait
            // for them to finish. The loop runs over a copy, so a handler may remove itself.
            for (Map.Entry<UUID, DataStoreItemReadEventHandler> entry : new ArrayList<>(readHandlers.entrySet()))
                entry.getValue().raise(arg);
        } finally {
            readLock.unlock();
        }
    }

}
