package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eWriteFunction;
import PelveBex.UnsignedDatatypes.UInteger;
import PelveBex.UnsignedDatatypes.ULong;
import PelveBex.UnsignedDatatypes.UShort;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * A request that writes coils or registers. The values are set as coil values, as typed values
 * that are turned into register bytes in the request's byte order, or as raw register bytes.
 */
public class WriteRequest extends ModbusRequest {

	private boolean[] coilValues = new boolean[0];

	WriteRequest(int slaveID, eWriteFunction function, int startAddress) {
		this(slaveID, function.asMBFunction(), startAddress);
	}

	WriteRequest(int slaveID, eMBFunction function, int startAddress) {
		setFunction(function);
		this.slaveID = slaveID;
		this.startAddress = startAddress;
	}

	final boolean[] getCoilValues() {
		return coilValues;
	}

	/**
	 * Sets the coils to write. F05 writes the first value as 0xFF00 (on) or 0x0000 (off); the
	 * other functions pack eight coils a byte, the first coil in the lowest bit.
	 */
	public void setCoilValues(boolean[] values) {
		coilValues = values;
		quantity = values.length;
		if (function == eMBFunction.F05_Write_Single_Coil) {
			data = new byte[] { (byte) (values.length > 0 && values[0] ? 0xFF : 0), 0 };
			return;
		}
		data = new byte[core.bitsToBytes(0, values.length)];
		for (int i = 0; i < values.length; i++) {
			if (values[i])
				data[i / 8] = core.setBit(data[i / 8], i % 8);
		}
	}

	/**
	 * Sets the values to write as register bytes, each value in the request's byte order. The
	 * values must fit the data type: Short for SHORT, UShort for USHORT, Integer for INTEGER and
	 * so on.
	 */
	public void setValues(eDataType datatype, Object... values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (Object value : values) {
			byte[] b;
			switch (datatype) {
			case SHORT:
			case PLC_INT:
				b = ResponseValidator.shortToBytes((Short) value);
				break;
			case USHORT:
			case PLC_WORD:
				b = ResponseValidator.uShortToBytes((UShort) value);
				break;
			case INTEGER:
			case PLC_DINT:
				b = ResponseValidator.intToBytes((Integer) value);
				break;
			case UINTEGER:
			case PLC_DWORD:
				b = ResponseValidator.uIntegerToBytes((UInteger) value);
				break;
			case LONG:
			case PLC_LINT:
				b = ResponseValidator.longToBytes((Long) value);
				break;
			case ULONG:
			case PLC_LWORD:
				b = ResponseValidator.uLongToBytes((ULong) value);
				break;
			case FLOAT:
				b = ResponseValidator.floatToBytes((Float) value);
				break;
			case DOUBLE:
				b = ResponseValidator.doubleToBytes((Double) value);
				break;
			default:
				throw new IllegalArgumentException("The data type " + datatype + " can not be written as register value.");
			}
			bytes.writeBytes(toByteOrder(b, byteOrder));
		}
		data = bytes.toByteArray();
	}

	/**
	 * Puts the bytes of a value, least significant first, into the given byte order. It is the
	 * reverse of the reading in core: AB_CD reverses them, CD_AB swaps the bytes of each pair and
	 * BA_DC the pairs of each four bytes; DC_BA keeps them.
	 */
	static byte[] toByteOrder(byte[] leBytes, eByteOrder order) {
		if (order == eByteOrder.AB_CD || (leBytes.length == 2 && order == eByteOrder.CD_AB))
			return ResponseValidator.reverseBytes(leBytes);
		byte[] b = leBytes.clone();
		for (int i = 0; i + 1 < b.length && leBytes.length > 2; i += 2) {
			if (order == eByteOrder.CD_AB) {
				b[i] = leBytes[i + 1];
				b[i + 1] = leBytes[i];
			} else if (order == eByteOrder.BA_DC) {
				b[i] = leBytes[i ^ 2];
				b[i + 1] = leBytes[(i ^ 2) + 1];
			}
		}
		return b;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "writing %d values with %s at Address %d and SlaveID %d", quantity, function, startAddress, slaveID);
	}
}
