package PelveBex;

/** This Result is used if a wrong value of Bus Identifier is found in the Answer as according to the request.
  */
final class BadBusIdentifierResult extends ModbusResult {
	BadBusIdentifierResult(ModbusRequest request) {
		super();
		this.quality = OperationResult.eQuality.BAD_WRONG_BUS_IDENTIFIER_IN_ANSWER;
		this.function = request.getFunction();
		this.slaveID = request.getSlaveID();
	}
}
