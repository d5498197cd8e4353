/*
 * Subset of eMBFunction holding the functions that are not read, write, read-write or mask-write:
 * exception status, diagnostic, the two com-event requests, server ID, and UserFunction. Each code
 * is copied from the eMBFunction constant of the same name. asMBFunction maps back, mirroring
 * eMBFunction.asOperationFunction.
 */
package PelveBex.Enums;

public enum eOperationFunction
{
    F07_Read_Exception_status (eMBFunction.F07_Read_Exception_status.getValue()),
    F08_Diagnostic (eMBFunction.F08_Diagnostic.getValue()),
    F11_Get_Com_event_counter (eMBFunction.F11_Get_Com_event_counter.getValue()),
    F12_Get_Com_Event_Log (eMBFunction.F12_Get_Com_Event_Log.getValue()),    
    F17_Report_Server_ID (eMBFunction.F17_Report_Server_ID.getValue()),
    /**
     * UserFunction carries 9999, not a code from 65-127, so the specific user code cannot be
     * recovered from this constant.
     */
    UserFunction (eMBFunction.UserFunction.getValue());

    private final int value;    
    private eOperationFunction(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }    

    public static String[] getEnumMember() {
        String[] out = new String[values().length];
        int tmp = 0;
        for (final eOperationFunction n : values()) {
            out[tmp] = n.toString();
            ++tmp;
        }
        return out;
    }    
    
    public final eMBFunction asMBFunction(){
        switch(this){
            case F07_Read_Exception_status:
                return eMBFunction.F07_Read_Exception_status;
            case F08_Diagnostic:
                return eMBFunction.F08_Diagnostic;
            case F11_Get_Com_event_counter:
                return eMBFunction.F11_Get_Com_event_counter;
            case F12_Get_Com_Event_Log:
                return eMBFunction.F12_Get_Com_Event_Log;
            case F17_Report_Server_ID:
                return eMBFunction.F17_Report_Server_ID;
            case UserFunction:
                return eMBFunction.UserFunction;
        }
        return null;
    }      
    
}
