/*
 * Builds a result that copies the function code, address and slave ID from a mask-write request.
 */
package PelveBex;

public class MaskWriteRegisterResult extends ModbusResult
{

	// region CTOR

 MaskWriteRegisterResult( MaskWriteRegisterRequest Request )
{
	super( );
	this.function = Request.getFunction( );
	this.address = Request.address;
	this.slaveID = Request.getSlaveID( );
}

	// endregion
}
