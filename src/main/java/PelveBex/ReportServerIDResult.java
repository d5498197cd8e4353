/*
 * Holds the reply to a server ID report: function and slave ID come from the request at
 * construction, while server ID and run indicator status start at zero until set through
 * package-level setters.
 */
package PelveBex;

import PelveBex.Enums.eOperationFunction;

public class ReportServerIDResult extends OperationResult {

	ReportServerIDResult(OperationRequest pRequest) {
		super();
		
		// The request function is converted to its operation-function form and kept in this
		// class's own field.
		function = pRequest.getFunction().asOperationFunction();
		slaveID = pRequest.getSlaveID();
	}


	private eOperationFunction function;  
	public eOperationFunction getFunction() {
		return function;
	}

	private byte serverId = 0; 
	public byte getServerID() {
		return serverId;
	}
	final void setServerID(byte pValue) {
		serverId = pValue;
	}

	private byte runIndicatorStatus = 0;
	public byte getRunIndicatorStatus() {
		return runIndicatorStatus;
	}
	final void setRunIndicatorStatus(byte pValue) {
		runIndicatorStatus = pValue;
	}

	private byte[] additionalData = new byte[0]; 
	public byte[] getAdditionalData() {
		return additionalData;
	}
}
