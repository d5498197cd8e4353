package PelveBex;

/**
 * One decoded value of a read result, with the register it starts in and its offset inside that
 * register.
 */
public class ReadValue {

	private final Object value;
	private final int register;
	private final int offset;

	ReadValue(Object value, int register, int offset) {
		this.value = value;
		this.register = register;
		this.offset = offset;
	}

	public Object getValue() {
		return value;
	}

	public int getRegister() {
		return register;
	}

	public int getOffset() {
		return offset;
	}
}
