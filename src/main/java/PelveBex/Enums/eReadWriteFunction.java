/*
 * Single-constant view of the combined read-write multiple registers function, with code 23 copied
 * from eMBFunction. asMBFunction converts back and eMBFunction.asReadWriteFunction converts here,
 * so the two enums round-trip.
 */
package PelveBex.Enums;

public enum eReadWriteFunction
{
    F23_Read_Write_Multiple_Registers (eMBFunction.F23_Read_Write_Multiple_Registers.getValue());

    private final int value;    
    private eReadWriteFunction(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }     

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eReadWriteFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }   
    
    public final eMBFunction asMBFunction(){
        switch(this){
            case F23_Read_Write_Multiple_Registers:
                return eMBFunction.F23_Read_Write_Multiple_Registers;
        }
        // Java requires this return because the switch has no default, even though the one
        // constant is covered.
        return null;
    }    
}
