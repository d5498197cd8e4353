/*
 * Carries an error code and quality for a Modbus request; the no-argument form marks an unexpected
 * function code, leaving code at zero.
 */
package PelveBex;

import PelveBex.OperationResult.eQuality;

final class ErrorRequest extends ModbusRequest {
	
	private OperationResult.eQuality quality;
	private int code;
	
	ErrorRequest(int code, eQuality quality)
	{
		this.quality = quality;
		this.code = code;
	}
	
	ErrorRequest()
	{
		quality = eQuality.BAD_UNEXPECTED_FUNCTION_CODE;
	}
	
	final eQuality getQuality() { return quality; }
	final int getCode() { return code; }
}
