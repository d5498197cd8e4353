/*
 * Holds a communication event log reply for an operation request: a status word, an event count, a
 * message count and an event byte array. The function and slave ID are copied from the request.
 * The three counters start at 0 and change only through package-private setters. These setters
 * reject any value outside 0 to 65535 with IllegalArgumentException and keep the old value.
 */
package PelveBex;

import PelveBex.Enums.eOperationFunction;

public class CommEventLogResult extends OperationResult {
	CommEventLogResult(OperationRequest request) {
		function = request.getFunction().asOperationFunction();
		this.slaveID = request.getSlaveID();
	}

	private eOperationFunction function;
	private int status = 0;
	private int eventCount = 0;
	private int messageCount = 0;
	/**
	 * Starts as an empty array, so getEvents does not return null.
	 */
	private byte[] events = new byte[0];

	public eOperationFunction getFunction() {
		return function;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 * @throws IllegalArgumentException
	 */
	final void setStatus(int status) {
		// The range 0 to 65535 is that of an unsigned 16-bit value.
		if (status < 0 || status > 65535)
			throw new IllegalArgumentException("The desired Status is out of range! There are only values between 0 and 65535 allowed.");
		this.status = status;
	}

	/**
	 * @return the eventCount
	 */
	public int getEventCount() {
		return eventCount;
	}

	/**
	 * @param eventCount the eventCount to set
	 * @throws IllegalArgumentException
	 */
	final void setEventCount(int eventCount) {
		if (eventCount < 0 || eventCount > 65535)
			throw new IllegalArgumentException("The desired EventCount is out of range! There are only values between 0 and 65535 allowed.");
		this.eventCount = eventCount;
	}

	/**
	 * @return the messageCount
	 */
	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * @param messageCount the messageCount to set
	 * @throws IllegalArgumentException
	 */
	final void setMessageCount(int messageCount) {
		if (messageCount < 0 || messageCount > 65535)
			throw new IllegalArgumentException("The desired MessageCount is out of range! There are only values between 0 and 65535 allowed.");
		this.messageCount = messageCount;
	}

	public byte[] getEvents() {
		return events;
	}

}
