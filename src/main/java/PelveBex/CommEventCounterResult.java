/*
 * Holds the status word and event count returned for an operation request, with the function and
 * slave ID copied from the request. Both values start at 0. They change only through the
 * package-private setters, which accept 0 to 65535 and throw IllegalArgumentException otherwise.
 */
package PelveBex;

import PelveBex.Enums.eOperationFunction;

public class CommEventCounterResult extends OperationResult {
	/**
	 * Leaves function null, since no request is given.
	 */
	CommEventCounterResult() {
	}

	CommEventCounterResult(OperationRequest request) {
		function = request.getFunction().asOperationFunction();
		this.slaveID = request.getSlaveID();
	}

	private eOperationFunction function;
	private int status = 0;
	private int eventCount = 0;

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
		// The range 0 to 65535 is that of an unsigned 16-bit value; a rejected value leaves the
		// old one in place.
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

}
