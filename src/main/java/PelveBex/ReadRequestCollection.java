package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
*Defines a Collection for the Reading Values from the PLC
*@category Public API 
*/
public class ReadRequestCollection {
    
    /*
    * Initialize a new Instace of the ReadRequestCollection
    * @category Public
    */
    public ReadRequestCollection(){
        requestsByKey = new HashMap<>();
        optimizedRequests = new ArrayList<>();
        requestArray = new ReadRequest[0];
        results = new ReadResultCollection();
        upToDate = false;
        optimized = false;
        optimizeEnabled = false;
        lock = new ReentrantLock();
    }
    
    // Private Variables
    private HashMap<String, ReadRequest> requestsByKey;
    private ArrayList<ReadRequest> optimizedRequests;
    private ReadRequest[] requestArray;
    private ReadResultCollection results;
    private boolean upToDate;
    private boolean optimized;
    private boolean optimizeEnabled;
    private ReentrantLock lock;
    
    /*
    * Shows information about the Collection
    * in that case the number of items, just for debugging and consol output
    * @category Public
    * @return Collectioninfo as a string
    */
    @Override
    public String toString (){
        StringBuilder result = new StringBuilder();
        result.append(getClass().toString());
        result.append(" with ");
        result.append(requestsByKey.size());
        result.append(requestsByKey.size() == 1 ? " Item" : " Items");
        return result.toString();
    }
    
    /*
    * True when this Collection in an Optimized States
    * @category Public
    * @return IsOptimize
    */
    public boolean getIsOptimize (){
        return optimized;
    }
    
    /*
    * Enables or disables the optimizing of the requests
    * @category Public
    * @param Optimize Enabler
    */
    public void setOptmize (boolean optimize){
        // This does not clear upToDate, so a change only takes effect at the next optimize call
        // after an add or remove.
        optimizeEnabled = optimize;
    }
    
    /*
    * Gets all the Requests inside the Collection
    * @category Public
    * @return ReadRequests
    */
    public ReadRequest[] getReadRequests (){
        return requestsByKey.values().toArray(new ReadRequest[requestsByKey.size()]);
    }
    
    /*
    * Add a new Readitemrequest for Reading to PLC-Values
    * @category Public
    * @param key REQUIRED! must be unique. Key used for EventHandlers and Calls
    * @param request
    * @return Loading successful
    */
    public boolean addReadRequest (String key, ReadRequest request){
        try{
            lock.lock();
            // The key is written into the request before validation, so a rejected request still
            // carries the key.
            request.setRequestKey(key);
            //throw an exception when requestKey is empty
            if (request.getRequestKey() == null || request.getRequestKey().isEmpty()){
                throw new IllegalArgumentException("the RequestKey is empty!" + 
                        " please use a unique RequestKey!");
            }
            //throw an exception when requestKey is already in use
            if (requestsByKey.containsKey(request.getRequestKey())){
                throw new IllegalArgumentException("the RequestKey is already in use!" +
                        " please use a unique RequestKey!");
            }
            //it is not possible to pass an item with a count < 1
            if (request.getQuantity() <= 0){
                throw new IllegalArgumentException("It is not possible pass a Quantity" + 
                        " less than 1!");
            }
            //it is not possible to pass an readaddress less than 0
            if (request.getReadAddress() < 0){
                throw new IllegalArgumentException ("It is not possible pass a read adress" +
                        " less than 0!");
            }
            try{
                // Clearing both flags makes the next optimize rebuild optimizedRequests and
                // results from scratch.
                optimized = false;
                upToDate = false;
                if (requestArray.length > 0){
                    requestArray = new ReadRequest[0];
                }
                requestsByKey.put(request.getRequestKey(), request);
                return true;
            } catch (Exception ex) {}
            return false;
        }finally{
            lock.unlock();
        }
    }
    
    /*
    * Removes the associated Request to the reqkey from the Requestlist
    * @category Public
    * @param reqkey RequestKey
    * @return Item deleted
    */
    public boolean removeReadItemRequest (String reqkey){
        try {
            lock.lock();
            if( reqkey == null || reqkey.isEmpty()){
                throw new IllegalArgumentException ("the RequestKey is empty!" +
                        " please use a unique RequestKey!");
            }
            // An unknown key returns false and leaves the flags untouched, so no rebuild is
            // forced.
            if (!requestsByKey.containsKey (reqkey)){
                return false;
            }
            requestsByKey.remove (reqkey);
            optimized = false;
            upToDate = false;
        } finally {
            lock.unlock();
        }
        return true;
    }
    
    
    // Internal Methods
    /*
    * True when this Collection is Up to Date-Status
    * @category Internal
    * @return UpToDate as boolean
    */    
    final boolean isUpToDate(){
        return upToDate;
    }
    
