/*
 * Checks a Modbus response frame against the request that caused it and packs the outcome into a
 * DataResult holding a quality code and, for reading functions, the payload. validate picks the
 * TCP/UDP path or the serial path (RTU, RTU over TCP, ASCII) from the communication type given at
 * construction. Each path runs its checks in a fixed order, and the first failing check returns at
 * once with its BAD quality. A response that passes every check ends with quality GOOD. Static
 * helpers at the end convert between little-endian byte arrays and numeric values.
 */
package PelveBex;

import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UInteger;
import PelveBex.UnsignedDatatypes.ULong;
import PelveBex.UnsignedDatatypes.UShort;

class ResponseValidator{

    /**
     * Chooses the path in validate and, inside validateSerial, the minimum frame length, the
     * checksum kind (CRC or LRC) and how many trailing checksum bytes are cut from F43 data.
     */
    private eTypeOfCommunication communicationType;
    /**
     * Read only by validateSerial: when false, a checksum mismatch is ignored, although the
     * checksum is still computed. The TCP/UDP path never checks a checksum.
     */
    private boolean checksumEnabled;

    ResponseValidator(eTypeOfCommunication communicationType, boolean checksumEnabled){
        this.communicationType = communicationType;
        this.checksumEnabled = checksumEnabled;
    }

    /**
     * Both frames must be non-null and must belong together, the request being the one sent for
     * this response. The result is a fresh DataResult on each call, so nothing carries over
     * between calls.
     */
    final DataResult validate(ModbusFrame frameRequest, ModbusFrame frameResponse){
        switch (communicationType) {
            case TCP:
            case UDP:
                return validateTcp(frameRequest, frameResponse);
            case RTU:
            case RTU_over_TCP:
            case ASCII:
                return validateSerial(frameRequest, frameResponse);
        }
        // Reached only for a communication type outside the five handled above, in which case the
        // caller gets null instead of a DataResult.
        return null;
    }

