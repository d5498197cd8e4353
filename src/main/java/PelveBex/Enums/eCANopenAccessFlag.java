/*
 * Two CANopen access directions, read and write, with codes 0 and 1, and a helper that lists their
 * names in declaration order.
 */
package PelveBex.Enums;

public enum eCANopenAccessFlag
{
    read(0), 
    write(1);
    
    private final int value;
    
    private eCANopenAccessFlag(final int value) {
        this.value = value;
    }
    
    public final int getValue() {
        return this.value;
    }
    
    public static String[] getEnumMember() {
        final String[] out = new String[values().length];
        int tmp = 0;
        for (final eCANopenAccessFlag n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }
}
