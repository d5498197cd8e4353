/*
 * Maps CANopen data type names to integer codes and back; fromId scans every constant in
 * declaration order and returns the first whose code matches.
 */
package PelveBex.Enums;

public enum eCANopenDataTypes
{
    unsigned8(0), 
    unsigned16(1), 
    unsigned24(2), 
    unsigned32(3), 
    unsigned40(4), 
    unsigned48(5), 
    unsigned56(6), 
    unsigned64(7),
    /**
     * Codes are grouped by family: unsigned sizes 0-7, signed sizes 16-23, reals 32-33, then one
     * code each for the remaining types.
     */
    integer8(16), 
    integer16(17), 
    integer24(18),     
    integer32(19),     
    integer40(20),     
    integer48(21),     
    integer56(22),     
    integer64(23),     
    real32(32),     
    real64(33),
    bool(48),
    time_of_day(64),    
    visible_string(80),  
    domain(96); 
    
    private final int value;
    
    private eCANopenDataTypes(final int value) {
        this.value = value;
    }
    
    public final int getValue() {
        return this.value;
    }
    
    public static eCANopenDataTypes fromId(final int id) {
        for (final eCANopenDataTypes type : values()) {
            if (type.getValue() == id) {
                return type;
            }
        }
        // Reached when no constant has the code, e.g. fromId(8) falls in the gap after unsigned64;
        // callers get null, not an exception.
        return null;
    }
    
    public static String[] getEnumMember() {
        final String[] out = new String[values().length];
        int tmp = 0;
        for (final eCANopenDataTypes n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }
}
