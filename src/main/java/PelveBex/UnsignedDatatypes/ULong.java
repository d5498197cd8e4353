/*
 * Keeps every bit of the long, so -1 prints as 18446744073709551615.
 */
package PelveBex.UnsignedDatatypes;

/**
 * Unsigned 64 bit number.
 */
public final class ULong extends UNumber {

	private static final long serialVersionUID = 1L;

	ULong(long value) {
		super(value & -1L);
	}
}
