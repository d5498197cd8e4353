/*
 * Describes a Modbus diagnostic (function 08) request for one slave, holding a subfunction number
 * and a data payload that defaults to two zero bytes.
 */
package PelveBex;

import PelveBex.Enums.eMBFunction;


final class DiagnosticRequest extends ModbusRequest {
	
	private int subfunction;
	DiagnosticRequest() { setFunction(eMBFunction.F08_Diagnostic); }
	DiagnosticRequest(int slaveId, int subfunction)
	{
		super.setFunction(eMBFunction.F08_Diagnostic);
		this.subfunction = subfunction;
		data = new byte[2];
		this.slaveID = slaveId;
	}
	DiagnosticRequest(int slaveId, int subfunction, byte[] data)
	{
		this(slaveId, subfunction);
		// Replaces the two-byte default with the caller's array, which may be null.
		this.data = data;
	}
	
	/**
	 * This initializer runs before the constructor bodies, so the array they assign is kept.
	 */
	private byte[] data = null;
	final int getSubfunction() { return subfunction; }
	final byte[] getData() { return data; }
	@Override
	final void setData(byte[] data) { this.data = data; }
	
	@Override
	public final String toString()
	{
		return "DiagnosticRequest with Subfunction " + subfunction + " at SlaveID " + slaveID;
	}
}
