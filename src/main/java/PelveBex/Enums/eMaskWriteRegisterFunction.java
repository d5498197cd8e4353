/*
 * Single-constant view of the mask-write register function. Its code is read from the matching
 * eMBFunction constant, and asMBFunction converts back, so a round trip through
 * eMBFunction.asMaskWriteFunction returns the same constant.
 */
package PelveBex.Enums;

public enum eMaskWriteRegisterFunction
{
    F22_Mask_Write_Register (eMBFunction.F22_Mask_Write_Register.getValue());
    private final int value;    
    private eMaskWriteRegisterFunction(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }     

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eMaskWriteRegisterFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }    
    
    public final eMBFunction asMBFunction(){
        switch(this){
            case F22_Mask_Write_Register:
                return eMBFunction.F22_Mask_Write_Register;
        }
        return null;
    }    
    
}
