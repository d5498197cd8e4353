/*
 * Keeps only the low 32 bits of any long, so -1 becomes 4294967295.
 */
package PelveBex.UnsignedDatatypes;

/**
 * Unsigned 32 bit number.
 */
public final class UInteger extends UNumber {

	private static final long serialVersionUID = 1L;

	UInteger(long value) {
		super(value & 0xFFFFFFFFL);
	}
}
