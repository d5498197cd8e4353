package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eOperationFunction;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eWriteFunction;

import java.net.SocketAddress;

/*****************************************************************************************************************************************************************************************
 * <h2>All in the namespace prepared factories for defining a request to the library.</h2>
 *
 * This Factories provide a safe way to build a desired Request. The RequestBuilder prevents a wrong usage and assure that all values are correct.
 *
 * <b>
 * This factory build only a specific request. It does not call any bus communication.
 * To read/write the data from the device you need to call one of the read/write methods of the ModbusMaster.
 * </b>
 */
public class RequestBuilder {

    /**
     * Each factory checks only the ranges below and builds a request object; no communication with
     * the device happens here.
     */
    public static class ReadRequestBuilder {

        /**
         * Factory for defining a read request.
         * This method can be used to read only a single bool, byte, short, integer or long from the device.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function Modbus read function for addressing e.g. 04 - Read Input Register [0x03]/[0x04].
         * @param Start_Address Desired starting address of the read command [0x0000-0xFFFF]
         * @param Datatype Datatype of the result of the read access.
         *                 This parameter define if the result is a signed or unsigned datatype and if the length is byte, short(word), integer(2word) or long(4word)
         * @return A {@link ReadRequest} for further configuration. (no start of communication!)
         */
        public static ReadRequest create(int SlaveID, eReadFunction Function, int Start_Address, eDataType Datatype) {

            // The slave id must fit in one unsigned byte, 0-255.
            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            // The start address must fit in an unsigned 16-bit field, 0-65535. The datatype is not
            // checked here.
            if (Start_Address < 0 || Start_Address > 65535)
                throw new IllegalArgumentException("The desired address is out of range! There are only values between 0 and 65535 allowed.");


            return new ReadRequest(SlaveID, Function, Start_Address, Datatype);
        }


        /**
         * Factory for defining a read request.
         * This method can be used to read single and multiple bool, byte, short, integer or long from the device.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function Modbus read function for addressing e.g. 04 - Read Input Register [0x03]/[0x04].
         * @param Start_Address Desired starting address of the read command [0x0000-0xFFFF]
         * @param Datatype Datatype of the result of the read access.
         *                 This parameter define if the result is a signed or unsigned datatype and if the length is byte, short(word), integer(2word) or long(4word)
         * @param Quantity Quantity of Inputs/Outputs of the read command.
         * @return A {@link ReadRequest} for further configuration. (no start of communication!)
         */
        public static ReadRequest create(int SlaveID, eReadFunction Function, int Start_Address, eDataType Datatype, int Quantity) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            // Only the slave id and address are checked; the quantity is passed on without a range
            // check.
            if (Start_Address < 0 || Start_Address > 65535)
                throw new IllegalArgumentException("The desired address is out of range! There are only values between 0 and 65535 allowed.");


            return new ReadRequest(SlaveID, Function, Start_Address, Datatype, Quantity);
        }


        /**
         * Factory for defining a read request.
         * This method can be used to read a number of consecutive bits from the device of the defined bit-position.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function Modbus read function for addressing e.g. 04 - Read Input Register [0x03]/[0x04].
         * @param Start_Address Desired starting address of the read command [0x0000-0xFFFF]
         * @param Datatype Datatype of the result of the read access.
         *                 This parameter define if the result is a signed or unsigned datatype and if the length is byte, short(word), integer(2word) or long(4word)
         * @param Quantity Quantity of Inputs/Outputs of the read command.
         * @param StartBit Describes the start bitposition in the register/coil where the read request should start.
         *                 Please note that it is only possible to read the desired bit to a maximum of .31
         *                 (the last bit of the first shift registers)
         * @return A {@link ReadRequest} for further configuration. (no start of communication!)
         */
        public static ReadRequest create(int SlaveID, eReadFunction Function, int Start_Address, eDataType Datatype, int Quantity, byte StartBit) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (Start_Address < 0 || Start_Address > 65535)
                throw new IllegalArgumentException("The desired address is out of range! There are only values between 0 and 65535 allowed.");

            // The start bit is limited to 0-31, the bit positions of a 32-bit value.
            if (StartBit < 0 || StartBit > 31)
                throw new IllegalArgumentException("The desired startbit is out of range! There are only values between 0 and 31 allowed.");