    /*
    * Gets the Array of Optimized ReadRequests
    * @category Internal
    * @return Array of ReadRequest
    */
     final ReadRequest[] getOptimizedRequests (){
        return optimizedRequests.toArray(new ReadRequest[optimizedRequests.size()]);
    }
     
    /*
    * Gets the Array of ReadRequests
    * @category Internal
    * @return Array of ReadRequest
    */
    final ReadRequest[] getAllRequests (){
        return requestsByKey.values().toArray(new ReadRequest[requestsByKey.size()]);
    }
    
    /*
    * Optimises the ReadRequests by merging consecutive requests of the same slave and function
    * exposes the Results of the Single Read Request
    * @category Internal
    */
    final void optimize (eRegisterMode RMode){
        // Holds the lock, so no request is added or removed while the lists are rebuilt.
        lock.lock();
        try {
         // Runs only when requests were added or removed since the last run. Otherwise
         // optimizedRequests and results are reused unchanged.
         if (!upToDate){
            // Both lists are rebuilt together, because the requestIndex values stored in results are indices
            // into optimizedRequests.
            results.clearResults();
            optimizedRequests.clear();
            //optimize, if feactures enabled
            if (optimizeEnabled){
                //make the array, simple copy
                ReadRequest[] Requestarray = requestsByKey.values().toArray(new ReadRequest[requestsByKey.values().size()]);
                //copy every request into a new instance
                for (int i = 0; i < requestsByKey.size(); i++){
                    // The result is registered with the caller's request, while the merging below
                    // works on the copy made here.
                    results.addResult(Requestarray[i]);
                    // The copy is what gets merged and resized below, so the caller's request
                    // keeps its own address and settings. The constructor forces BOOLEAN and start
                    // bit 0 for F01/F02; the setters that follow restore h and e from the source.
                    ReadRequest Request = new ReadRequest(Requestarray[i].slaveID,
                            Requestarray[i].getFunction(),
                            Requestarray[i].startAddress,
                            Requestarray[i].targetDatatype,
                            Requestarray[i].quantity,
                            Requestarray[i].startBit);
                    Request.setByteOrder(Requestarray[i].byteOrder);
                    Request.setFunction(Requestarray[i].getFunction());
                    Request.tag = Requestarray[i].tag;
                    Request.requestKey = Requestarray[i].requestKey;
                    Request.setQuantity(Requestarray[i].quantity);
                    Request.setReadAddress(Requestarray[i].startAddress);
                    Request.setRequestKey(Requestarray[i].requestKey);
                    Request.setSlaveID(Requestarray[i].slaveID);
                    Request.setStartBit(Requestarray[i].startBit);
                    Request.setTag(Requestarray[i].tag);
                    Request.setTarget_Datatype(Requestarray[i].targetDatatype);
                        //now copy the settings
                    Request.setByteOrder(Requestarray[i].getByteOrder());
                    Request.setStartBit(Requestarray[i].getStartBit());
                    Request.setQuantity(Requestarray[i].getQuantity());
                    //Save the new ReadRequest for further actions
                    Requestarray[i] = Request;
                }
                
                //Create internal order item for Processing
                for (int i = 0; i < Requestarray.length; i++){
                    // Packs slave, function and address into one number, so one sort groups by
                    // slave, then function, then address. The address is at most 65535 and never
                    // reaches the function digits. Example: slave 1, function 3, address 100 gives
                    // 200000000000 + 3000000 + 100 = 200003000100.
                    long SlaveID = ((Requestarray[i].getSlaveID() + 1) * 100000000000L);
                    long Function = Requestarray[i].getFunction().getValue() * 1000000L;
                    long Address = (long)Requestarray[i].getReadAddress();
                    Requestarray[i].sortKey = SlaveID + Function + Address;
                }

                //Sort the Requestarray
                Arrays.sort(Requestarray);
                int I = 0;
                for (ReadRequest Rq : Requestarray){
                    boolean CanAdd = false;
                    //Sort Conditions: SlaveID Equals and MBFunction Equals
                    if (optimizedRequests.size() > 0 
                            && optimizedRequests.get(I - 1).getFunction() == Rq.getFunction() 
                            && optimizedRequests.get(I - 1).getSlaveID() == Rq.getSlaveID()){
                        //check read region, depending on the function
                        if (Rq.getFunction() == eMBFunction.F01_Read_Coils 
                                || Rq.getFunction() == eMBFunction.F02_Read_Discrete_Inputs){
                            //if the Modbus function is discrete or coils data is counted in bits
                            int Length = optimizedRequests.get(I - 1).getQuantity();
                            // Bit merge window: ra = previous start + n - (n % 2016), where n is
                            // the previous quantity. Example: start 0 and quantity 10 give ra = 0,
                            // so a request starting at 126 or below is merged. Quantity 2020 gives
                            // ra = 2016 and a limit of 2142.
                            int ra =  optimizedRequests.get(I - 1).getReadAddress() + Length;
                            Length = Length % 2016;
                            ra = ra - Length;
                            if (Rq.getReadAddress()<= ra +126) {
                                CanAdd = true;
                            }
                        }else{
                            //if the Modbus function is holding or input register
                            int addaddresslenth = 0;
                            switch (RMode){
                                //using the 16Bit Register Format to calculate the Registercount
                                case _16Bit:
                                    addaddresslenth = core.registerCount (optimizedRequests.get(I - 1).getTarget_Datatype(), optimizedRequests.get(I - 1).getQuantity());
                                    break;
                                //using the 32Bit Register Format to calculate the Registercount
                                case _32Bit:
                                    addaddresslenth = core.doubleWordCount (optimizedRequests.get(I - 1).getTarget_Datatype(), optimizedRequests.get(I - 1).getQuantity());
                                    break;
                            }
                            // Same rule counted in registers or double words, with step 126.
                            // Example: previous start 100 covering 10 registers gives ra = 100, so
                            // requests starting at 226 or below are merged.
                            int Length = optimizedRequests.get(I - 1).getReadAddress() + addaddresslenth;
                            int ra =  Length;
                            Length = addaddresslenth % 126;
                            ra = ra - Length;
                            if (Rq.getReadAddress() <= ra + 126) {
                                CanAdd = true;
                            }
                        }
                    }
                    // Check the Sort Conditions and merge the value into the last element in the List
                    if (optimizedRequests.size() > 0 && CanAdd){
                        ReadRequest data = optimizedRequests.get(I - 1);
                        //Readaddress smaller as the last entry, so exchange the value
                        if (data.getReadAddress() > Rq.getReadAddress()){
                            data.setReadAddress(Rq.getReadAddress());
                        }
                        int maxadresse = 0;

                        //only possible for holding and input register the convert to a bit based information
                        if (Rq.targetDatatype == eDataType.BOOLEAN && 
                                (Rq.getFunction() == eMBFunction.F03_Read_Holding_Registers || Rq.getFunction() == eMBFunction.F04_Read_Input_Register)){
                            switch (RMode){
                                case _16Bit:
                                    maxadresse = Rq.getReadAddress() + core.registerCount(eDataType.BYTE, 
                                            core.bitsToBytes(Rq.getStartBit(), Rq.getQuantity()));
                                    break;
                                case _32Bit:
                                    maxadresse = Rq.getReadAddress() + core.doubleWordCount(eDataType.BYTE, 
                                            core.bitsToBytes(Rq.getStartBit(), Rq.getQuantity()));
                                    break;
                            }
                        }else{
                            switch (RMode){
                                case _16Bit:
                                    maxadresse = Rq.getReadAddress() + core.registerCount(Rq.targetDatatype, Rq.getQuantity());
                                    break;
                                case _32Bit:
                                    maxadresse = Rq.getReadAddress() + core.doubleWordCount(Rq.targetDatatype, Rq.getQuantity());
                                    break;
                            }
                        }
                        //get the maximum addressrange for reading
                        if (maxadresse > (data.getReadAddress() + data.getQuantity())){
                            data.setQuantity(maxadresse - data.getReadAddress());
                        }
                        //Optimize the ReadRequest Array
                        optimizedRequests.set(I - 1, data);
                        //Sort conditions didn't matched so add the current readrequest
                    }else{
                        // A request that cannot merge starts a new entry. It is the copied object,
                        // so resizing it below leaves the caller's request untouched.
                        optimizedRequests.add(Rq);
                        //as discret and coils
                        if (Rq.getFunction() == eMBFunction.F01_Read_Coils || Rq.getFunction() == eMBFunction.F02_Read_Discrete_Inputs){
                            optimizedRequests.get(I).targetDatatype = eDataType.BOOLEAN;
                            // as holding or input register so please optimize by the datatype
                        }else if (Rq.getFunction() == eMBFunction.F03_Read_Holding_Registers || Rq.getFunction() == eMBFunction.F04_Read_Input_Register ){
                            //boolean values are read as bytes
                            if (Rq.getTarget_Datatype() == eDataType.BOOLEAN){
                                switch (RMode){
                                    case _16Bit:
                                        Rq.setQuantity(core.registerCount(eDataType.BYTE, core.bitsToBytes(Rq.getStartBit(), Rq.getQuantity())));
                                        break;
                                    case _32Bit:
                                        Rq.setQuantity(core.doubleWordCount(eDataType.BYTE, core.bitsToBytes(Rq.getStartBit(), Rq.getQuantity())));
                                        break;
                                }
                            }else{
                                switch (RMode){
                                    case _16Bit:
                                        Rq.setQuantity(core.registerCount(Rq.getTarget_Datatype(), Rq.getQuantity()));
                                        break;
                                    case _32Bit:
                                        Rq.setQuantity(core.doubleWordCount(Rq.getTarget_Datatype(), Rq.getQuantity()));
                                        break;
                                }
                            }
                            //Dataformat by default
                            //UInteger (RegisterMode.32Bit) or UShort (RegisterMode.16Bit)
                            optimizedRequests.get(I).setTarget_Datatype (RMode.equals(eRegisterMode._16Bit) ? eDataType.USHORT :  eDataType.UINTEGER );
                        }
                        I++;
                    }
                    // Create or change the ReadResult Values for Feedback
                    ReadResult rr = results.getReadItemResult(Rq.getRequestKey());
                    // requestIndex becomes the index in optimizedRequests of the entry that covers this
                    // request, whether the request was merged into it or added as it.
                    rr.requestIndex = optimizedRequests.size() - 1;
                    results.replaceResult (Rq.getRequestKey(), rr);
                }
                //Finalise optimizing when it has been optimized
                optimized = true;
                //Complete the process when the optimize is been processed
                upToDate = true;
                //optimizing disabled
            } else {
                //make the array, simple copy
                ReadRequest[] requestarray = requestsByKey.values().toArray(new ReadRequest[requestsByKey.size()]);
                //copy every request with its size in bytes
                for (int i = 0; i < requestsByKey.size(); i++ ){
                    ReadRequest Rq = requestarray[i];
                    ReadRequest newRq = new ReadRequest();
                    newRq.setSlaveID(Rq.getSlaveID());
                    newRq.setByteOrder(Rq.getByteOrder());
                    newRq.setStartBit(Rq.getStartBit());
                    // getDataTypeSize times the quantity becomes the quantity. Example: FLOAT with
                    // quantity 3 gives 4 * 3 = 12.
                    newRq.setQuantity(getDataTypeSize(Rq.getTarget_Datatype()) * Rq.getQuantity());
                    newRq.setFunction (Rq.getFunction());
                    newRq.setReadAddress (Rq.getReadAddress());
                    newRq.setTag (Rq.getTag());
                    newRq.setTarget_Datatype (Rq.getTarget_Datatype());
                    newRq.setRequestKey(Rq.getRequestKey());
                    optimizedRequests.add (newRq);
                    results.addResult (Rq);
                    // Create or change the ReadResult Values for Feedback
                    ReadResult rr = results.getReadItemResult(newRq.getRequestKey());
                    rr.requestIndex = optimizedRequests.size() - 1;
                }
                // optimized stays false, so getIsOptimize reports that no merging took place,
                // while upToDate still blocks a rebuild.
                optimized = false;
                upToDate = true;
            }
        }
        } finally {
            lock.unlock();
        }
    }
    
    /**
    * Gets the reference to the Internal ResultCollection
    * @category Internal
    * @return ReadResultCollection
    */
    final ReadResultCollection getResults(){
        return results;
    }
    
    /*
    * Gets the size of the datatype in bytes
    * @category Internal
    * @param Datatype
    * @return Sizeofdatatype as int
    */
    private static int getDataTypeSize(eDataType v){
        int ret = 1;
        try {
            // A null datatype makes the switch throw NullPointerException, which the catch turns
            // into -1. Any type not listed keeps the size 1.
            switch (v){
                case BOOLEAN:
                case BYTE:
                case UBYTE:
                    ret = 1;
                    break;
                case PLC_BCD16:
                case PLC_INT:
                case PLC_WORD:
                case SHORT:
                case USHORT:
                    ret = 2;
                    break;
                case PLC_BCD32:
                case PLC_DINT:
                case PLC_DWORD:
                case FLOAT:
                case INTEGER:
                case UINTEGER:
                    ret = 4;
                    break;
                case DOUBLE:
                case ULONG:
                case LONG:
                case PLC_LINT:
                case PLC_LWORD:
                    ret = 8;
                    break;
                default:
                    break;
            }
            return ret;
        } catch (Exception ex) {
            return -1;
        }
    }
    
}
