package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eMBFunction;

final class DiagnosticResult2 extends ModbusResult {

	private int subfunction;
	DiagnosticResult2()
	{
		this.function = eMBFunction.F08_Diagnostic;
		this.dataType = eDataType.BYTE;
	}
	DiagnosticResult2(DiagnosticRequest request)
	{
		this.function = eMBFunction.F08_Diagnostic;
		this.subfunction = request.getSubfunction();
		// Shares the request's data array, so a change through either object is seen by both.
		this.data = request.getData();
		this.slaveID = request.getSlaveID();
		this.dataType = eDataType.BYTE;
	}
	
	
}
