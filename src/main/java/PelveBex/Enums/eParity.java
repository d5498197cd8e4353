package PelveBex.Enums;

/**
 * Parity of a serial line, coded as the serial port library expects.
 */
public enum eParity
{
    None(0),
    Odd(1),
    Even(2),
    Mark(3),
    Space(4);

    public final int getValue() {
        return this.value;
    }
    private final int value;
    eParity(int value) {
        this.value = value;
    }
}
