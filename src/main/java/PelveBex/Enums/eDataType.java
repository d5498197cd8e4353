package PelveBex.Enums;

/**
 * Generic value types. The codes do not follow declaration order (UBYTE is 18, ULONG 19), so use
 * getValue rather than ordinal.
 */
public enum eDataType
{
    BOOLEAN(0),
    BYTE(1),
    UBYTE(18),
    SHORT(2),
    USHORT(3),
    INTEGER(4),
    UINTEGER(5),
    LONG(6),
    ULONG(19),
    FLOAT(7),
    DOUBLE(8),
    STRING(9),    
    PLC_INT(10),
    PLC_DINT(11),
    PLC_LINT(12),
    PLC_WORD(13),
    PLC_DWORD(14),
    PLC_LWORD(15),
    PLC_BCD16(16),
    PLC_BCD32(17);

    public final int getValue() {
        return this.value;
    }     
    private final int value;    
    eDataType(int value) {
        this.value = value;
    }

    /**
     * Names come out in declaration order, so UBYTE is listed right after BYTE.
     */
    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eDataType n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }    
    
}
