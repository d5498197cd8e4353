package PelveBex.UnsignedDatatypes;

/**
 * Creates the unsigned number types. Each keeps the low bits of the given value that fit its
 * width, so a negative short such as (short) 0xFFFF gives the UShort 65535.
 */
public final class UBuilder {

	private UBuilder() {
	}

	public static UByte createUbyte(int value) {
		return new UByte(value);
	}

	public static UShort createUshort(int value) {
		return new UShort(value);
	}

	public static UInteger createUint(long value) {
		return new UInteger(value);
	}

	public static ULong createUlong(long value) {
		return new ULong(value);
	}
}
