package PelveBex;

import PelveBex.Enums.eByteOrder;

public class WriteResult extends ModbusResult {
    /**
     * The quality starts as UNDEFINED until a response sets it. The byte order, quantity and slave
     * id are copied from the request.
     */
    WriteResult(WriteRequest request){
        //Übertrage den function type von der eFunctionTyp der Anfrage
        this.function = request.getFunction();
        this.quantity = ((WriteRequest)request).quantity;
        this.quality = OperationResult.eQuality.UNDEFINED;
        this.byteOrder = request.getByteOrder();
        this.slaveID = request.getSlaveID();
    }

    //eByteOrder der Antwort (ist immer die Byteorder der Anfrage)
    public eByteOrder getByteOrder()
    {
        return byteOrder;
    }
}
