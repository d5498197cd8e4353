/*
 * Write functions as their own enum, including the two automatic write modes. Each code is copied
 * from the eMBFunction constant of the same name, and asMBFunction maps back, mirroring
 * eMBFunction.asWriteFunction.
 */
package PelveBex.Enums;

public enum eWriteFunction
{
    /**
     * The automatic modes carry -2 and -1, so getValue here can be negative, unlike in the read
     * enum.
     */
    Auto_Write_Coils (eMBFunction.Auto_Write_Coils.getValue()),
    Auto_Write_Register (eMBFunction.Auto_Write_Register.getValue()),
    F05_Write_Single_Coil (eMBFunction.F05_Write_Single_Coil.getValue()),
    F06_Write_Single_Register (eMBFunction.F06_Write_Single_Register.getValue()),
    /**
     * Declaration order here is 5, 6, 15, 16, while eMBFunction.asWriteFunction lists F16 before
     * F06; switch order has no effect, and the mapping stays one-to-one.
     */
    F15_Write_Multiple_Coils (eMBFunction.F15_Write_Multiple_Coils.getValue()),
    F16_Write_Multiple_Registers (eMBFunction.F16_Write_Multiple_Registers.getValue());

    private final int value;    
    private eWriteFunction(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }    

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eWriteFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }   
    
    public final eMBFunction asMBFunction(){
        switch(this){
            case Auto_Write_Coils:
                return eMBFunction.Auto_Write_Coils;
            case Auto_Write_Register:
                return eMBFunction.Auto_Write_Register;
            case F05_Write_Single_Coil:
                return eMBFunction.F05_Write_Single_Coil;
            case F06_Write_Single_Register:
                return eMBFunction.F06_Write_Single_Register;
            case F15_Write_Multiple_Coils:
                return eMBFunction.F15_Write_Multiple_Coils;
            case F16_Write_Multiple_Registers:
                return eMBFunction.F16_Write_Multiple_Registers;
        }
        return null;
    }     
    
}
