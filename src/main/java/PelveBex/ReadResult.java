package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Result of one Modbus read request. It holds the raw response bytes and decodes them into values
 * of the request's target data type, using the request's byte order.
 */
public class ReadResult extends ModbusResult {

	/**
	 * Index of the optimized request of the collection that covers this result.
	 */
	int requestIndex;

	ReadResult() {
		super();
	}

	/**
	 * Copies addressing, data type, byte order, slave id and key from the request. Quality starts
	 * as UNDEFINED, so both decoders return nothing until the result is marked GOOD.
	 */
	ReadResult(ReadRequest pRequest) {
		super();
		
		startBit = pRequest.getStartBit();
		function = pRequest.getFunction();
		startRegister = pRequest.startAddress;
		quantity = pRequest.getQuantity();
		startBit = pRequest.getStartBit();
		tag = pRequest.getTag();
		targetDatatype = pRequest.getTarget_Datatype();
		quality = eQuality.UNDEFINED;
		byteOrder = pRequest.getByteOrder();
		slaveID = pRequest.getSlaveID();
		requestKey = pRequest.getRequestKey();
	}

	/**
	 * Returns the Key string of the corresponding request item (used for assign the result to that request)
	 * @return the corresponding modbus request item Key
	 */
	public String getRequestKey() {
		return requestKey;
	}

	/**
	 * Returns the data byte order 
	 * @return the byte order
	 */
	public eByteOrder getByteOrder() {
		return byteOrder;
	}


	/**
	 * Returns the read result as Object (plain values) with the system default character set for String decoding <br>
	 * For string conversion use the next function.
	 * @return list of the decoded read values.
	 */
	public Object getValue() {
		return decodeValues(Charset.defaultCharset());
	}
	
	/**
	 * Returns the read result as Object (plain values) with the given character set for String decoding <br>
	 * This function has to use for string conversion.
	 * @param i_Charset the used character set
	 * @return list of the decoded read values.
	 */
	public Object getValue(Charset i_Charset) {
		return decodeValues(i_Charset);
	}
	
	/**
	 * Returns an empty list when there is no buffer or the quality is not GOOD. BOOLEAN results
	 * come straight from bitValues, and every other type is read from the buffer.
	 */
	private List<Object> decodeValues(Charset i_Charset) {
		List<Object> l_Result = new LinkedList<Object>();
		int l_Offset = 0;
		int l_Step = 0;

		if (buffer == null) return l_Result;

		if (quality.equals(eQuality.GOOD)) {
			// Step is the byte size of one value, so the offset of value i is i * step. For
			// example, three INTEGER values are read at offsets 0, 4 and 8.
			switch (targetDatatype) {
				case BYTE:
				case UBYTE:
					l_Step = 1;
					break;
				case PLC_INT:
				case SHORT:
				case PLC_WORD:
				case USHORT:
					l_Step = 2;
					break;
				case PLC_DINT:
				case INTEGER:
				case PLC_DWORD:
				case UINTEGER:
					l_Step = 4;
					break;
				case PLC_LINT:
				case LONG:
				case PLC_LWORD:
				case ULONG:
					l_Step = 8;
					break;
				case FLOAT:
					l_Step = 4;
					break;
				case DOUBLE:
					l_Step = 8;
					break;
				case PLC_BCD16:
					l_Step = 2;
					break;
				case PLC_BCD32:
					l_Step = 4;
					break;
				case BOOLEAN: 
					for (boolean l_Bit : bitValues) l_Result.add(l_Bit);
					return l_Result;
				default:
					break;
				
			}
			// Any exception from a read, such as an offset past the end of the buffer, ends
			// decoding. The values added before it are still returned.
			try {
				for (int i = 0; i < quantity; i++) {
					switch (targetDatatype) {
					case STRING:
						// A STRING is one value covering all quantity bytes. Setting i to quantity
						// ends the loop after this single read.
						l_Result.add(core.readString(l_Offset, quantity , buffer, i_Charset, byteOrder));
						l_Step = quantity; i = quantity;
						break;
					case BYTE:
						l_Result.add(buffer[l_Offset]);
						break;
					case UBYTE:
						l_Result.add(core.toUnsignedByte(buffer[l_Offset]));
						break;
					case PLC_INT:
					case SHORT:
						l_Result.add(core.readShort(l_Offset,buffer, byteOrder));
						break;
					case PLC_WORD:
					case USHORT:
						l_Result.add(core.readUShort(l_Offset,buffer, byteOrder));
						break;
					case PLC_DINT:
					case INTEGER:
						l_Result.add(core.readInt(l_Offset,buffer, byteOrder));
						break;
					case PLC_DWORD:
					case UINTEGER:
						l_Result.add(core.readUInteger(l_Offset,buffer, byteOrder));
						break;
					case PLC_LINT:
					case LONG:
						l_Result.add(core.readLong(l_Offset,buffer, byteOrder));
						break;
					case PLC_LWORD:
					case ULONG:
							l_Result.add(core.readULong(l_Offset,buffer, byteOrder));
						break;
					case FLOAT:
						l_Result.add(core.readFloat(l_Offset, buffer, byteOrder));
						break;
					case DOUBLE:
						l_Result.add(core.readDouble(l_Offset, buffer, byteOrder));
						break;
					case PLC_BCD16:
						l_Result.add(core.readBcd16(l_Offset, buffer, byteOrder));
						break;
					case PLC_BCD32:
						l_Result.add(core.readBcd32(l_Offset, buffer, byteOrder));
						break;
					default:
						l_Result = null;
						break;
					}		
					l_Offset = l_Offset + l_Step;
				}
			} catch (Exception l_exc) {
			}
		}
		return l_Result;
	}
	
	
	/**
	 * Returns the read result as ReadValues with the system default character set
	 * @return the list of the read values with meta information.
	 */
	public ReadValue[] fetchValues() {
		return buildReadValues(Charset.defaultCharset());
	}
	
