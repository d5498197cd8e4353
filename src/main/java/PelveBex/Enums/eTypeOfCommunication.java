/*
 * Transport kinds with codes 0 to 4 in declaration order, so getValue equals ordinal here;
 * getEnumMember lists the names in that same order.
 */
package PelveBex.Enums;

public enum eTypeOfCommunication
{
    TCP(0),
    UDP(1),
    RTU(2),
    RTU_over_TCP(3),
    ASCII(4);

    public final int getValue() {
        return this.value;
    }     
    private final int value;    
    eTypeOfCommunication(int value) {
        this.value = value;
    }

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eTypeOfCommunication n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }
}
