/*
 * Result of a combined read/write register request; the constructor copies the request's read and
 * write start addresses, quantity, start bit, data type, byte order and slave ID, and starts with
 * UNDEFINED quality.
 */
package PelveBex;

public class ReadWriteRegisterResult extends ReadResult {

	ReadWriteRegisterResult(ReadWriteRegisterRequest pRequest) {
		super();

		startBit = pRequest.getStartBit();
		function = pRequest.getFunction();
		startRegister = pRequest.startAddress;
		writeStartRegister = pRequest.writeStartAddress;
		quantity = pRequest.getQuantity();
		startBit = pRequest.getStartBit();
		tag = pRequest.getTag();
		targetDatatype = pRequest.getTarget_Datatype();
		quality = eQuality.UNDEFINED;
		byteOrder = pRequest.getByteOrder();
		writeStartRegister = pRequest.writeStartAddress;
		slaveID = pRequest.getSlaveID();
	}

}
