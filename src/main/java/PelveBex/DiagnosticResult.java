/*
 * Holds a diagnostic (function 8) result, copying the subfunction, request data and slave ID from
 * its DiagnosticRequest.
 */
package PelveBex;

import PelveBex.Enums.eMBFunction;

public class DiagnosticResult extends OperationResult {
	DiagnosticResult() {

	}

	DiagnosticResult(DiagnosticRequest request) {
		this.subFunction = request.getSubfunction();
		this.requestData = request.getData();
		this.slaveID = request.getSlaveID();
	}

	private int subFunction;
	private byte[] requestData;
	/**
	 * A package field that both constructors leave null until package code assigns it.
	 */
	byte[] resultData;

	/**
	 * @return the subFunction
	 */
	public int getSubFunction() {
		return subFunction;
	}

	/**
	 * @return the requestData
	 */
	public byte[] getRequestData() {
		return requestData;
	}

	/**
	 * @return the resultData
	 */
	public byte[] getResultData() {
		return resultData;
	}

	public eMBFunction getFunction() {
		return eMBFunction.F08_Diagnostic;
	}

}
