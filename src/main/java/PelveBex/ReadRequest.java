package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eReadFunction;


/*
 * This class contains the Information for a Read Request
 * Those instances are used for the internal optimizing process
 * @category Internal
 */
public class ReadRequest extends ModbusRequest implements Comparable<ReadRequest> {
    
    /**
     * Leaves every field at its Java default; the unoptimized path in
     * ReadRequestCollection.optimize fills it through setters afterwards.
     */
    ReadRequest(){};
    
    /*
    * Initialize a new Instance of the ReadRequest
    * @category Internal
    * @param Slaveid Read Request from
    * @param Function ReadFunction (e.g. Holding Register)
    * @param readaddress Start Address for Read Access
    * @param dataformat The expected Dataformat
    */
    ReadRequest(int Slaveid, eReadFunction Function, int readaddress,eDataType dataformat){
        setFunction (Function.asMBFunction());
        // setReadAddress throws IllegalArgumentException for addresses outside 0..65535, so such
        // an address makes construction fail before any other field is set.
        setReadAddress (readaddress);
        setStartBit ((byte) 0);
        setTarget_Datatype (dataformat);
        setQuantity(0);
        slaveID = Slaveid;
        //optimize bit allocation
        if (Function == eReadFunction.F01_Read_Coils || Function == eReadFunction.F02_Read_Discrete_Inputs){
            // Coils and discrete inputs are single bits, so the passed dataformat is replaced by
            // BOOLEAN and the start bit is forced back to 0.
            setTarget_Datatype (eDataType.BOOLEAN);
            setStartBit ((byte) 0);
        }
    }
    
    /*
    * Initialize a new Instance of the ReadRequest
    * @category Internal
    * @param Slaveid Read Request from
    * @param Function ReadFunction (e.g. Holding Register)
    * @param readaddress Start Address for Read Access
    * @param dataformat The expected Dataformat
    * @param count Elements to read
    */
    ReadRequest(int Slaveid, eReadFunction Function, int readaddress,eDataType dataformat,int count){
        setFunction (Function.asMBFunction());
        setReadAddress (readaddress);
        setStartBit ((byte) 0);
        setTarget_Datatype (dataformat);
        setQuantity(count);
        slaveID = Slaveid;
        //optimize bit allocation
        if (Function == eReadFunction.F01_Read_Coils || Function == eReadFunction.F02_Read_Discrete_Inputs){
            // Same coercion as in the first constructor: for F01 and F02 the dataformat argument
            // is ignored.
            setTarget_Datatype (eDataType.BOOLEAN);
            setStartBit ((byte) 0);
        }
    }
    
    /*
    * Initialize a new Instance of the ReadRequest
    * Familiar constructor that fully supports a strongly typed read data
    * the startbit determine the Datahandling
    * @category Internal
    * @param Slaveid Read Request from
    * @param Function ReadFunction (e.g. Holding Register)
    * @param readaddress Start Address for Read Access
    * @param dataformat The expected Dataformat
    * @param Count Elements to read
    * @param startbit start bit
    */
    ReadRequest(int Slaveid, eMBFunction Function, int readaddress, eDataType dataformat, int Count, byte startbit){
        setFunction (Function);
        setReadAddress (readaddress);
        setStartBit (startbit);
        setTarget_Datatype (dataformat);
        setQuantity(Count);
        setStartBit (startbit);
        slaveID = Slaveid;
        //optimize bit allocation
        switch (Function){
            // For F01 and F02 the given dataformat and startbit are overridden. A caller that
            // needs the original values must set them again after construction, as the copy in
            // ReadRequestCollection.optimize does.
            case F01_Read_Coils:
                setTarget_Datatype (eDataType.BOOLEAN);
                setStartBit ((byte) 0);
                break;
            case F02_Read_Discrete_Inputs:
                setTarget_Datatype (eDataType.BOOLEAN);
                setStartBit ((byte) 0);
                break;
        }
    }
    
    /*
    * Gets the Request Key
    * @category Internal
    * @return RequestKey as String
    */
    public String getRequestKey (){
        return requestKey;
    }
    
    /*
     * sets the Request Key
     */
    public void setRequestKey(String Key){
        requestKey = Key;
    }
    
    /*
    * Shows information about the Request
    * Info contain: key, Count, datatype, FunctionName, Readaddress, Slaveid
    * @category Public
    * @return Readitem as a string
    */
    @Override
    public String toString (){
        
        java.lang.StringBuilder result = new StringBuilder();
        
        // The key prefix is left out when the key is null or empty.
        if (requestKey != null && !requestKey.isEmpty()){
            result.append(requestKey);
            result.append(" => ");
        }
        result.append("reading ");
        result.append(String.valueOf(quantity));
        result.append(" ");
        result.append(String.valueOf(targetDatatype));
        result.append(" from ");
        
        switch (getFunction()) {
            case F01_Read_Coils:
                result.append("Coils");
                break;
            case F02_Read_Discrete_Inputs:
                result.append("Discrete Inputs");
                break;
            case F03_Read_Holding_Registers:
                result.append("Holding Registers");
                break;
            case F04_Read_Input_Register:
                result.append("Input Registers");
                break;
            default:
                result.append("undefined Area");
                break;
        }
        
        result.append(" at Address ");
        result.append(String.valueOf(startAddress));
        result.append(" and SlaveID ");
        result.append(String.valueOf(slaveID));
        
        return result.toString();
    }
    
    /*
    * Gets the Readaddress of the RequestInformation
    * @category Internal
    * @return Address as int
    */
    public int getReadAddress (){
        return startAddress;
    }
    
    /*
    * Sets the Readaddress of the RequestInformation
    * @category Internal
    * @param Address as int
    */
    public void setReadAddress (int address){
        // The range 0..65535 is the 16-bit Modbus address space.
        if (address >= 0 && address <= 65535){
            startAddress = address;
        }else{
            throw new IllegalArgumentException("The desired address is out of range! " +
                    "There are only values between 0 and 65535 allowed.");
        }
    }
    
    /*
    * is used internally to sort the Request array
    * @category Internal
    */
    long sortKey;
    
    /**
     * Orders by sortKey alone. Requests with equal sortKey compare as 0, and since Arrays.sort on
     * objects is stable they keep their order in the array.
     */
    @Override
    public int compareTo(ReadRequest other) {
        int result = 0;
        if (sortKey < other.sortKey){
            result = -1;
        }else if (sortKey == other.sortKey){
            result = 0;
        }else if (sortKey > other.sortKey){
            result = 1;
        }
        return result;
    }
    
}
