/*
 * Serial flow-control modes stored as bit flags, with a helper that lists their names.
 */
package PelveBex.Enums;

public enum eFlowControl
{
    None(0),
    RTSCTS_IN(1),
    RTSCTS_OUT(2),
    /**
     * Combined modes are bitwise ORs of the single directions: RTSCTS 3 = 1|2, XONXOFF 12 = 4|8,
     * RTSCTS_XONXOFF 15 = 3|12.
     */
    RTSCTS(3),
    XONXOFF_IN(4),
    XONXOFF_OUT(8),
    XONXOFF(12),
    RTSCTS_XONXOFF(15);

    public final int getValue() {
        return this.value;
    }     
    private final int value;    
    eFlowControl(int value) {
        this.value = value;
    }

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eFlowControl n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }
}
