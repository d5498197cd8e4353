package PelveBex;

/**
 * Result of opening a connection: the quality, a message, the exception that made it fail and
 * the log of the attempt.
 */
final class ConnectResult extends OperationResult {

	LogBuffer log = new LogBuffer();
	private String message = "";
	private Exception exception;

	final void setMessage(String message) {
		this.message = message;
	}

	final void setException(Exception exception) {
		this.exception = exception;
	}
}
