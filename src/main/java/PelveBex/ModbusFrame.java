/*
 * Encodes and decodes Modbus application frames in two layouts: TCP and UDP frames open with a
 * header holding the transaction id, a length byte and the unit id, while RTU, RTU-over-TCP and
 * ASCII frames start with the unit id and end with a CRC or LRC trailer. One mutable instance
 * holds the fields of a single frame. To send a request, set unit, function, addresses, quantity
 * and data, call buildRequest, then read getData. To answer one, call parseRequest on incoming
 * bytes, then buildResponse with a ModbusResult. The data array is both the payload going in and
 * the finished frame coming out, and the register mode fixed at construction sets the register
 * width to 2 or 4 bytes.
 */
package PelveBex;

import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;

/**
 * The modbus frame - builds and parses requests and responses
 */
final class ModbusFrame {
	/**
	 * Transaction id of the current frame. buildRequest stores the caller's value and advances it
	 * by one before writing it. Both parse methods overwrite it from the received bytes, and on
	 * serial framings the unit id byte is stored in its place.
	 */
	private int transactionId;

	/**
	 * The register mode sets registerSize here: _32Bit gives 4 bytes per register and any other
	 * mode gives 2. The constructor body runs after the field initializers below, so these values
	 * replace their defaults.
	 */
	ModbusFrame(eTypeOfCommunication connectionType, eRegisterMode registerMode) {
		this.communicationType = connectionType;
		this.registerMode = registerMode;
		registerSize = this.registerMode.equals(eRegisterMode._32Bit) ? 4 : 2;
	}

	final eRegisterMode getRegisterMode() {
		return registerMode;
	}

	/**
	 * This is only the default; the constructor replaces it. _32Bit makes single-register writes
	 * and their echoes carry four value bytes instead of two.
	 */
	private eRegisterMode registerMode = eRegisterMode._16Bit;
	/**
	 * Bytes per register, either 2 or 4. It turns data lengths into register counts for F16 and
	 * F23, and it sizes the payload arrays for single-register echoes.
	 */
	private int registerSize = 2;

	/**
	 * Holds the payload before buildRequest and the finished frame after it. After parseResponse
	 * or parseRequest it holds the payload taken from the received frame, and after buildResponse
	 * it holds the encoded reply.
	 */
	final byte[] getData() {
		return data;
	}

	/**
	 * Call this with the payload before buildRequest for write, diagnostic, user and CANopen
	 * functions, because their length calculations read data.length.
	 */
	final void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Starts as an empty array rather than null, so reading its length before any setData gives
	 * zero.
	 */
	private byte[] data = {};

	/**
	 * Returns the payload array held just before the last buildRequest, or the byte array passed
	 * to the last parse that got past its minimum-length check.
	 */
	final byte[] getRawFrame() {
		return rawFrame;
	}

	/**
	 * Null until a build or parse assigns it. The array is kept by reference and is not copied.
	 */
	private byte[] rawFrame;

	final int getQuantity() {
		return quantity;
	}

	final void setQuantity(int value) {
		quantity = value;
	}

	/**
	 * Count of items to read or write, and its unit depends on the path. It means coils or
	 * registers in requests. After parsing F01 to F04 responses it holds a byte count. F16 builds
	 * overwrite it with the register count derived from the data length.
	 */
	private int quantity = 0;

	final int getTransactionId() {
		return transactionId;
	}

	/**
	 * Identifies a remote server on a serial line or other buses. On TCP
	 * must be maintained for compatability reason
	 * 
	 * @return The slave id
	 */
	final int getUnitId() {
		return unitId;
	}

	/**
	 * Identifies a remote server on a serial line or other buses. On TCP
	 * must be maintained for compatability reason
	 * 
	 * @param unitId The slave id
	 */
	final void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	final int getStartAddress() {
		return startAddress;
	}

	final void setStartAddress(int value) {
		startAddress = value;
	}

	final int getRegisterAddress() {
		return registerAddress;
	}

	final void setRegisterAddress(int registerAddress) {
		this.registerAddress = registerAddress;
	}

	final int getFunctionCode() {
		return functionCode;
	}

	final void setFunctionCode(int value) {
		functionCode = value;
	}

	final int getSubFunction() {
		return subFunction;
	}

	final void setSubFunction(int value) {
		subFunction = value;
	}

	/**
	 * Narrows the int field back to the byte that setUserFunctionCode stored, so the value
	 * round-trips unchanged.
	 */
	final byte getUserFunctionCode() {
		return (byte) userFunctionCode;
	}

	final void setUserFunctionCode(byte value) {
		userFunctionCode = value;
	}

	/**
	 * Selects the framing branch in every build and parse method. A value none of the branches
	 * handles makes the parse methods return false and leaves data unchanged in the build methods.
	 */
	private eTypeOfCommunication communicationType;
	private int startAddress;
	private int unitId;
	/**
	 * Address of register to write (F05, F06, F15, F16, F22, F23)
	 */
	private int registerAddress;

	/**
	 * Raw function code as an int, mapped through eMBFunction.getEnum. When it equals the
	 * UserFunction value, the builds write userFunctionCode in its place.
	 */
	private int functionCode;
	/**
	 * Holds the diagnostic (F08) sub-function as two bytes, or the single CANopen (F43)
	 * sub-function byte. buildResponse echoes this field rather than anything from the result, so
	 * it must already hold the parsed request's value.
	 */
	private int subFunction;
	private int userFunctionCode;
	/**
	 * Byte count of the last parsed request. Only parseRequest writes it, and it also sets how
	 * many bytes are copied into data.
	 */
	private int byteCount;

	/**
	 * Reads the same field as getTransactionId. After buildRequest it is the id written into the
	 * frame, which is one past the value passed in.
	 */
	final int getCurrentTransactionId() {
		return transactionId;
	}