	/**
	 * Returns the read result as ReadValues
	 * This function has to use for string conversion.
	 * @param i_Charset The used character set for Strings.
	 * @return the list of the read values with meta information.
	 */
	public ReadValue[] fetchValues(Charset i_Charset) {
		return buildReadValues(i_Charset);
	}
	
	/**
	 * Decodes like decodeValues, but also tags each value with its register number and its offset
	 * inside that register. Bytes per register are 2 in 16-bit mode and 4 in 32-bit mode.
	 */
	private ReadValue[] buildReadValues(Charset i_Charset) {
		List<ReadValue> l_Result = new ArrayList<ReadValue>();
		int l_Offset = 0;
		long l_Step = 0;
		
		if (getBuffer() == null)
			return  (ReadValue[]) l_Result.toArray(new ReadValue[l_Result.size()]);
		
		if (getQuality().equals(OperationResult.eQuality.GOOD)) {
			
			if (l_Result.size() == 0) {
				switch (targetDatatype) {
					case BYTE:
					case UBYTE:
						l_Step = 1;
						break;
					case PLC_INT:
					case SHORT:
					case PLC_WORD:
					case USHORT:
						l_Step = 2;
						break;
					case PLC_DINT:
					case INTEGER:
					case PLC_DWORD:
					case UINTEGER:
						l_Step = 4;
						break;
					case PLC_LINT:
					case LONG:
					case PLC_LWORD:
					case ULONG:
						l_Step = 8;
						break;
					case FLOAT:
						l_Step = 4;
						break;
					case DOUBLE:
						l_Step = 8;
						break;
					case PLC_BCD16:
						l_Step = 2;
						break;
					case PLC_BCD32:
						l_Step = 4;
						break;
					case BOOLEAN: 
					default:
						break;
					
				}
			}
			int l_CurrentVisibleOffset = 0;
			int l_CurrentRegNum = startRegister;
			
			// Coils and discrete inputs address every bit separately, so the register number
			// advances per bit and the offset stays 0. Other functions pack bits into registers.
			// For example, 20 bits in 16-bit mode from register 10 give register 10 with offsets 0
			// to 15, then register 11 with offsets 0 to 3.
			if (targetDatatype.equals(eDataType.BOOLEAN)) {
				for (boolean l_Bit : bitValues) { 
					if ((function == eMBFunction.F01_Read_Coils) || (function == eMBFunction.F02_Read_Discrete_Inputs)) {
						l_Result.add(new ReadValue(l_Bit, l_CurrentRegNum, 0));
						l_CurrentRegNum++;
					}
					else {
						l_Result.add(new ReadValue(l_Bit, l_CurrentRegNum, l_CurrentVisibleOffset));
						l_CurrentVisibleOffset++;
						if ( l_CurrentVisibleOffset > ((registerMode == eRegisterMode._32Bit) ? 32 : 16) - 1) {
							l_CurrentVisibleOffset = 0;
							l_CurrentRegNum++;
						}
					}
				}
				return  (ReadValue[]) l_Result.toArray(new ReadValue[l_Result.size()]);
			}

			// Bytes are packed into registers the same way. For example, 5 bytes from register 10
			// in 16-bit mode give (10,0), (10,1), (11,0), (11,1), (12,0).
			if  (targetDatatype.equals(eDataType.BYTE)) {
				for (int i = 0; i < quantity; i++) {
					l_Result.add(new ReadValue((byte) buffer[l_Offset], l_CurrentRegNum, l_CurrentVisibleOffset));
					l_CurrentVisibleOffset++; l_Offset++;
					if ( l_CurrentVisibleOffset > ((registerMode  == eRegisterMode._32Bit) ? 4 : 2) - 1) {
						l_CurrentVisibleOffset = 0;
						l_CurrentRegNum++;
					}
				}
				return  (ReadValue[]) l_Result.toArray(new ReadValue[l_Result.size()]);
			}
			if  (targetDatatype.equals(eDataType.UBYTE)) {
				for (int i = 0; i < quantity; i++) {
					l_Result.add(new ReadValue(core.toUnsignedByte(buffer[l_Offset]), l_CurrentRegNum, l_CurrentVisibleOffset));
					l_CurrentVisibleOffset++; l_Offset++;
					if ( l_CurrentVisibleOffset > ((registerMode  == eRegisterMode._32Bit) ? 4 : 2) - 1) {
						l_CurrentVisibleOffset = 0;
						l_CurrentRegNum++;
					}
				}
				return  (ReadValue[]) l_Result.toArray(new ReadValue[l_Result.size()]);
			}
			// others
			try {
				for (int i = 0; i < quantity; i++) {
					switch (targetDatatype) {
					case STRING:
						l_Result.add(new ReadValue(core.readString(l_Offset, quantity , buffer, i_Charset, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						l_Step = quantity; i = quantity;
						break;
					case BYTE:
						l_Result.add(new ReadValue((byte) buffer[l_Offset], l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_INT:
					case SHORT:
						// Only a failed SHORT read is swallowed here. The offset still advances,
						// so decoding continues with the next value instead of stopping.
						try {
							l_Result.add(new ReadValue(core.readShort(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						} catch (Exception l_ex) {
	
						}
						break;
					case PLC_WORD:
					case USHORT:
						l_Result.add(new ReadValue(core.readUShort(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_DINT:
					case INTEGER:
						l_Result.add(new ReadValue(core.readInt(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_DWORD:
					case UINTEGER:
						l_Result.add(new ReadValue(core.readUInteger(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_LINT:
					case LONG:
						l_Result.add(new ReadValue(core.readLong(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_LWORD:
					case ULONG:
							l_Result.add(new ReadValue(core.readULong(l_Offset,buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case FLOAT:
						l_Result.add(new ReadValue(core.readFloat(l_Offset, buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case DOUBLE:
						l_Result.add(new ReadValue(core.readDouble(l_Offset, buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_BCD16:
						l_Result.add(new ReadValue(core.readBcd16(l_Offset, buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					case PLC_BCD32:
						l_Result.add(new ReadValue(core.readBcd32(l_Offset, buffer, byteOrder), l_CurrentRegNum, (l_Offset % (registerMode == eRegisterMode._16Bit ? 2 : 4))));
						break;
					default:
						l_Result = null;
						break;
					}		
					// The register number is the start register plus the bytes consumed divided by
					// the bytes per register. For example, a FLOAT in 16-bit mode from register 100
					// yields registers 100, 102 and 104, and SHORTs in 32-bit mode 100, 100, 101.
					l_CurrentRegNum = startRegister + (int) ((l_Offset + l_Step) / ((registerMode == eRegisterMode._16Bit ? 2 : 4)));
					l_Offset = (int) (l_Offset + l_Step);
				}
			} catch (Exception l_exc) {
			}
		}
		return  (ReadValue[]) l_Result.toArray(new ReadValue[l_Result.size()]);
	}

}
