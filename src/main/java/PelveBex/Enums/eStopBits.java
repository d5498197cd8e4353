package PelveBex.Enums;

/**
 * Stop bits of a serial line, coded as the serial port library expects (3 is one and a half).
 */
public enum eStopBits
{
    One(1),
    Two(2),
    OnePointFive(3);

    public final int getValue() {
        return this.value;
    }
    private final int value;
    eStopBits(int value) {
        this.value = value;
    }
}