	/**
	 * Create modbus request frame
	 * 
	 * @param modbusTransactionId The current transaction id
	 */
	final void buildRequest(int modbusTransactionId) {
		// The stored id is advanced below before it is written, so a caller passing n gets n + 1
		// in the frame, and 0xFFFF wraps to 1 rather than 0.
		transactionId = modbusTransactionId;
		/*
		 * Main frame setup by communication type
		 */
		switch (communicationType) {
		case TCP:
		case UDP:
			// rawFrame keeps the payload set through setData, because data itself is replaced by
			// the full frame at the end of this branch.
			rawFrame = data;
			// len stays -1 in three cases: getEnum cannot map the code, the code is not listed
			// below, or F43 has a sub-function other than 0x0D. The array allocation then throws
			// NegativeArraySizeException.
			int len = -1;
			/*
			 * Sub-frame setup by modbus function code
			 * Calculate set frame length
			 */
			final eMBFunction mbFunc;
			if ((mbFunc = eMBFunction.getEnum(functionCode)) != null) {
				switch (mbFunc) {
				case F01_Read_Coils:
				case F02_Read_Discrete_Inputs:
				case F03_Read_Holding_Registers:
				case F04_Read_Input_Register:
					// A fixed 12 bytes: 6 header bytes, unit id, function code, then start address
					// and quantity of two bytes each.
					len = 12;
					break;

				case F11_Get_Com_event_counter:
				case F12_Get_Com_Event_Log:
				case F17_Report_Server_ID:
				case F07_Read_Exception_status:
					// Only the 6 header bytes, unit id and function code; nothing follows the
					// function code.
					len = 8;
					break;

				case F05_Write_Single_Coil:
				case F06_Write_Single_Register:
					// The 6 header bytes, plus unit id, function code and two address bytes (4),
					// plus the value bytes from data. A 16-bit write with two data bytes gives 12,
					// and a 32-bit F06 with four data bytes gives 14.
					len = 6 + data.length + 4;
					break;

				case F15_Write_Multiple_Coils:
				case F16_Write_Multiple_Registers:
					// The 7 covers unit id, function code, address, quantity and the byte-count
					// byte. For example, F16 with four data bytes gives 6 + 4 + 7 = 17.
					len = 6 + data.length + 7;
					break;
				case F23_Read_Write_Multiple_Registers:
					// Four bytes more than F16, because the read address and read quantity come
					// before the write address, write quantity and byte count. Six data bytes give
					// 6 + 6 + 11 = 23.
					len = 6 + data.length + 7 + 4;
					break;
				case F22_Mask_Write_Register:
					// 6 header bytes, unit id, function code, two address bytes and four data
					// bytes.
					len = 14;
					break;
				case F43_CANopen_Encapsulated_Transport:
					if (subFunction == 0x0D) {
						// Header, unit id, function code and the sub-function byte make 9, and the
						// payload follows. Only sub-function 0x0D gets a length.
						len = 9 + data.length;
					}
					break;
				case UserFunction:
					// Header, unit id and the user function code byte, followed by the raw
					// payload.
					len = 6 + (data == null ? 0 : data.length) + 2;
					break;
				case F08_Diagnostic:
					// Header, unit id, function code and the two sub-function bytes make 10, and
					// the payload follows.
					len = 10 + data.length;
					break;
				default:
					break;
				}
			}
			/*
			 * Create byte array by build length
			 */
			final byte[] retValue = new byte[len];
			// The wrap check keeps the id inside the 16-bit field: passing 0xFFFF yields 0x10000,
			// which is reset to 1.
			transactionId++;
			if (transactionId > 0xFFFF) {
				transactionId = 1;
			}
			// Big-endian split, so 0x1234 gives 0x12 then 0x34. Bytes 2 to 4 are never written and
			// stay zero from allocation.
			retValue[0] = (byte) (transactionId / 0x100);
			retValue[1] = (byte) (transactionId % 0x100);
			/*
			 * Length to end of frame except crc(tcp or udp)
			 */
			retValue[5] = (byte) (len - 6);
			retValue[6] = (byte) unitId;
			/*
			 * Now setup modbus function code and his data
			 */
			if (functionCode == eMBFunction.UserFunction.getValue()) {
				retValue[7] = (byte) userFunctionCode;
			} else {
				retValue[7] = (byte) functionCode;
			}
			/*
			 * Setup data if any - Data are already prepared in memory and only need to be
			 * copied
			 */
			if (mbFunc != null) {
				switch (mbFunc) {
				// For example, startAddress 100 and quantity 10 give bytes 00 64 00 0A at offsets
				// 8 to 11.
				case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
					retValue[8] = (byte) (startAddress / 0x100);
					retValue[9] = (byte) (startAddress % 0x100);
					retValue[10] = (byte) (quantity / 0x100);
					retValue[11] = (byte) (quantity % 0x100);
					break;
				case F05_Write_Single_Coil:
					retValue[8] = (byte) (registerAddress / 0x100);
					retValue[9] = (byte) (registerAddress % 0x100);
					// The coil value is the first two data bytes exactly as given, with no
					// encoding here, so data must hold at least two bytes.
					retValue[10] = data[0];
					retValue[11] = data[1];
					break;
				case F06_Write_Single_Register:
					retValue[8] = (byte) (registerAddress / 0x100);
					retValue[9] = (byte) (registerAddress % 0x100);
					retValue[10] = data[0];
					retValue[11] = data[1];
					// A 32-bit register adds data[2] and data[3] at offsets 12 and 13, matching
					// the 14-byte length computed above. data then needs four bytes.
					if (registerMode == eRegisterMode._32Bit) {
						retValue[12] = data[2];
						retValue[13] = data[3];
					}
					break;
				case F08_Diagnostic:
					retValue[8] = (byte) (subFunction / 0x100);
					retValue[9] = (byte) (subFunction % 0x100);
					System.arraycopy(data, 0, retValue, 10, data.length);
					break;
				// Nothing follows the function code for these, which matches their 8-byte length.
				case F11_Get_Com_event_counter, F17_Report_Server_ID:
					break;
				case F12_Get_Com_Event_Log:
					break;
				case F15_Write_Multiple_Coils:
					retValue[8] = (byte) (registerAddress / 0x100);
					retValue[9] = (byte) (registerAddress % 0x100);
					retValue[10] = (byte) (quantity / 0x100);
					retValue[11] = (byte) (quantity % 0x100);
					// The byte count rounds quantity up to whole bytes: 10 coils give 10/8 = 1,
					// plus 1 for the remainder, = 2, while 16 coils give exactly 2.
					retValue[12] = (byte) (quantity / 0x08 + (quantity % 0x08 == 0 ? 0 : 1));
					// Copy data
					System.arraycopy(data, 0, retValue, 13, data.length);
					break;
				case F16_Write_Multiple_Registers:
					retValue[8] = (byte) (registerAddress / 0x100);
					retValue[9] = (byte) (registerAddress % 0x100);
					// The register count comes from the data length, not from quantity. With
					// 2-byte registers, six data bytes give 3 registers and byte count 6. Integer
					// division drops any trailing partial register from the copy.
					int i = data == null ? 0 : (data.length / registerSize);
					retValue[10] = (byte) (i / 0x100);
					retValue[11] = (byte) (i % 0x100);
					retValue[12] = (byte) (i * registerSize);
					// Copy data
					System.arraycopy(data, 0, retValue, 13, i * registerSize);
					// quantity is overwritten with the derived register count, so afterwards it
					// reflects what was sent.
					quantity = i;
					break;
				case F23_Read_Write_Multiple_Registers:
					// The read half comes first (start address, quantity). The write half follows,
					// built from registerAddress and the data length, each as two big-endian
					// bytes.
					retValue[8] = (byte) (startAddress / 0x100);
					retValue[9] = (byte) (startAddress % 0x100);
					retValue[10] = (byte) (quantity / 0x100);
					retValue[11] = (byte) (quantity % 0x100);
					retValue[12] = (byte) (registerAddress / 0x100);
					retValue[13] = (byte) (registerAddress % 0x100);
					// i was declared in the F16 case; its scope is the whole switch block, so only
					// an assignment is needed here.
					i = data == null ? 0 : (data.length / registerSize);
					retValue[14] = (byte) (i / 0x100);
					retValue[15] = (byte) (i % 0x100);
					retValue[16] = (byte) (i * registerSize);
					// Copy data
					System.arraycopy(data, 0, retValue, 17, i * registerSize);
					break;
				case F22_Mask_Write_Register:
					retValue[8] = (byte) (registerAddress / 0x100);
					retValue[9] = (byte) (registerAddress % 0x100);
					// The four data bytes are copied as given after the address, so data must hold
					// at least four.
					retValue[10] = data[0];
					retValue[11] = data[1];
					retValue[12] = data[2];
					retValue[13] = data[3];
					break;
				case UserFunction:
					// Copy data
					System.arraycopy(data, 0, retValue, 8, data.length);
					break;
				case F43_CANopen_Encapsulated_Transport:
					// Only the low byte of subFunction is sent. The payload is appended only when
					// that byte is 0x0D, which matches the length rule above.
					retValue[8] = (byte) (subFunction % 0x100);
					if (retValue[8] == 0x0d) {
						// Copy data
						System.arraycopy(data, 0, retValue, 9, data.length);
					}
					break;
				default:
					break;
				}
			}
			// The finished frame replaces the payload, so getData now returns bytes ready to send.
			data = retValue;
			break;
		case RTU:
		case RTU_over_TCP:
		case ASCII:
			// The serial framings follow the TCP layout without its 6 leading bytes. Every offset
			// and length in this branch is the TCP value minus 6, and there is no transaction id.
			rawFrame = data;
			// This reuses the len declared in the TCP case, with the same -1 outcome for unmapped
			// or unlisted codes.
			len = -1;
			final eMBFunction mbFunctionCode;
			if ((mbFunctionCode = eMBFunction.getEnum(functionCode)) != null) {
				switch (mbFunctionCode) {
				case F01_Read_Coils:
				case F02_Read_Discrete_Inputs:
				case F03_Read_Holding_Registers:
				case F04_Read_Input_Register:
					// Unit id, function code, address and quantity make 6 bytes before the
					// checksum.
					len = 6;
					break;

				case F11_Get_Com_event_counter:
				case F12_Get_Com_Event_Log:
				case F17_Report_Server_ID:
				case F07_Read_Exception_status:
					len = 2;
					break;
				case F06_Write_Single_Register:
				case F05_Write_Single_Coil:
					len = data.length + 4;
					break;
				case F15_Write_Multiple_Coils:
				case F16_Write_Multiple_Registers:
					len = data.length + 7;
					break;
				case F23_Read_Write_Multiple_Registers:
					len = data.length + 7 + 4;
					break;
				case F22_Mask_Write_Register:
					len = 8;
					break;
				case UserFunction:
					len = (data == null ? 0 : data.length) + 2;
					break;
				case F43_CANopen_Encapsulated_Transport:
					if (subFunction == 0x0D) {
						// Unit id, function code and sub-function byte make 3, then the payload.
						len = 3 + data.length;
					}
					break;
				case F08_Diagnostic:
					len = data.length + 4;
					break;
				default:
					break;
				}
			}
			// frame holds everything except the checksum, which is computed over it and appended
			// below.
			final byte[] frame = new byte[len];
			frame[0] = (byte) unitId;
			if (functionCode == eMBFunction.UserFunction.getValue()) {
				frame[1] = (byte) userFunctionCode;
			} else {
				frame[1] = (byte) functionCode;
			}
			if (mbFunctionCode != null) {
				switch (mbFunctionCode) {
				case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
					frame[2] = (byte) (startAddress / 0x100);
					frame[3] = (byte) (startAddress % 0x100);
					frame[4] = (byte) (quantity / 0x100);
					frame[5] = (byte) (quantity % 0x100);
					break;
				case F05_Write_Single_Coil:
					frame[2] = (byte) (registerAddress / 0x100);
					frame[3] = (byte) (registerAddress % 0x100);
					frame[4] = data[0];
					frame[5] = data[1];
					break;
				case F06_Write_Single_Register:
					frame[2] = (byte) (registerAddress / 0x100);
					frame[3] = (byte) (registerAddress % 0x100);
					frame[4] = data[0];
					frame[5] = data[1];
					if (registerMode == eRegisterMode._32Bit) {
						frame[6] = data[2];
						frame[7] = data[3];
					}
					break;
				case F08_Diagnostic:
					frame[2] = (byte) (subFunction / 0x100);
					frame[3] = (byte) (subFunction % 0x100);
					System.arraycopy(data, 0, frame, 4, data.length);
					break;
				case F11_Get_Com_event_counter, F17_Report_Server_ID:
					break;
				case F12_Get_Com_Event_Log:
					break;
				case F15_Write_Multiple_Coils:
					frame[2] = (byte) (registerAddress / 0x100);
					frame[3] = (byte) (registerAddress % 0x100);
					frame[4] = (byte) (quantity / 0x100);
					frame[5] = (byte) (quantity % 0x100);
					frame[6] = (byte) (quantity / 0x08 + (quantity % 0x08 == 0 ? 0 : 1));
					// Copy data
					System.arraycopy(data, 0, frame, 7, data.length);
					break;
				case F16_Write_Multiple_Registers:
					frame[2] = (byte) (registerAddress / 0x100);
					frame[3] = (byte) (registerAddress % 0x100);
					// Same derivation as in the TCP branch: registers = data.length /
					// registerSize, and quantity is updated to match.
					int i = data == null ? 0 : (data.length / registerSize);
					frame[4] = (byte) (i / 0x100);
					frame[5] = (byte) (i % 0x100);
					frame[6] = (byte) (i * registerSize);
					System.arraycopy(data, 0, frame, 7, i * registerSize);
					quantity = i;
					break;
				case F23_Read_Write_Multiple_Registers:
					frame[2] = (byte) (startAddress / 0x100);
					frame[3] = (byte) (startAddress % 0x100);
					frame[4] = (byte) (quantity / 0x100);
					frame[5] = (byte) (quantity % 0x100);
					frame[6] = (byte) (registerAddress / 0x100);
					frame[7] = (byte) (registerAddress % 0x100);
					i = data == null ? 0 : (data.length / registerSize);
					frame[8] = (byte) (i / 0x100);
					frame[9] = (byte) (i % 0x100);
					frame[10] = (byte) (i * registerSize);
					// Copy data
					System.arraycopy(data, 0, frame, 11, i * registerSize);
					break;
				case F22_Mask_Write_Register:
					frame[2] = (byte) (registerAddress / 0x100);
					frame[3] = (byte) (registerAddress % 0x100);
					frame[4] = data[0];
					frame[5] = data[1];
					frame[6] = data[2];
					frame[7] = data[3];
					break;
				case UserFunction:
					// Copy data
					System.arraycopy(data, 0, frame, 2, data.length);
					break;
				case F43_CANopen_Encapsulated_Transport:
					frame[2] = (byte) (subFunction % 0x100);
					if (frame[2] == 0x0D) {
						// Copy data
						System.arraycopy(data, 0, frame, 3, data.length);
					}
					break;
				default:
					break;
				}
			}
			// RTU and RTU-over-TCP get two CRC bytes, low byte first; ASCII gets a single LRC
			// byte. The checksum is computed over frame before frame is copied into the larger
			// array.
			if (communicationType == eTypeOfCommunication.RTU || communicationType == eTypeOfCommunication.RTU_over_TCP) {
				final byte[] crc = calculateCrc(frame);
				data = new byte[frame.length + 2];
				System.arraycopy(crc, 0, data, frame.length, 2);
			} else {
				data = new byte[frame.length + 1];
				data[data.length - 1] = calculateLrc(frame);
			}
			// Copying frame last fills the front of data, because the checksum bytes already sit
			// past frame.length.
			System.arraycopy(frame, 0, data, 0, frame.length);
			break;
		default:
			break;
		}
	}

