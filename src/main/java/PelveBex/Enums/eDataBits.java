package PelveBex.Enums;

/**
 * Data bits of a serial character.
 */
public enum eDataBits
{
    DataBits5(5),
    DataBits6(6),
    DataBits7(7),
    DataBits8(8);

    public final int getValue() {
        return this.value;
    }
    private final int value;
    eDataBits(int value) {
        this.value = value;
    }
}