    /**
     * Static because it uses no instance state. The checks run in this order: frame length,
     * protocol identifier, transaction id, unit id, function code or exception, byte count, then
     * per-function checks.
     */
    private static DataResult validateTcp(ModbusFrame frameRequest, ModbusFrame frameResponse){
        DataResult result = new DataResult();

        // Nine bytes cover the 7-byte MBAP header, the function code at index 7 and one byte at
        // index 8, so the exception-code read further down stays in bounds.
        if(frameResponse.getRawFrame().length < 9) {
            result.setQuality(OperationResult.eQuality.BAD_NO_DATA_IN_ANSWER_AVAILABLE.getValue());
            return result;
        }

        // Bytes 2 and 3 of the MBAP header hold the Modbus TCP protocol identifier, which must be
        // zero. Any other value ends validation here.
        if(frameResponse.getRawFrame()[2] != 0 || frameResponse.getRawFrame()[3] != 0) {
            result.setQuality(OperationResult.eQuality.BAD_WRONG_PROTOKOLLID_IN_ANSWER.getValue());
            return result;
        }

        // Matching transaction ids tie this response to this request, so a late answer to an
        // earlier request is rejected.
        if(frameRequest.getTransactionId() != frameResponse.getTransactionId()) {
            result.setQuality(OperationResult.eQuality.BAD_WRONG_TRANSACTIONID_IN_ANSWER.getValue());
            return result;
        }

        if(frameRequest.getUnitId() != frameResponse.getUnitId()) {
            result.setQuality(OperationResult.eQuality.BAD_WRONG_BUS_IDENTIFIER_IN_ANSWER.getValue());
            return result;
        }

        // function code 9999 marks a user defined function
        int requestFuncCode = (frameRequest.getFunctionCode() == 9999) ? (int) frameRequest.getUserFunctionCode() : frameRequest.getFunctionCode();
        // The response code either equals the request code or is that code plus 0x80, which marks
        // an exception reply. For request code 3, a response of 3 passes, 0x83 (131) takes the
        // exception branch because 131 - 128 = 3, and 4 is rejected as a wrong function code.
        if(frameResponse.getFunctionCode() != requestFuncCode && frameResponse.getFunctionCode() - 0x80 != requestFuncCode) {
            result.setQuality(OperationResult.eQuality.BAD_WRONG_FUNCTIONCODE_IN_ANSWER.getValue());
            return result;
        } else if(frameResponse.getFunctionCode() != requestFuncCode && frameResponse.getFunctionCode() - 0x80 == requestFuncCode) {
            // exception response: the exception code becomes the quality
            result.setQuality(frameResponse.getRawFrame()[8]);
            return result;
        }

        // For coil and discrete-input reads, the byte count the request implies must equal the
        // response quantity exactly. Both too few and too many bytes fail.
        if(frameResponse.getFunctionCode() == 1 || frameResponse.getFunctionCode() == 2) {
            int expectetBytes = core.bitsToBytes(0, frameRequest.getQuantity());
            if(expectetBytes != frameResponse.getQuantity()) {
                result.setQuality(OperationResult.eQuality.BAD_INVALID_DATA_IN_RESPONSE.getValue());
                return result;
            }
        } else if(frameResponse.getFunctionCode() == 3 || frameResponse.getFunctionCode() == 4) {
            // A register takes 4 bytes in 32-bit mode and 2 bytes otherwise. For 5 requested
            // registers the response must carry exactly 20 bytes in 32-bit mode or 10 bytes
            // otherwise.
            int registerSize = frameRequest.getRegisterMode().equals(eRegisterMode._32Bit) ? 4 : 2;
            if((frameRequest.getQuantity() * registerSize) != frameResponse.getQuantity()) {
                result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                return result;
            }
        } else if(frameResponse.getFunctionCode() == 23) {
            // On this path function 23 compares the two quantities directly, with no register-size
            // factor, unlike the serial path.
            if(frameRequest.getQuantity() != frameResponse.getQuantity()) {
                result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                return result;
            }
        }

        // At this point the response function code equals the request code, because mismatches and
        // exception replies have already returned.
        switch (eMBFunction.getEnum(frameResponse.getFunctionCode())) {
            case Auto_Write_Coils:
            case Auto_Write_Register:
                result.setQuality(OperationResult.eQuality.GOOD.getValue()); break;
            case F01_Read_Coils:
            case F02_Read_Discrete_Inputs:
            case F03_Read_Holding_Registers:
            case F04_Read_Input_Register:
                try {
                    result.data = frameResponse.getData();
                    result.setQuality(OperationResult.eQuality.GOOD.getValue());
                } catch (Exception e) {
                    result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
                    return result;
                }
                break;
            case F05_Write_Single_Coil:
                // Compares the first two bytes of the request's raw frame with the first two bytes
                // of the response data. A mismatch is reported as a wrong quantity, and a match
                // falls through to the GOOD set after the switch.
                if((frameRequest.getRawFrame()[0] != frameResponse.getData()[0]) || (frameRequest.getRawFrame()[1] != frameResponse.getData()[1])) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                break;
            case F06_Write_Single_Register:
                if((frameRequest.getRawFrame()[0] != frameResponse.getData()[0]) || (frameRequest.getRawFrame()[1] != frameResponse.getData()[1])) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                break;
            case F07_Read_Exception_status:
            case F11_Get_Com_event_counter:
            case F12_Get_Com_Event_Log:
            case F17_Report_Server_ID:
            case UserFunction:
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F08_Diagnostic:
                // Only a response quantity smaller than the request's fails; equal or larger
                // passes. The F15, F16 and F23 cases below use the same rule.
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F15_Write_Multiple_Coils:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F16_Write_Multiple_Registers:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F22_Mask_Write_Register:
                // A start address that differs from the request's is reported as no data in the
                // answer, not as a wrong quantity.
                if(frameResponse.getStartAddress() != frameRequest.getStartAddress()){
                    result.setQuality(OperationResult.eQuality.BAD_NO_DATA_IN_ANSWER_AVAILABLE.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F43_CANopen_Encapsulated_Transport:
                // Everything after the 7-byte MBAP header, the function code and the MEI type
                // becomes data. A response of 9 bytes leaves data unset and still ends GOOD.
                if(frameResponse.getRawFrame().length > 9) {
                    result.data = new byte[frameResponse.getRawFrame().length - 9];
                    System.arraycopy(frameResponse.getRawFrame(), 9, result.data, 0, result.data.length);
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F23_Read_Write_Multiple_Registers:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            default:
                break;
        }

        // Runs after every case that breaks, including default and the F05/F06 cases that set no
        // quality of their own, so any response that reached the switch and did not return early
        // ends GOOD.
        result.setQuality(OperationResult.eQuality.GOOD.getValue());
        return result;
    }

    /**
     * An instance method because the checks depend on communicationType and checksumEnabled. The
     * checksum is verified before the unit id and the function code.
     */
    private DataResult validateSerial(ModbusFrame frameRequest, ModbusFrame frameResponse){
        DataResult result = new DataResult();

        // The null check comes first so the length checks never dereference a null frame. RTU and
        // RTU over TCP need at least 5 bytes, and ASCII needs at least 4.
        if(frameResponse.getRawFrame() == null
                || ((communicationType == eTypeOfCommunication.RTU) && frameResponse.getRawFrame().length < 5)
                || ((communicationType == eTypeOfCommunication.RTU_over_TCP) && frameResponse.getRawFrame().length < 5)
                || ((communicationType == eTypeOfCommunication.ASCII) && frameResponse.getRawFrame().length < 4)) {
            result.setQuality(OperationResult.eQuality.BAD_NO_DATA_IN_ANSWER_AVAILABLE.getValue());
            return result;
        }

        // The CRC is computed over everything except the last two bytes. Its first byte must match
        // the second-to-last frame byte and its second byte the last frame byte. For a 7-byte
        // frame the CRC covers bytes 0 to 4.
        if(communicationType == eTypeOfCommunication.RTU || communicationType == eTypeOfCommunication.RTU_over_TCP) {
            byte[] messageBytes = new byte[frameResponse.getRawFrame().length - 2];
            System.arraycopy(frameResponse.getRawFrame(), 0, messageBytes, 0, frameResponse.getRawFrame().length - 2);
            byte[] checksum = ModbusFrame.calculateCrc(messageBytes);
            if((frameResponse.getRawFrame()[frameResponse.getRawFrame().length - 1] != checksum[1]
                    || frameResponse.getRawFrame()[frameResponse.getRawFrame().length - 2] != checksum[0])
                    && checksumEnabled) {
                result.setQuality(OperationResult.eQuality.BAD_INVALID_CHECKSUM_IN_ANSWER.getValue());
                return result;
            }
        } else if(communicationType == eTypeOfCommunication.ASCII) {
            // The LRC is computed over everything except the final byte, and that single byte must
            // equal it. For a 6-byte frame the LRC covers bytes 0 to 4.
            byte[] messageBytes = new byte[frameResponse.getRawFrame().length - 1];
            System.arraycopy(frameResponse.getRawFrame(), 0, messageBytes, 0, frameResponse.getRawFrame().length - 1);
            byte checksum = ModbusFrame.calculateLrc(messageBytes);

            if(frameResponse.getRawFrame()[frameResponse.getRawFrame().length - 1] != checksum && checksumEnabled) {
                result.setQuality(OperationResult.eQuality.BAD_INVALID_CHECKSUM_IN_ANSWER.getValue());
                return result;
            }
        }

        // Checked only after the checksum, so a corrupted frame is reported as a checksum error
        // rather than as a wrong bus identifier.
        if(frameRequest.getUnitId() != frameResponse.getUnitId()) {
            result.setQuality(OperationResult.eQuality.BAD_WRONG_BUS_IDENTIFIER_IN_ANSWER.getValue());
            return result;
        }

        // function code 9999 marks a user defined function
        int requestFuncCode = (frameRequest.getFunctionCode() == 9999) ? (int) frameRequest.getUserFunctionCode() : frameRequest.getFunctionCode();

        if(frameResponse.getFunctionCode() != requestFuncCode) {
            if(frameResponse.getFunctionCode() != requestFuncCode && frameResponse.getFunctionCode() - 0x80 != requestFuncCode) {
                result.setQuality(OperationResult.eQuality.BAD_WRONG_FUNCTIONCODE_IN_ANSWER.getValue());
                return result;
            } else if(frameResponse.getFunctionCode() != requestFuncCode && frameResponse.getFunctionCode() - 0x80 == requestFuncCode) {
                // exception response: the exception code becomes the quality
                result.setQuality(frameResponse.getRawFrame()[2]);
                return result;
            }
        }


        if(frameResponse.getFunctionCode() == 1 || frameResponse.getFunctionCode() == 2) {
            int expectetBytes = core.bitsToBytes(0, frameRequest.getQuantity());
            if(expectetBytes != frameResponse.getQuantity()) {
                result.setQuality(OperationResult.eQuality.BAD_INVALID_DATA_IN_RESPONSE.getValue());
                return result;
            }
        } else if(frameResponse.getFunctionCode() == 3 || frameResponse.getFunctionCode() == 4 || frameResponse.getFunctionCode() == 23) {
            // Unlike the TCP path, function 23 is grouped with 3 and 4 here, so its response byte
            // count must equal quantity times register size, for example 4 registers in 16-bit
            // mode needing 8 bytes.
            int registerSize = frameRequest.getRegisterMode().equals(eRegisterMode._32Bit) ? 4 : 2;
            if((frameRequest.getQuantity() * registerSize) != frameResponse.getQuantity()) {
                result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                return result;
            }
        }

        // These cases mirror the TCP switch, and only F43 differs, because its payload boundaries
        // depend on the serial framing.
        switch (eMBFunction.getEnum(frameResponse.getFunctionCode())) {
            case Auto_Write_Coils:
            case Auto_Write_Register:
                result.setQuality(OperationResult.eQuality.GOOD.getValue()); break;
            case F01_Read_Coils:
            case F02_Read_Discrete_Inputs:
            case F03_Read_Holding_Registers:
            case F04_Read_Input_Register:
                try {
                    result.data = frameResponse.getData();
                    result.setQuality(OperationResult.eQuality.GOOD.getValue());
                } catch (Exception e) {
                    result.setQuality(OperationResult.eQuality.BAD_UNKNOWN_ERROR.getValue());
                    return result;
                }
                break;
            case F05_Write_Single_Coil:
                if((frameRequest.getRawFrame()[0] != frameResponse.getData()[0]) || (frameRequest.getRawFrame()[1] != frameResponse.getData()[1])) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                break;
            case F06_Write_Single_Register:
                if((frameRequest.getRawFrame()[0] != frameResponse.getData()[0]) || (frameRequest.getRawFrame()[1] != frameResponse.getData()[1])) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                break;
            case F07_Read_Exception_status:
            case F11_Get_Com_event_counter:
            case F12_Get_Com_Event_Log:
            case F17_Report_Server_ID:
            case UserFunction:
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F08_Diagnostic:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F15_Write_Multiple_Coils:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F16_Write_Multiple_Registers:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F22_Mask_Write_Register:
                if(frameResponse.getStartAddress() != frameRequest.getStartAddress()){
                    result.setQuality(OperationResult.eQuality.BAD_NO_DATA_IN_ANSWER_AVAILABLE.getValue());
                    return result;
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F43_CANopen_Encapsulated_Transport:
                // Data starts at index 3 and ends before the trailing checksum. A frame of 5 bytes
                // or fewer leaves data unset, yet the case still ends GOOD.
                if(frameResponse.getRawFrame().length > 5) {
                    if(!communicationType.equals(eTypeOfCommunication.RTU) && !communicationType.equals(eTypeOfCommunication.RTU_over_TCP)) {
                        // Reached for ASCII here, so one trailing LRC byte is dropped. A 9-byte
                        // frame gives 9 - 3 - 1 = 5 data bytes, indices 3 to 7.
                        result.data = new byte[frameResponse.getRawFrame().length - 3 - 1];
                        System.arraycopy(frameResponse.getRawFrame(), 3, result.data, 0, result.data.length);
                    } else {
                        // For RTU and RTU over TCP two trailing CRC bytes are dropped. A 10-byte
                        // frame gives 10 - 3 - 2 = 5 data bytes, indices 3 to 7.
                        result.data = new byte[frameResponse.getRawFrame().length - 3 - 2];
                        System.arraycopy(frameResponse.getRawFrame(), 3, result.data, 0, result.data.length);
                    }
                }
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            case F23_Read_Write_Multiple_Registers:
                if(frameResponse.getQuantity() < frameRequest.getQuantity()) {
                    result.setQuality(OperationResult.eQuality.BAD_WRONG_QUANTITY_IN_ANSWER.getValue());
                    return result;
                }
                result.data = frameResponse.getData();
                result.setQuality(OperationResult.eQuality.GOOD.getValue());
                break;
            default:
                break;
        }

        // As on the TCP path, every case that breaks out of the switch ends with quality GOOD.
        result.setQuality(OperationResult.eQuality.GOOD.getValue());
        return result;
    }

    /**
     * Returns a new array and leaves the input untouched. For {1, 2, 3} it returns {3, 2, 1}, and
     * an empty array gives an empty array.
     */
    static byte[] reverseBytes(byte[] array){
        byte[] reverseArray = new byte[array.length];
        int reverseIdx = 0;
        for (int i = array.length-1; i >= 0; i--){
            reverseArray[reverseIdx++] = array[i];
        }
        return reverseArray;
    }

    /**
     * Only the total array length is checked, not startIndex. A startIndex within one byte of the
     * end fails with ArrayIndexOutOfBoundsException from the array access itself.
     */
    static UShort readUShort(byte[] bytes, int startIndex) throws Exception {
        if (bytes.length < 2) {
            throw new IllegalArgumentException("The length of the byte array must be at least 8 bytes long.");
        }

        // Reads two bytes little-endian from startIndex. For example, {0x34, 0x12} gives 0x1234.
        short shortInt = (short) (((bytes[startIndex + 1] & 0xFF) << 8) | (bytes[startIndex] & 0xFF));

        return UBuilder.createUshort(shortInt);
    }

    /**
     * Java masks int shift distances to their low five bits, so 56, 48, 40 and 32 act as 24, 16, 8
     * and 0. The four bytes are thus read little-endian: {0x78, 0x56, 0x34, 0x12} gives
     * 0x12345678.
     */
    static int readInt(byte[] bytes, int startIndex) throws Exception {
        if (bytes.length < 4) {
            throw new IllegalArgumentException("The length of the byte array must be at least 4 bytes long.");
        }
        return ((bytes[startIndex + 3] & 0xFF) << 56) |
                ((bytes[startIndex + 2] & 0xFF) << 48) |
                ((bytes[startIndex + 1] & 0xFF) << 40) |
                ((bytes[startIndex] & 0xFF) << 32);
    }

    static UInteger readUInteger(byte[] bytes, int startIndex) throws Exception {
        if (bytes.length < 4) {
            throw new IllegalArgumentException("The length of the byte array must be at least 4 bytes long.");
        }

        // The same int shift masking applies here. Four bytes are read little-endian from
        // startIndex.
        int intValue = ((bytes[startIndex + 3] & 0xFF) << 56) |
                ((bytes[startIndex + 2] & 0xFF) << 48) |
                ((bytes[startIndex + 1] & 0xFF) << 40) |
                ((bytes[startIndex] & 0xFF) << 32);

        return UBuilder.createUint(intValue);

    }

    /**
     * Each byte is cast to long before shifting, so the full 56-bit shift takes effect and all
     * eight bytes are read little-endian. For example, {1, 0, 0, 0, 0, 0, 0, 0} gives 1.
     */
    static long readLong(byte[] bytes, int startIndex) throws Exception {
        if (bytes.length < 8) {
            throw new IllegalArgumentException("The length of the byte array must be at least 8 bytes long.");
        }
        // The masks with 0xFF stop sign extension, so a byte of 0xFF adds 255 rather than -1 to
        // the result.
        return ((long) (bytes[startIndex + 7] & 0xFF) << 56) |
                ((long) (bytes[startIndex + 6] & 0xFF) << 48) |
                ((long) (bytes[startIndex + 5] & 0xFF) << 40) |
                ((long) (bytes[startIndex + 4] & 0xFF) << 32) |
                ((long) (bytes[startIndex + 3] & 0xFF) << 24) |
                ((long) (bytes[startIndex + 2] & 0xFF) << 16) |
                ((long) (bytes[startIndex + 1] & 0xFF) << 8) |
                (bytes[startIndex] & 0xFF);
    }

    /**
     * Writes the low byte first: 0x1234 becomes {0x34, 0x12}, the layout readUShort reads back.
     */
    static byte[] shortToBytes(short value){
        return new byte[] {
                (byte) value,
                (byte) (value >> 8)
        };
    }

    /**
     * Little-endian, lowest byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The unsigned
     * shift on the top byte gives the same byte as a signed one after the cast.
     */
    static byte[] intToBytes(int value){
        return new byte[] {
                (byte) (value),
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >>> 24)
        };
    }

    /**
     * Uses the value's intValue and writes its low 16 bits, low byte first.
     */
    static byte[] uShortToBytes(UShort value){
        return new byte[] {
                (byte) value.intValue(),
                (byte) (value.intValue() >> 8)
        };
    }

    /**
     * Goes through longValue and masks each byte, writing the low 32 bits little-endian, so a
     * value of 0xFFFFFFFF becomes four 0xFF bytes.
     */
    static byte[] uIntegerToBytes(UInteger value) {
        return new byte[] {
                (byte) (value.longValue() & 0xFF),
                (byte) ((value.longValue() >> 8) & 0xFF),
                (byte) ((value.longValue() >> 16) & 0xFF),
                (byte) ((value.longValue() >> 24) & 0xFF)
        };
    }

    /**
     * Eight bytes, least significant first, the same layout readLong reads back:
     * 0x0102030405060708L becomes {8, 7, 6, 5, 4, 3, 2, 1}.
     */
    static byte[] longToBytes(long value) {
        return new byte[] {
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 32) & 0xFF),
                (byte) ((value >> 40) & 0xFF),
                (byte) ((value >> 48) & 0xFF),
                (byte) ((value >> 56) & 0xFF)
        };
    }

    /**
     * Takes the 64 bits from longValue and writes them in the same little-endian order as
     * longToBytes.
     */
    static byte[] uLongToBytes(ULong value) {
        return new byte[] {
                (byte) (value.longValue() & 0xFF),
                (byte) ((value.longValue() >> 8) & 0xFF),
                (byte) ((value.longValue() >> 16) & 0xFF),
                (byte) ((value.longValue() >> 24) & 0xFF),
                (byte) ((value.longValue() >> 32) & 0xFF),
                (byte) ((value.longValue() >> 40) & 0xFF),
                (byte) ((value.longValue() >> 48) & 0xFF),
                (byte) ((value.longValue() >> 56) & 0xFF)
        };
    }

    /**
     * Float.floatToIntBits gives the IEEE 754 bit pattern, and all NaNs collapse to a single
     * pattern. For 1.0f the bits are 0x3F800000, which gives {0x00, 0x00, 0x80, 0x3F}.
     */
    static byte[] floatToBytes(float value) {
        int intBits = Float.floatToIntBits(value);
        return intToBytes(intBits);
    }

    /**
     * Double.doubleToLongBits gives the IEEE 754 bit pattern. For 1.0 the bits are
     * 0x3FF0000000000000, which gives {0, 0, 0, 0, 0, 0, 0xF0, 0x3F}.
     */
    static byte[] doubleToBytes(double value) {
        long longBits = Double.doubleToLongBits(value);
        return longToBytes(longBits);
    }
}
