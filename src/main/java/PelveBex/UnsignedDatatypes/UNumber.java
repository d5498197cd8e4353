package PelveBex.UnsignedDatatypes;

/**
 * Common base of the unsigned number types: holds the value as the bit pattern of a long and
 * compares by type and value, so the types can serve as keys of a HashMap.
 */
abstract class UNumber extends Number {

	private static final long serialVersionUID = 1L;

	final long value;

	UNumber(long value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public double doubleValue() {
		return Double.parseDouble(toString());
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((UNumber) other).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toUnsignedString(value);
	}
}
