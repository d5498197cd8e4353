package PelveBex.Enums;

/**
 * Baud rates of a serial line; the code is the rate in bit/s.
 */
public enum eBaudrate
{
    b300(300),
    b600(600),
    b1200(1200),
    b2400(2400),
    b4800(4800),
    b9600(9600),
    b14400(14400),
    b19200(19200),
    b38400(38400),
    b57600(57600),
    b115200(115200);

    public final int getValue() {
        return this.value;
    }
    private final int value;
    eBaudrate(int value) {
        this.value = value;
    }
}
