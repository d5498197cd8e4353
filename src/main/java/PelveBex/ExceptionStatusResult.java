/*
 * Holds the single status byte returned for an operation request, with function and slave ID
 * copied from the request. The byte stays 0 until setData is called.
 */
package PelveBex;

import PelveBex.Enums.eOperationFunction;

public class ExceptionStatusResult extends OperationResult {
	ExceptionStatusResult(OperationRequest request) {
		function = request.getFunction().asOperationFunction();
		this.slaveID = request.getSlaveID();
	}

	private eOperationFunction function;
	private byte data = 0;

	public eOperationFunction getFunction() {
		return function;
	}

	/**
	 * @return the data
	 */
	public byte getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	final void setData(byte data) {
		this.data = data;
	}

}
