/*
 * Keeps only the low eight bits of any value, so -1 becomes 255.
 */
package PelveBex.UnsignedDatatypes;

/**
 * Unsigned 8 bit number.
 */
public final class UByte extends UNumber {

	private static final long serialVersionUID = 1L;

	UByte(long value) {
		super(value & 0xFFL);
	}
}
