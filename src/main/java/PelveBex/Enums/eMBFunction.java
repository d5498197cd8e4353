/*
 * Lists Modbus function codes, two automatic write modes and a catch-all user function, and
 * converts each constant to the narrower enum for its kind: read, write, read-write, mask-write or
 * operation. The narrower enums copy their codes from these constants, so getValue gives the same
 * number on both sides of a conversion. getEnum goes from a raw code to a constant. Each as...
 * method returns null for constants outside its kind; F43_CANopen_Encapsulated_Transport belongs
 * to none of them, so every as... method returns null for it.
 */
package PelveBex.Enums;

public enum eMBFunction
{
    /**
     * The negative values and UserFunction's 9999 lie outside all the numbered codes, so getEnum's
     * exact-match loop can still find them without clashing.
     */
    Auto_Write_Coils (-2),   
    Auto_Write_Register (-1),
    F01_Read_Coils (1),
    F02_Read_Discrete_Inputs (2),
    F03_Read_Holding_Registers (3),
    F04_Read_Input_Register (4),
    F05_Write_Single_Coil (5),
    F06_Write_Single_Register (6),
    F07_Read_Exception_status (7),
    F08_Diagnostic (8),
    F11_Get_Com_event_counter (11),
    F12_Get_Com_Event_Log (12),
    F15_Write_Multiple_Coils (15),
    F16_Write_Multiple_Registers (16),
    F17_Report_Server_ID (17),
    F22_Mask_Write_Register (22),
    F23_Read_Write_Multiple_Registers (23),
    F43_CANopen_Encapsulated_Transport (43),
    UserFunction (9999);

    private final int value;    
    private eMBFunction(int value) {
        this.value = value;
    }

    /**
     * Returns null for any constant that is not one of the four read functions; for example,
     * F05_Write_Single_Coil.asReadFunction() is null.
     */
    public final eReadFunction asReadFunction(){
        switch(this){
            case F01_Read_Coils:
                return eReadFunction.F01_Read_Coils;
            case F02_Read_Discrete_Inputs:
                return eReadFunction.F02_Read_Discrete_Inputs;
            case F03_Read_Holding_Registers:
                return eReadFunction.F03_Read_Holding_Registers;
            case F04_Read_Input_Register:
                return eReadFunction.F04_Read_Input_Register;
        }
        return null;
    }
    
    public final eWriteFunction asWriteFunction(){
        switch(this){
            case Auto_Write_Coils:
                return eWriteFunction.Auto_Write_Coils;
            case Auto_Write_Register:
                return eWriteFunction.Auto_Write_Register;
            case F05_Write_Single_Coil:
                return eWriteFunction.F05_Write_Single_Coil;
            case F15_Write_Multiple_Coils:
                return eWriteFunction.F15_Write_Multiple_Coils;
            case F16_Write_Multiple_Registers:
                return eWriteFunction.F16_Write_Multiple_Registers;
            case F06_Write_Single_Register:
                return eWriteFunction.F06_Write_Single_Register;
        }
        return null;
    }
    
    public final eReadWriteFunction asReadWriteFunction(){
        switch(this){
            case F23_Read_Write_Multiple_Registers:
                return eReadWriteFunction.F23_Read_Write_Multiple_Registers;
        }
        return null;
    }
    
    public final eMaskWriteRegisterFunction asMaskWriteFunction()
    {
        switch(this){
            case F22_Mask_Write_Register:
                return eMaskWriteRegisterFunction.F22_Mask_Write_Register;
        }
        return null;
    }
    
    public final eOperationFunction asOperationFunction(){
        switch (this){
            case UserFunction:
                return eOperationFunction.UserFunction;
            case F07_Read_Exception_status:
                return eOperationFunction.F07_Read_Exception_status;
            case F17_Report_Server_ID:
                return eOperationFunction.F17_Report_Server_ID;                
            case F08_Diagnostic:
                return eOperationFunction.F08_Diagnostic;
            case F11_Get_Com_event_counter:
                return eOperationFunction.F11_Get_Com_event_counter;
            case F12_Get_Com_Event_Log:
                return eOperationFunction.F12_Get_Com_Event_Log;     
                    
        }
        return null;
    }

    public final int getValue() {
        return this.value;
    }     
    
    /**
     * Linear search that returns the first constant with this code; a user function code
     * (65-127) gives UserFunction, and any other code null.
     */
    public static eMBFunction getEnum(int id) {
        // This check runs before the loop, so a code such as 100 maps to UserFunction; getValue on
        // the result then gives 9999, and the original code is not kept.
        if (id >= 65 && id <= 127)
            return UserFunction;
        for (final eMBFunction func : values()) {
            if ( func.getValue() == id)
                return func;
        }
        return null;
    }

    /**
     * Names come back in declaration order in a fresh array on each call; index i matches
     * values()[i], not getValue.
     */
    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eMBFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }    
    
}
