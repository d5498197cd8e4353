/*
 * The four read functions as their own enum, each code copied from the eMBFunction constant of the
 * same name. asMBFunction and eMBFunction.asReadFunction convert between the two for these four
 * constants.
 */
package PelveBex.Enums;

public enum eReadFunction
{
    /**
     * Codes run 1 to 4 in declaration order, so index i in getEnumMember corresponds to code i+1.
     */
    F01_Read_Coils (eMBFunction.F01_Read_Coils.getValue()),
    F02_Read_Discrete_Inputs (eMBFunction.F02_Read_Discrete_Inputs.getValue()),
    F03_Read_Holding_Registers (eMBFunction.F03_Read_Holding_Registers.getValue()),
    F04_Read_Input_Register (eMBFunction.F04_Read_Input_Register.getValue());

    private final int value;    
    private eReadFunction(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }     

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eReadFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }    
    
    public final eMBFunction asMBFunction(){
        switch(this){
            case F01_Read_Coils:
                return eMBFunction.F01_Read_Coils;
            case F02_Read_Discrete_Inputs:
                return eMBFunction.F02_Read_Discrete_Inputs;
            case F03_Read_Holding_Registers:
                return eMBFunction.F03_Read_Holding_Registers;
            case F04_Read_Input_Register:
                return eMBFunction.F04_Read_Input_Register;
        }
        // Unreachable for the declared constants, but Java requires this return because the switch
        // has no default.
        return null;
    }        
}
