package PelveBex;

import PelveBex.Enums.eOperationFunction;

public class UserFunctionResult extends OperationResult {
    //Angefragte UserFunction
    private eOperationFunction function;
    UserFunctionResult(){}
    /**
     * Copies the function, request data and slave id from the request. The request data array
     * reference is stored, not duplicated.
     */
    UserFunctionResult(OperationRequest request){
         this.function = request.getFunction().asOperationFunction();
         this.requestData = request.getRequestData();
         this.slaveID = request.getSlaveID();
    }

    /**
     * Gets the user function.
     */
    public eOperationFunction getFunction() {
        return function;
    }

    //Request data
    private byte[] requestData = new byte[0];

    /**
     * Get the request data.
     */
    public byte[] getRequestData() {
        return requestData;
    }

    //Antwortdaten
    private byte[] resultData = new byte[0];

    /**
     * Get the result data of the user function result.
     */
    public byte[] getResultData() {
        return resultData;
    }

    final void setResultData(byte[] data)
    {
        this.resultData = data;
    }


}