            // Unlike the other read overloads, this one passes the function converted with
            // asMBFunction.
            return new ReadRequest(SlaveID, Function.asMBFunction(), Start_Address, Datatype, Quantity, StartBit);
        }

    }

    /**
     * Builds write requests from a write function, slave id and start address only; the values are
     * set on the returned request.
     */
    public static class WriteRequestBuilder {

        /**
         * Factory for defining a write request.
         * This method can be used to write the results to the device.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function Modbus write function.
         * @param Start_Address Desired starting address of the write command [0x0000-0xFFFF]
         * @return A {@link WriteRequest} for further configuration. (no start of communication!)
         */
        public static WriteRequest create(int SlaveID, eWriteFunction Function, int Start_Address) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (Start_Address < 0 || Start_Address > 65535)
                throw new IllegalArgumentException("The desired address is out of range! There are only values between 0 and 65535 allowed.");


            return new WriteRequest(SlaveID, Function, Start_Address);
        }
    }

    /**
     * The function is always F23, so the caller supplies only addresses, datatype and quantity.
     */
    public static class ReadWriteRequestBuilder {

        /**
         * Factory for defining a single read/write request.
         * This method can be used to read and write multiple inputs/outputs simultaneously to the device.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Read_Start_Address Desired starting address of the read command [0x0000-0xFFFF]
         * @param Datatype Datatype for the requested values.
         * @param Quantity Quantity of requested values of the read command
         * @param Write_Start_Adress Desired starting address of the write command [0x0000-0xFFFF]
         * @return A {@link ReadWriteRegisterRequest} for further configuration. (no start of communication!)
         */
        public static ReadWriteRegisterRequest create(int SlaveID, int Read_Start_Address, eDataType Datatype, int Quantity, int Write_Start_Adress) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (Read_Start_Address < 0 || Read_Start_Address > 65535)
                throw new IllegalArgumentException("The desired Read_Address is out of range! There are only values between 0 and 65535 allowed.");

            // The read and write addresses are checked independently; both must be 0-65535.
            if (Write_Start_Adress < 0 || Write_Start_Adress > 65535)
                throw new IllegalArgumentException("The desired Write_Address is out of range! There are only values between 0 and 65535 allowed.");


            return new ReadWriteRegisterRequest(SlaveID, eMBFunction.F23_Read_Write_Multiple_Registers, Read_Start_Address, Datatype, Quantity, Write_Start_Adress);
        }

    }

    /**
     * The function is always F22, and both masks must fit in 16 bits.
     */
    public static class MaskWriteRequestBuilder {

        /**
         * Factory for defining a mask write request.
         * This method can be used to write a single register with additional register AND and OR function.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Start_Address Desired starting address of the write command [0x0000-0xFFFF]
         * @param AND_Mask  AND operation [0x0000-0xFFFF]
         * @param OR_Mask OR operation [0x0000-0xFFFF]
         * @return A {@link MaskWriteRegisterRequest} for further configuration. (no start of communication!)
         */
        public static MaskWriteRegisterRequest create(int SlaveID, int Start_Address, int AND_Mask, int OR_Mask) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (Start_Address < 0 || Start_Address > 65535)
                throw new IllegalArgumentException("The desired Write_Address is out of range! There are only values between 0 and 65535 allowed.");

            // Masks outside 0-65535 are rejected rather than truncated.
            if (AND_Mask < 0 || AND_Mask > 65535)
                throw new IllegalArgumentException("The desired AND_Mask is out of range! There are only values between 0 and 65535 allowed.");

            if (OR_Mask < 0 || OR_Mask > 65535)
                throw new IllegalArgumentException("The desired OR_Mask is out of range! There are only values between 0 and 65535 allowed.");


            return new MaskWriteRegisterRequest(SlaveID, eMBFunction.F22_Mask_Write_Register, Start_Address, AND_Mask, OR_Mask);
        }

    }

    /**
     * Builds requests defined only by a function, or by a user function code with raw data.
     */
    public static class OperationRequestBuilder {

        /**
         * Factory for defining a request only on basis of a {@link eOperationFunction}
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function {@link eOperationFunction}
         * @return A {@link OperationRequest} for further configuration. (no start of communication!)
         */
        public static OperationRequest create(int SlaveID, eOperationFunction Function) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");


            return new OperationRequest(SlaveID, Function);
        }

        /**
         * Factory for defining an user request only on basis of an user function code and data packet
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Function_Code User function code. Only values 65-127 are allowed!
         * @param Data User data.
         * @return A {@link OperationRequest} for further configuration. (no start of communication!)
         */
        public static OperationRequest createUserRequest(int SlaveID, int Function_Code, byte[] Data) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            // Only user function codes 65-127 are accepted; the data array is passed on without a
            // null check.
            if (Function_Code < 65 || Function_Code > 127)
                throw new IllegalArgumentException("The desired function code is out of range! There are only values 65-127 allowed.");


            return new OperationRequest(SlaveID, Function_Code, Data);
        }

    }

    /**
     * The sub function must fit in 16 bits, 0-65535.
     */
    public static class DiagnosticRequestBuilder {

        /**
         * Factory for defining a diagnostic request on basis of a sub function and request data
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param SubFunction Diagnostic sub function code [0x0000-0xFFFF]
         * @param Data Diagnostic request data
         * @return A {@link DiagnosticRequest}
         */
        public static DiagnosticRequest create(int SlaveID, int SubFunction, byte[] Data) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (SubFunction < 0 || SubFunction > 65535)
                throw new IllegalArgumentException("The desired SubFunction is out of range! There are only values between 0 and 65535 allowed.");


            return new DiagnosticRequest(SlaveID, SubFunction, Data);
        }

        /**
         * Factory for defining a diagnostic request on basis of a sub function
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param SubFunction Diagnostic sub function code [0x0000-0xFFFF]
         * @return A {@link DiagnosticRequest}
         */
        public static DiagnosticRequest create(int SlaveID, int SubFunction) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (SubFunction < 0 || SubFunction > 65535)
                throw new IllegalArgumentException("The desired SubFunction is out of range! There are only values between 0 and 65535 allowed.");


            return new DiagnosticRequest(SlaveID, SubFunction);
        }

    }

    public static class CANopenTransportRequestBuilder {

        /**
         * Factory for defining an CANopen transport request.
         * This method defines a raw read write data packet send request for CANopen over serial Interface (Modbus Data)
         *
         * @param SlaveID Slave number/ID of the desired slave device.
         * @param RequestData A prebuild valid byte array for the CANopen request.
         *                     HINT: apart from null or empty there’s no check for length oder content. We simply wrap the pretty formatted byte array data into a CANopen request.
         * @return A complete defined {@link CANopenTransportRequest}
         */
        public static CANopenTransportRequest create(int SlaveID, byte[] RequestData) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            // A null or empty array is rejected; any other length or content is passed on as it
            // is.
            if (RequestData == null || RequestData.length == 0)
                throw new IllegalArgumentException("CANopenRequestData is null or empty");


            return new CANopenTransportRequest(SlaveID, RequestData);
        }

        /**
         * Factory for defining an CANopen transport SDO read request.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Control Sdo control byte for the desired SDO transport
         * @param Index Index for the desired SDO
         * @param SubIndex SubIndex for the desired SDO
         * @param ByteCount number of Bytes for receive
         * @param UserData An additional user byte (1 Byte)
         * @param Reserved An additional reserved byte (1 Byte)
         * @return A complete defined {@link CANopenTransportRequest}
         */
        public static CANopenTransportRequest create(int SlaveID, CANopenProtocolControl Control, short Index, int SubIndex, short ByteCount, int UserData, int Reserved) {

            // This overload and the next take the same leading parameters; the last argument, an
            // int or a byte array, decides which one is called.
            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            // Only the control object is checked for null; index, sub index and byte count are
            // passed on unchecked.
            if (Control == null)
                throw new IllegalArgumentException("CANopenRequestData is null or empty");

            return new CANopenTransportRequest(SlaveID, Control, Index, SubIndex, ByteCount, UserData, Reserved);
        }

        /**
         * Factory for defining an CANopen transport SDO write request.
         *
         * @param SlaveID Slave number/ID of the desired slave device. For Modbus TCP: the Unit ID of the device (most of the time 0x01).
         * @param Control Sdo control byte for the desired SDO transport
         * @param Index Index for the desired SDO
         * @param SubIndex SubIndex for the desired SDO
         * @param Reserved Additional short value of the SDO request
         * @param Data Additional integer value of the SDO request
         * @param ret User data packet to write
         * @return A complete defined {@link CANopenTransportRequest}
         */
        public static CANopenTransportRequest create(int SlaveID, CANopenProtocolControl Control, short Index, int SubIndex, short Reserved, int Data, byte[] ret) {

            if (SlaveID < 0 || SlaveID > 255)
                throw new IllegalArgumentException("The desired slave id is out of range! There are only values \u200b\u200b0-255 allowed.");

            if (Control == null)
                throw new IllegalArgumentException("CANopenRequestData is null or empty");

            return new CANopenTransportRequest(SlaveID, Control, Index, SubIndex, Reserved, Data, ret);
        }

    }


    /**
     * Package-internal factory that turns received frames into request objects. An instance only
     * holds the socket address passed to it.
     */
    static class ModbusRequestFactory {

        ModbusRequestFactory(SocketAddress Address) {
            this.address = Address;
        }

        private SocketAddress address = null;

        SocketAddress getAddress() {
            return address;
        }


        /**
         * Maps a received frame to the matching request type by its function code, taking unit id,
         * addresses, quantity and data from the frame. Unknown codes still produce a request, but
         * never a null one.
         */
        static ModbusRequest buildRequest(ModbusFrame frame, eRegisterMode mode) {
            ModbusRequest r = null;

            // Every exception inside this block is turned into a null return, including the
            // IllegalArgumentExceptions thrown by the cases below and failures from null data or a
            // null mode. Callers must test for null rather than catch.
            try {

                switch (frame.getFunctionCode()) {

                    // Coil and discrete-input reads are always typed BOOLEAN, and register reads
                    // always USHORT.
                    case 0x01:
                        /*F01_Read_Coils*/
                        r = new ReadRequest(frame.getUnitId(), eReadFunction.F01_Read_Coils, frame.getStartAddress(), eDataType.BOOLEAN, frame.getQuantity());
                        break;

                    case 0x02:
                        /*F02_Read_Discrete_Inputs*/
                        r = new ReadRequest(frame.getUnitId(), eReadFunction.F02_Read_Discrete_Inputs, frame.getStartAddress(), eDataType.BOOLEAN, frame.getQuantity());
                        break;

                    case 0x03:
                        /*F03_Read_Holding_Registers*/
                        r = new ReadRequest(frame.getUnitId(), eReadFunction.F03_Read_Holding_Registers, frame.getStartAddress(), eDataType.USHORT, frame.getQuantity());
                        break;


                    case 0x04:
                        /*F04_Read_Input_Register*/
                        r = new ReadRequest(frame.getUnitId(), eReadFunction.F04_Read_Input_Register, frame.getStartAddress(), eDataType.USHORT, frame.getQuantity());
                        break;


                    case 0x05:
                        /*F05_Write_Single_Coil*/
                        r = new WriteRequest(frame.getUnitId(), eWriteFunction.F05_Write_Single_Coil, frame.getRegisterAddress());

                        // At least two data bytes are read below; shorter or missing data throws,
                        // and the catch turns that into a null request.
                        if (frame.getData() == null || frame.getData().length < 2)
                            throw new IllegalArgumentException("The received coil data is incomplete.");

                        ((WriteRequest) r).setCoilValues(new boolean[]{(core.toUnsignedByte(frame.getData()[0])) == 0xFF, (core.toUnsignedByte(frame.getData()[1])) == 0xFF});
                        ((WriteRequest) r).setQuantity(frame.getQuantity());
                        break;


                    case 0x06:
                        /*F06_Write_Single_Register*/
                        r = new WriteRequest(frame.getUnitId(), eWriteFunction.F06_Write_Single_Register, frame.getRegisterAddress());

                        //Check the register mode (if 16 Bit-register operations or 32 Bit-register operations should be used)
                        if (mode.equals(eRegisterMode._32Bit)) {
                            ((WriteRequest) r).setTarget_Datatype(eDataType.UINTEGER);
                            ((WriteRequest) r).setQuantity(frame.getData().length / 4);
                        } else {
                            ((WriteRequest) r).setTarget_Datatype(eDataType.USHORT);
                            ((WriteRequest) r).setQuantity(frame.getData().length / 2);
                        }

                        ((WriteRequest) r).setData(frame.getData());

                        break;

                    // The sub function and data are taken over from the frame unchanged.
                    case 0x08:
                        /*F08_Diagnostic*/
                        r = new DiagnosticRequest(frame.getUnitId(), frame.getSubFunction());
                        ((DiagnosticRequest) r).setData(frame.getData());
                        break;


                    case 0x0F:
                        /*F15_Write_Multiple_Coils*/
                        r = new WriteRequest(frame.getUnitId(), eWriteFunction.F15_Write_Multiple_Coils, frame.getRegisterAddress());

                        //Decode Request
                        int length = frame.getData().length;

                        // The quantity must fit in the received bytes at eight coils per byte, so
                        // 2 data bytes allow at most 16 coils. Rejecting negatives here also keeps
                        // the array allocation below from failing on a negative size.
                        if (frame.getQuantity() < 0 || frame.getQuantity() > length * 8)
                            throw new IllegalArgumentException("The coil quantity does not match the received data.");

                        boolean[] coil_values = new boolean[frame.getQuantity()];
                        int z = 0; //Globale Coil Überlaufposition

                        // Coils are unpacked byte by byte, bits 0 to 7 in turn, so coil z comes
                        // from byte z / 8, bit z % 8. For example, coil 10 is byte 1, bit 2.
                        outerloop:
                        for (int from_byte = 0; from_byte < length; from_byte++) {
                            for (byte from_bit = 0; from_bit <= 7; from_bit++) {

                                //Check if current overflow position mach the count of requested coil
                                if (z >= coil_values.length) {
                                    break outerloop;
                                }

                                //Test current bit on position
                                coil_values[z] = core.testBit(core.toUnsignedByte(frame.getData()[from_byte]), from_bit);
                                z++;

                            }//from bit
                        }//from byte

                        ((WriteRequest) r).setCoilValues(coil_values);
                        ((WriteRequest) r).setQuantity(frame.getQuantity());
                        break;


                    case 0x10:
                        /*F16_Write_Multiple_Registers*/
                        r = new WriteRequest(frame.getUnitId(), eWriteFunction.F16_Write_Multiple_Registers, frame.getRegisterAddress());

                        //Check the register mode (if 16 Bit register operations or 32 Bit register operations should be used)
                        if (mode.equals(eRegisterMode._32Bit)) {
                            ((WriteRequest) r).setTarget_Datatype(eDataType.UINTEGER);
                            ((WriteRequest) r).setQuantity(frame.getData().length / 4);
                        } else {
                            ((WriteRequest) r).setTarget_Datatype(eDataType.USHORT);
                            ((WriteRequest) r).setQuantity(frame.getData().length / 2);
                        }

                        ((WriteRequest) r).setData(frame.getData());
                        break;


                    case 0x17:
                        /*F23_Read_Write_Multiple_Registers*/
                        r = new ReadWriteRegisterRequest(frame.getUnitId(), eMBFunction.F23_Read_Write_Multiple_Registers, frame.getStartAddress(), eDataType.SHORT, frame.getQuantity(), frame.getRegisterAddress());

                        //Check the register mode (if 16 Bit register operations or 32 Bit register operations should be used)
                        if (mode.equals(eRegisterMode._32Bit)) {
                            ((ReadWriteRegisterRequest) r).setTarget_Datatype(eDataType.UINTEGER);
                            ((ReadWriteRegisterRequest) r).setQuantity(frame.getQuantity());
                        } else {
                            ((ReadWriteRegisterRequest) r).setTarget_Datatype(eDataType.USHORT);
                            ((ReadWriteRegisterRequest) r).setQuantity(frame.getQuantity());
                        }

                        ((ReadWriteRegisterRequest) r).setData(frame.getData());
                        break;

                    // Any other function code becomes an ErrorRequest with the illegal-function
                    // quality instead of null, so the caller can still answer the request.
                    default:
                        //<b>Illegal Function</b>
                        r = new ErrorRequest(frame.getFunctionCode(), OperationResult.eQuality.BAD_MB_ERROR_01_ILLEGAL_FUNCTION);
                        r.setSlaveID(frame.getUnitId());
                }
                // Runs after every branch, including the default, so each built request carries
                // the frame's transaction id.
                r.setTransactionId(frame.getTransactionId());
            } catch (Exception ex) {
                // an unparsable frame yields null
                r = null;
            }
            return r;
        }

        /**
         * Wraps the raw bytes in an ErrorRequest whatever they contain.
         */
        static ModbusRequest buildRequestFromBytes(byte[] bytes){
            ErrorRequest r = new ErrorRequest();
            r.setData(bytes);
            return r;
        }

    }


}
