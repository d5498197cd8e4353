/*
 * Keeps only the low 16 bits of any value, so -1 becomes 65535.
 */
package PelveBex.UnsignedDatatypes;

/**
 * Unsigned 16 bit number.
 */
public final class UShort extends UNumber {

	private static final long serialVersionUID = 1L;

	UShort(long value) {
		super(value & 0xFFFFL);
	}
}