	/**
	 * Parse modbus response for given type of communication
	 * On frame error -> false
	 * 
	 * @param arr byte array
	 * @return True if response is written otherwise false
	 */
	final boolean parseResponse(byte[] arr) {
		// At minimum - 9 bytes needed by value read function
		switch (communicationType) {
		case TCP:
		case UDP:
			// Nine bytes cover the header, unit id, function code and one byte of count or data.
			// Shorter input returns false and leaves every field unchanged.
			if (arr == null || (arr.length < 9)) {
				return false;
			}
			// Fields are written as parsing proceeds. If the method later returns false, rawFrame,
			// transactionId, unitId and functionCode still hold this frame's values.
			rawFrame = arr;
			transactionId = core.toUnsignedByte(arr[0]) * 0x100;
			transactionId += core.toUnsignedByte(arr[1]);
			unitId = core.toUnsignedByte(arr[6]);
			functionCode = core.toUnsignedByte(arr[7]);
			// Setup modbus function
			eMBFunction mbFunction;
			// When getEnum yields null, only the header fields are taken and the method still
			// returns true.
			if ((mbFunction = eMBFunction.getEnum(functionCode)) != null) {
				switch (mbFunction) {
				case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
					// Here quantity is the response's byte count, not the requested item count.
					// For example, arr[8] = 4 needs at least 13 bytes and copies bytes 9 to 12.
					quantity = core.toUnsignedByte(arr[8]);
					if (arr.length >= 9 + quantity) {
						data = new byte[quantity];
						System.arraycopy(arr, 9, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case
					F05_Write_Single_Coil,
					F06_Write_Single_Register:
					if (arr.length >= 12) {
						registerAddress = core.toUnsignedByte(arr[8]) * 0x100 + core.toUnsignedByte(arr[9]);
						// The echo is stored in registerSize bytes. For F05, or for F06 with
						// 2-byte registers, only the first two are filled from the frame.
						data = new byte[registerSize];
						data[0] = arr[10];
						data[1] = arr[11];
						if (functionCode == eMBFunction.F06_Write_Single_Register.getValue()) {
							if (registerMode == eRegisterMode._32Bit) {
								if (arr.length < 14) {
									return false;
								}
								data[2] = arr[12];
								data[3] = arr[13];
							}
						}
					} else {
						return false;
					}
					break;
				case F07_Read_Exception_status:
					// The exception status is the single byte right after the function code.
					quantity = 1;
					if (arr.length >= 8 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 8, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F08_Diagnostic:
					if (arr.length < 10) {
						return false;
					}
					// The sub-function is rebuilt big-endian from bytes 8 and 9, and everything
					// after it becomes data, which may be empty.
					subFunction = core.toUnsignedByte(arr[8]) * 256;
					subFunction += core.toUnsignedByte(arr[9]);
					data = new byte[arr.length - 10];
					System.arraycopy( arr, 10, data, 0, data.length );
					break;
				case F11_Get_Com_event_counter:
					// A fixed four bytes are taken after the function code.
					quantity = 4;
					if (arr.length >= 8 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 8, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F12_Get_Com_Event_Log:
					// The +1 takes in the byte-count byte itself, because copying starts at offset
					// 8. For example, arr[8] = 5 gives quantity 6 and data = arr[8..13].
					quantity = core.toUnsignedByte(arr[8]) + 1;
					if (arr.length >= 8 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 8, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F15_Write_Multiple_Coils:
				case F16_Write_Multiple_Registers:
					// Only the echoed address and quantity are read, and data keeps its earlier
					// content. A frame under 12 bytes leaves both fields as they were and still
					// returns true.
					if (arr.length >= 12) {
						registerAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						quantity = core.toUnsignedByte(arr[10]) * 256 + core.toUnsignedByte(arr[11]);
					}
					break;

				case F17_Report_Server_ID:
					quantity = core.toUnsignedByte(arr[8]) + 1;
					if (arr.length >= 8 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 8, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F23_Read_Write_Multiple_Registers:
					quantity = core.toUnsignedByte(arr[8]);
					if (arr.length >= 9 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 9, data, 0, quantity);
						// Converted to registers after the copy: a byte count of 8 gives 4 with
						// 2-byte registers or 2 with 4-byte ones.
						quantity /= registerSize;
					} else {
						return false;
					}
					break;
				case F22_Mask_Write_Register:
					// Only the address is read back; the remaining echoed bytes are not stored.
					if (arr.length >= 14) {
						registerAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
					}
					break;
				case F43_CANopen_Encapsulated_Transport:
					// Copying starts at offset 8, so data begins with the byte that was just read
					// as quantity.
					quantity = core.toUnsignedByte(arr[8]);
					if (arr.length >= 8 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 8, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case UserFunction:
					// Everything after the function code is kept as data. With the 9-byte minimum
					// this array is never empty.
					data = new byte[arr.length - 8];
					System.arraycopy( arr, 8, data, 0, data.length);
					break;
				default:
					// Other function code
					data = new byte[arr.length - 8];
					System.arraycopy( arr, 8, data, 0, data.length);
					break;
				}
			}
			break;
		case RTU:
		case RTU_over_TCP:
		case ASCII:
			// Three bytes cover the unit id, the function code and one more byte. No checksum is
			// verified in this branch.
			if (arr == null || (arr.length < 3)) {
				return false;
			}
			rawFrame = arr;
			unitId = core.toUnsignedByte(arr[0]);
			functionCode = core.toUnsignedByte(arr[1]);
			if ((mbFunction = eMBFunction.getEnum(functionCode)) != null) {
				switch (mbFunction) {
				case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
					// Same byte-count reading as TCP, six offsets earlier: arr[2] = 4 needs 7
					// bytes and copies bytes 3 to 6.
					quantity = core.toUnsignedByte(arr[2]);
					if (arr.length >= 3 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 3, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case
					F05_Write_Single_Coil,
					F06_Write_Single_Register:
					if (arr.length >= 6) {
						registerAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
						data = new byte[registerSize];
						data[0] = arr[4];
						data[1] = arr[5];
						if (functionCode == eMBFunction.F06_Write_Single_Register.getValue()) {
							if (registerMode == eRegisterMode._32Bit) {
								if (arr.length < 8) {
									return false;
								}
								data[2] = arr[6];
								data[3] = arr[7];
							}
						}
					} else {
						return false;
					}
					break;
				case F07_Read_Exception_status:
					quantity = 1;
					if (arr.length >= 2 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 2, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F08_Diagnostic:
					if (arr.length < 4) {
						return false;
					}
					// data is fixed at two bytes after the sub-function. It keeps its earlier
					// content if the frame is shorter than 6 bytes, and the method still returns
					// true.
					quantity = 2;
					subFunction = core.toUnsignedByte(arr[2]) * 256;
					subFunction += core.toUnsignedByte(arr[3]);
					if (arr.length >= 4 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 4, data, 0, quantity);
					}
					break;
				case F11_Get_Com_event_counter:
					quantity = 4;
					if (arr.length >= 2 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 2, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F12_Get_Com_Event_Log:
					quantity = core.toUnsignedByte(arr[2]) + 1;
					if (arr.length >= 2 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 2, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F15_Write_Multiple_Coils:
				case F16_Write_Multiple_Registers:
					if (arr.length >= 6) {
						registerAddress = core.toUnsignedByte(arr[2]) * 256 + core.toUnsignedByte(arr[3]);
						quantity = core.toUnsignedByte(arr[4]) * 256 + core.toUnsignedByte(arr[5]);
					}
					break;

				case F17_Report_Server_ID:
					quantity = core.toUnsignedByte(arr[2]) + 1;
					if (arr.length >= 2 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 2, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F23_Read_Write_Multiple_Registers:
					// quantity stays a byte count here, whereas the TCP branch divides it by
					// registerSize.
					quantity = core.toUnsignedByte( arr[2]);
					if (arr.length >= 3 + quantity) {
						data = new byte[quantity];
						System.arraycopy( arr, 3, data, 0, quantity);
					} else {
						return false;
					}
					break;
				case F22_Mask_Write_Register:
					if (arr.length >= 8) {
						registerAddress = core.toUnsignedByte(arr[2]) * 256 + core.toUnsignedByte(arr[3]);
					}
					break;
				case F43_CANopen_Encapsulated_Transport:
					// The sub-function is the single byte after the function code, and the rest of
					// the array becomes data.
					subFunction = core.toUnsignedByte(arr[2]);
					data = new byte[arr.length - 3];
					System.arraycopy( arr, 3, data, 0, data.length);
					break;
				case UserFunction:
					// The trailer is dropped before copying: one byte for ASCII, two otherwise.
					// For example, a 10-byte RTU frame yields 10 - 2 - 2 = 6 data bytes.
					data = new byte[arr.length - 2 - (communicationType == eTypeOfCommunication.ASCII ? 1 : 2)];
					System.arraycopy( arr, 2, data, 0, data.length);
					break;
				default:
					// Everything after the function code is kept, with no trailer trimmed.
					data = new byte[arr.length - 2];
					System.arraycopy( arr, 2, data, 0, data.length);
					break;
				}
			}
			break;
		default:
			return false;
		}
		// The method returns true here even when only some fields were set, as happens for
		// unmapped codes.
		return true;
	}

	/**
	 * Response building
	 * 
	 * @param modbusResult : modbus result
	 */
	final void buildResponse(ModbusResult modbusResult) {
		switch (communicationType) {
		case TCP:
		case UDP:
			// The base of 9 bytes covers 6 header bytes, unit id, function code and one byte for a
			// count or exception code. count is shared with the payload switch further down.
			int len = 9;
			int count = 0;
			// Recalculate data bytes size by function
			// (an exception answer keeps 9 bytes: unit id, function + 0x80, exception code)
			if (!(modbusResult instanceof ErrorResult))
			switch (modbusResult.function) {
			case F02_Read_Discrete_Inputs, F01_Read_Coils:
				count = modbusResult.bits == null ? 0 : modbusResult.bits.length;
				// len grows by the value core.bitsToBytes returns for the bit count, and the same
				// value is written as the byte count at offset 8.
				len += core.bitsToBytes(0, count);
				break;
			case F04_Read_Input_Register, F03_Read_Holding_Registers:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				len += count;
				break;
			case F08_Diagnostic:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				// The extra 1 makes room for the second sub-function byte, because the base
				// already reserves offset 8. Two data bytes give len 12, with the sub-function at
				// 8 and 9 and the data at 10 and 11.
				len += count + 1;
				break;
			case F16_Write_Multiple_Registers:
			case F15_Write_Multiple_Coils:
			case F06_Write_Single_Register:
			case F05_Write_Single_Coil:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				// only F06 echoes a whole register; the others answer with two bytes
				len += 1 + (modbusResult.function == eMBFunction.F06_Write_Single_Register ? registerSize : 2);
				break;
			case F23_Read_Write_Multiple_Registers:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				len += count;
				break;
			default:
				break;
			}

			// Create a new byte array for the frame
			final byte[] rd = new byte[len];
			// The transaction id comes from the result, not from this frame's own field.
			rd[0] = (byte) (modbusResult.getTransactionId() / 256);
			rd[1] = (byte) (modbusResult.getTransactionId() % 256);

			// Length to end of frame
			rd[5] = (byte) (len - 6);
			rd[6] = (byte) modbusResult.slaveID;

			// quality decides between an exception frame and a bare echo of the function code; in
			// the GOOD case byte 8 stays zero.
			if (modbusResult instanceof ErrorResult) {
				// Error response
				if (modbusResult.quality != OperationResult.eQuality.GOOD) {
					// Error code
					rd[7] = (byte) (((ErrorResult) modbusResult).getFunctionCode() + 0x80);
					// Error state
					rd[8] = (byte) modbusResult.getQuality().getValue();
				} else {
					// Only function code
					rd[7] = (byte) ((ErrorResult) modbusResult).getFunctionCode();
				}
			} else {
				// Positive response
				rd[7] = (byte) modbusResult.getFunction().getValue();
				// Data
				switch (modbusResult.function) {
				case F02_Read_Discrete_Inputs, F01_Read_Coils:
					rd[8] = (byte) core.bitsToBytes(0, count);
					int i = 0;
					for (var b : modbusResult.bits ) {
						if (b) {
							// Bit i lands in byte 9 + i / 8 at position i % 8, so bit 10 goes to
							// byte 10, position 2. Bytes start at zero, so only set bits are
							// written.
							rd[9 + i / 8] = core.setBit(rd[9 + i / 8], i % 8);
						}
						i++;
					}
					break;
				case F04_Read_Input_Register, F03_Read_Holding_Registers:
					rd[8] = (byte) count;
					System.arraycopy(modbusResult.data, 0, rd, 9, count);
					break;
				case F08_Diagnostic:
					// This uses the frame's own subFunction field, so a preceding parseRequest on
					// the same instance must have stored the request's sub-function.
					rd[8] = (byte) (subFunction / 256);
					rd[9] = (byte) (subFunction % 256);
					// Data
					System.arraycopy(modbusResult.data, 0, rd, 10, count);
					break;
				case F05_Write_Single_Coil:
					rd[8] = (byte) (modbusResult.registerAddress / 256);
					rd[9] = (byte) (modbusResult.registerAddress % 256);
					// Each of the first two result bits becomes 0xFF or 0x00, so bits needs at
					// least two entries.
					rd[10] = (byte) (modbusResult.bits[0] ? 0xFF : 0);
					rd[11] = (byte) (modbusResult.bits[1] ? 0xFF : 0);
					break;
				case F06_Write_Single_Register:
					rd[8] = (byte) (modbusResult.registerAddress / 256);
					rd[9] = (byte) (modbusResult.registerAddress % 256);
					rd[10] = modbusResult.data[0];
					rd[11] = modbusResult.data[1];
					// Register mode 32bit - two more bytes
					if (modbusResult.getFunction() == eMBFunction.F06_Write_Single_Register) {
						if (registerMode == eRegisterMode._32Bit) {
							rd[12] = (byte) (modbusResult.data[2]);
							rd[13] = (byte) (modbusResult.data[3]);
						}
					}
					break;
				case F15_Write_Multiple_Coils:
					rd[8] = (byte) (modbusResult.registerAddress / 256);
					rd[9] = (byte) (modbusResult.registerAddress % 256);
					// The echoed quantity comes from the result's getter.
					rd[10] = (byte) (modbusResult.getQuantity() / 256);
					rd[11] = (byte) (modbusResult.getQuantity() % 256);
					break;
				case F16_Write_Multiple_Registers:
					rd[8] = (byte) (modbusResult.registerAddress / 256);
					rd[9] = (byte) (modbusResult.registerAddress % 256);
					// The register count is derived from the data length; for example, eight data
					// bytes with 4-byte registers give 2.
					i = modbusResult.data == null ? 0 : (modbusResult.data.length / registerSize);
					rd[10] = (byte) (i / 256);
					rd[11] = (byte) (i % 256);
					break;
				case F23_Read_Write_Multiple_Registers:
					rd[8] = (byte) count;
					System.arraycopy(modbusResult.data, 0, rd, 9, count);
					break;
				case F22_Mask_Write_Register:
					// Mask writes and user functions add no payload, so their 9-byte frame ends
					// with a zero byte at offset 8.
					break;
				case UserFunction:
					break;
				default:
					break;
				}

			}
			// The reply replaces data, and rawFrame is left as it was.
			data = rd;
			break;
		case RTU, RTU_over_TCP:
		case ASCII:
			// unit id - function code - exception code
			var l = 3;
			count = 0;
			// Recalculate data bytes size by function
			switch (modbusResult.getFunction()) {
			case F02_Read_Discrete_Inputs, F01_Read_Coils:
				count = modbusResult.bits == null ? 0 : modbusResult.bits.length;
				l += core.bitsToBytes(0, count);
				break;
			case F04_Read_Input_Register, F03_Read_Holding_Registers:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				l += count;
				break;
			case F08_Diagnostic:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				l += count + 1;
				break;
			case F16_Write_Multiple_Registers,
				F15_Write_Multiple_Coils,
				F06_Write_Single_Register,
				F05_Write_Single_Coil:
				l += 1 + (modbusResult.getFunction() == eMBFunction.F06_Write_Single_Register ? registerSize : 2);
				break;
			case F23_Read_Write_Multiple_Registers:
				count = modbusResult.data == null ? 0 : modbusResult.data.length;
				// Sequential registers data or bytes return data
				l += count;
				break;
			default:
				break;
			}
			/*
			 * Create a new byte array without crc
			 */
			final byte[] ret = new byte[l];
			
			ret[0] = (byte) modbusResult.slaveID;
			// In the GOOD error case the function code comes from getFunction(), whereas the TCP
			// branch uses the ErrorResult's own code.
			if (modbusResult instanceof ErrorResult) {
				// Error response
				if (modbusResult.getQuality() != OperationResult.eQuality.GOOD) {
					// Error code
					ret[1] = (byte) (((ErrorResult) modbusResult).getFunctionCode() + 0x80);
					// Error state
					ret[2] = (byte) modbusResult.getQuality().getValue();
				} else {
					// Only function code
					ret[1] = (byte) modbusResult.getFunction().getValue();
				}
			} else {
				// Positive response
				ret[1] = (byte) modbusResult.getFunction().getValue();
				switch (modbusResult.getFunction()) {
				case F02_Read_Discrete_Inputs, F01_Read_Coils:
					ret[2] = (byte) core.bitsToBytes(0, count);
					int i = 0;
					for (var b : modbusResult.bits ) {
						if (b) {
							// Same bit packing as TCP, six bytes earlier: bit i goes to byte 3 + i
							// / 8 at position i % 8.
							ret[3 + i / 8] = core.setBit(ret[3 + i / 8], i % 8);
						}
						i++;
					}
					break;
				case F04_Read_Input_Register, F03_Read_Holding_Registers:
					ret[2] = (byte) count;
					System.arraycopy(modbusResult.data, 0, ret, 3, count);
					break;
				case F08_Diagnostic:
					// Again this echoes the frame's stored subFunction rather than a value from
					// the result.
					ret[2] = (byte) (subFunction / 256);
					ret[3] = (byte) (subFunction % 256);
					// Data
					System.arraycopy(modbusResult.data, 0, ret, 4, count);
					break;
				case F05_Write_Single_Coil:
					ret[2] = (byte) (modbusResult.registerAddress / 256);
					ret[3] = (byte) (modbusResult.registerAddress % 256);
					ret[4] = (byte) (modbusResult.bits[0] ? 0xFF : 0);
					ret[5] = (byte) (modbusResult.bits[1] ? 0xFF : 0);
					break;
				case F06_Write_Single_Register:
					ret[2] = (byte) (modbusResult.registerAddress / 256);
					ret[3] = (byte) (modbusResult.registerAddress % 256);
					ret[4] = modbusResult.data[0];
					ret[5] = modbusResult.data[1];
					// Register mode 32bit - two more bytes
					if (modbusResult.getFunction() == eMBFunction.F06_Write_Single_Register) {
						if (registerMode == eRegisterMode._32Bit) {
							ret[6] = (byte) (modbusResult.data[2]);
							ret[7] = (byte) (modbusResult.data[3]);
						}
					}
					break;
				// Both functions echo the result's quantity field directly, whereas the TCP branch
				// derives F16's count from the data length.
				case F15_Write_Multiple_Coils, F16_Write_Multiple_Registers:
					ret[2] = (byte) (modbusResult.registerAddress / 256);
					ret[3] = (byte) (modbusResult.registerAddress % 256);
					ret[4] = (byte) (modbusResult.quantity / 256);
					ret[5] = (byte) (modbusResult.quantity % 256);
					break;
				case F23_Read_Write_Multiple_Registers:
					ret[2] = (byte) count;
					System.arraycopy(modbusResult.data, 0, ret, 3, count);
					break;
				case F22_Mask_Write_Register:
					break;
				case UserFunction:
					break;
				default:
					break;
				}
			}
			// The checksum is computed over the bytes without a trailer, then ret is copied to the
			// front. The CRC is written low byte first.
			if (communicationType == eTypeOfCommunication.RTU
			|| communicationType == eTypeOfCommunication.RTU_over_TCP) {
				final byte[] crc = calculateCrc( ret);
				data = new byte[ret.length + 2];
				System.arraycopy( crc, 0, data, ret.length, 2);
			} else {
				data = new byte[ret.length + 1];
				data[data.length - 1] = calculateLrc(ret);
			}
			System.arraycopy(ret, 0, data, 0, ret.length);
			break;

		default:
			break;
		}
	}

	/**
	 * Parse frame from client - request frame
	 * 
	 * @param arr The frame bytes
	 * @return True if request is parsed otherwise false
	 */
	final boolean parseRequest(byte[] arr) {
		switch (communicationType) {
		case TCP:
		case UDP:
			// Eight bytes reach the function code, and each function then enforces its own
			// minimum. Fields a function does not write keep their values from earlier frames on
			// this instance.
			if (arr == null || arr.length < 8) {
				return false;
			}
			rawFrame = arr;

			transactionId = core.toUnsignedByte(arr[0]) * 0x100;
			transactionId += core.toUnsignedByte(arr[1]);
			unitId = core.toUnsignedByte(arr[6]);
			functionCode = core.toUnsignedByte(arr[7]);
			// Setup modbus function
			eMBFunction mbFunction;
			if ((mbFunction = eMBFunction.getEnum(functionCode)) != null) {
					switch (mbFunction) {
					case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
						// Twelve bytes cover the address and quantity. For example, bytes 00 64 00
						// 0A give startAddress 100 and quantity 10.
						if (arr.length < 12) {
							return false;
						}
						startAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						quantity = core.toUnsignedByte(arr[10]) * 256 + core.toUnsignedByte(arr[11]);
						break;
					case F05_Write_Single_Coil, F06_Write_Single_Register:
						if (arr.length < 12) {
							return false;
						}
						registerAddress = core.toUnsignedByte(arr[8]) * 0x100 + core.toUnsignedByte(arr[9]);
						// data is sized by registerSize, so in 32-bit mode an F05 request gets two
						// trailing zero bytes.
						data = new byte[registerSize];
						data[0] = arr[10];
						data[1] = arr[11];
						// A 32-bit F06 needs two extra value bytes at offsets 12 and 13, which
						// raises the minimum to 14.
						if (functionCode == eMBFunction.F06_Write_Single_Register.getValue()) {
							if (registerMode == eRegisterMode._32Bit) {
								if (arr.length < 14) {
									return false;
								}
								data[2] = arr[12];
								data[3] = arr[13];
							}
						}
						break;
					case F08_Diagnostic:
						if (arr.length < 10) {
							return false;
						}
						subFunction = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						// Everything after the sub-function is data; a 10-byte frame gives an
						// empty array.
						byteCount = arr.length - 10;
						data = new byte[byteCount];
						System.arraycopy( arr, 10, data, 0, byteCount);
						break;
					case F12_Get_Com_Event_Log, F17_Report_Server_ID:
						// Nothing is read after the function code for these.
						break;
					case F15_Write_Multiple_Coils:
						if (arr.length < 13) {
							return false;
						}
						registerAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						quantity = core.toUnsignedByte(arr[10]) * 256 + core.toUnsignedByte(arr[11]);
						byteCount = core.toUnsignedByte(arr[12]);
						// The byte count must fit inside the frame: 10 coils with byte count 2
						// need at least 15 bytes.
						if (arr.length < 13 + byteCount) {
							return false;
						}
						data = new byte[byteCount];
						System.arraycopy( arr, 13, data, 0, byteCount);
						break;
					case F16_Write_Multiple_Registers:
						// Only the fixed part is checked first; the byte count read next decides
						// the real minimum.
						if (arr.length < (registerMode == eRegisterMode._32Bit ? 14 : 13)) {
							return false;
						}
						registerAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						quantity = core.toUnsignedByte(arr[10]) * 256 + core.toUnsignedByte(arr[11]);
						byteCount = core.toUnsignedByte(arr[12]);
						if (arr.length < 13 + byteCount) {
							return false;
						}
						data = new byte[byteCount];
						System.arraycopy( arr, 13, data, 0, byteCount);
						break;
					case F23_Read_Write_Multiple_Registers:
						// Mininum receive array bytes size
						if (arr.length < (registerMode == eRegisterMode._32Bit ? 18 : 17)) {
							return false;
						}
						startAddress = core.toUnsignedByte(arr[8]) * 256 + core.toUnsignedByte(arr[9]);
						quantity = core.toUnsignedByte(arr[10]) * 256 + core.toUnsignedByte(arr[11]);
						registerAddress = core.toUnsignedByte(arr[12]) * 256 + core.toUnsignedByte(arr[13]);
						// The write quantity at offsets 14 and 15 is not read. The byte count at
						// 16 alone sizes the write data, so 4 bytes need a frame of at least 21.
						byteCount = core.toUnsignedByte(arr[16]);
						if (arr.length < 17 + byteCount) {
							return false;
						}
						data = new byte[byteCount];
						System.arraycopy( arr, 17, data, 0, byteCount);
						break;
					default:
						break;
					}
			}
			break;
		case RTU, RTU_over_TCP:
		case ASCII:
			if (arr == null || arr.length < 2) {
				return false;
			}
			rawFrame = arr;
			// Serial frames carry no transaction id, so the unit id byte is stored in its place.
			transactionId = core.toUnsignedByte(arr[0]);
			unitId = core.toUnsignedByte(arr[0]);
			functionCode = core.toUnsignedByte(arr[1]);
			if ((mbFunction = eMBFunction.getEnum(functionCode)) != null) {
				switch (mbFunction) {
				case F01_Read_Coils, F02_Read_Discrete_Inputs, F03_Read_Holding_Registers, F04_Read_Input_Register:
					// Seven bytes is one more than the six bytes this case reads.
					if (arr.length < 7) {
						return false;
					}
					startAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
					quantity = core.toUnsignedByte(arr[4]) * 0x100 + core.toUnsignedByte(arr[5]);
					break;
				case F05_Write_Single_Coil, F06_Write_Single_Register:
					if (arr.length < 7) {
						return false;
					}
					registerAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
					data = new byte[registerSize];
					data[0] = arr[4];
					data[1] = arr[5];
					if (functionCode == eMBFunction.F06_Write_Single_Register.getValue()) {
						if (registerMode == eRegisterMode._32Bit) {
							if (arr.length < 8) {
								return false;
							}
							data[2] = arr[6];
							data[3] = arr[7];
						}
					}
					break;
				case F08_Diagnostic:
					if (arr.length < 5) {
						return false;
					}
					subFunction = core.toUnsignedByte(arr[2]) * 256 + core.toUnsignedByte(arr[3]);
					// This copies arr.length - 5 bytes from offset 4, which leaves out the last
					// byte of the array. An 8-byte frame yields bytes 4 to 6.
					byteCount = arr.length - 5;
					data = new byte[byteCount];
					System.arraycopy( arr, 4, data, 0, byteCount);
					break;
				case F12_Get_Com_Event_Log, F17_Report_Server_ID:
					break;
				case F15_Write_Multiple_Coils:
					if (arr.length < 7) {
						return false;
					}
					registerAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
					quantity = core.toUnsignedByte(arr[4]) * 0x100 + core.toUnsignedByte(arr[5]);
					byteCount = core.toUnsignedByte(arr[6]);
					// The byte count sits at offset 6 and data starts at 7, so byte count 2 needs
					// at least 9 bytes.
					if (arr.length < 7 + byteCount) {
						return false;
					}
					data = new byte[byteCount];
					System.arraycopy( arr, 7, data, 0, byteCount);
					break;
				case F16_Write_Multiple_Registers:
					if (arr.length < (registerMode == eRegisterMode._32Bit ? 9 : 7)) {
						return false;
					}
					registerAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
					quantity = core.toUnsignedByte(arr[4]) * 0x100 + core.toUnsignedByte(arr[5]);
					byteCount = core.toUnsignedByte(arr[6]);
					if (arr.length < 7 + byteCount) {
						return false;
					}
					data = new byte[byteCount];
					System.arraycopy( arr, 7, data, 0, byteCount);
					break;
				case F23_Read_Write_Multiple_Registers:
					// Mininum receive array bytes size
					if (arr.length < (registerMode == eRegisterMode._32Bit ? 13 : 11)) {
						return false;
					}
					startAddress = core.toUnsignedByte(arr[2]) * 0x100 + core.toUnsignedByte(arr[3]);
					quantity = core.toUnsignedByte(arr[4]) * 0x100 + core.toUnsignedByte(arr[5]);
					registerAddress = core.toUnsignedByte(arr[6]) * 0x100 + core.toUnsignedByte(arr[7]);
					// The write quantity at offsets 8 and 9 is skipped. The byte count at 10 sizes
					// the data copied from offset 11.
					byteCount = core.toUnsignedByte(arr[10]);
					if (arr.length < 11 + byteCount) {
						return false;
					}
					data = new byte[byteCount];
					System.arraycopy( arr, 11, data, 0, byteCount);
					break;
				default:
					break;
				}
			}
			break;
		default:
			return false;
		}
		// Unmapped or unlisted codes also return true, having taken only the unit id and function
		// code.
		return true;
	}

	/**
	 * Calculates, in normal format, the lrc value
	 * 
	 * @param data byte array content
	 * @return The lrc byte
	 */
	static byte calculateLrc(final byte[] data) {
		int l = 0;
		for (byte b : data) {
			l += core.toUnsignedByte(b);
		}
		// After the cast, (l ^ 0xFF) + 1 is the two's complement of the sum's low byte. Bytes 01
		// 03 sum to 4, 4 ^ 0xFF = 0xFB, plus 1 gives 0xFC. A sum of 500 (0x1F4) gives 0x10C, cast
		// to 0x0C, and 0xF4 + 0x0C = 0x100.
		return (byte) ((l ^ 0xFF) + 1);
	}

	/**
	 * Modbus crc rtu algorithm
	 * 
	 * @param data frame without crc
	 * @return The crc, low byte first
	 */
	static byte[] calculateCrc(final byte[] data) {
		// initialize variables
		int crc = 0xFFFF;
		// Loop through the data and calculate the CRC
		for (int i = 0; i < data.length; i++) {
			// The byte is sign-extended, but only its lowest bit is tested on each of the eight
			// shifts. Its eight original bits are therefore consumed in order, least significant
			// first.
			int currentByte = data[i];
			for (int j = 0; j < 8; j++) {
				if (((crc ^ currentByte) & 1) == 1) {
					// This is the reflected form: shift right, and fold in 0xA001 when the
					// outgoing bit is 1. crc stays within 16 bits because it starts at 0xFFFF and
					// only shifts right or XORs a 16-bit value.
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
				currentByte >>= 1;
			}
		}
		// The low byte comes first, so crc 0x4B37 returns 0x37 then 0x4B.
		return new byte[] {
			(byte) (crc % 0x100),
			(byte) (crc / 0x100)
		};
	}
}
