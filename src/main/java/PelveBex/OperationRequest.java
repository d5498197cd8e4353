package PelveBex;

import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eOperationFunction;

import java.util.Locale;

/**
 * A request given by its function alone (F07, F11, F12, F17), or a user function with its code
 * and data.
 */
public class OperationRequest extends ModbusRequest {

	int userFunctionCode;

	OperationRequest(int slaveID, eOperationFunction function) {
		setFunction(function.asMBFunction());
		this.slaveID = slaveID;
		this.data = new byte[0];
	}

	OperationRequest(int slaveID, int userFunctionCode, byte[] data) {
		setFunction(eMBFunction.UserFunction);
		this.slaveID = slaveID;
		this.userFunctionCode = userFunctionCode;
		this.data = data;
	}

	public byte[] getRequestData() {
		return data;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%s%s at SlaveID %d", function, function == eMBFunction.UserFunction ? " " + userFunctionCode : "", slaveID);
	}
}
