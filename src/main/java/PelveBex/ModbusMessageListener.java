package PelveBex;

/** The ModbusMessageListener interface specifies the Handler to forward incoming CANopen messages to the application.
  */
interface ModbusMessageListener {
	/** This Method is called if a Modbus request on the CANopen Bus is received.
	  */
	abstract void OnIncommingMessage(Object sender, ModbusRequest request);
}
