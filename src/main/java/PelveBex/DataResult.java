package PelveBex;

/**
 * Result of one transfer of a connector, or of the check of a response: the bytes and the
 * quality, given as code.
 */
final class DataResult extends OperationResult {

	byte[] data;
}
