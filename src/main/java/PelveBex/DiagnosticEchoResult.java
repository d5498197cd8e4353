/*
 * Builds the result of a Modbus diagnostic (function 08) call, either empty or echoing a request's
 * subfunction, data and slave ID as bytes.
 */
package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;

final class DiagnosticEchoResult extends ModbusResult {

	private int subfunction;
	DiagnosticEchoResult()
	{
		this.function = eMBFunction.F08_Diagnostic;
		this.dataType = eDataType.BYTE;
	}
	DiagnosticEchoResult(DiagnosticRequest request)
	{
		this.function = eMBFunction.F08_Diagnostic;
		this.subfunction = request.getSubfunction();
		// Keeps the request's array itself, not a copy.
		this.data = request.getData();
		this.slaveID = request.getSlaveID();
		this.dataType = eDataType.BYTE;
	}
	
	
}
