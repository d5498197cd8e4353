package PelveBex;

import java.util.List;

/**
 * Base of every result: the quality of the operation, the slave it came from, the text of the
 * request and the log entries collected on the way.
 */
public class OperationResult {

	/**
	 * Quality of an operation. The codes 1 to 11 are the exception codes a Modbus device answers
	 * with, so an exception code read from a response maps onto its quality.
	 */
	public enum eQuality {
		UNDEFINED(-1),
		GOOD(0),
		BAD_MB_ERROR_01_ILLEGAL_FUNCTION(1),
		BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS(2),
		BAD_MB_ERROR_03_ILLEGAL_DATA_VALUE(3),
		BAD_MB_ERROR_04_SLAVE_DEVICE_FAILURE(4),
		BAD_MB_ERROR_05_ACKNOWLEDGE(5),
		BAD_MB_ERROR_06_SLAVE_DEVICE_BUSY(6),
		BAD_MB_ERROR_07_NEGATIVE_ACKNOWLEDGE(7),
		BAD_MB_ERROR_08_MEMORY_PARITY_ERROR(8),
		BAD_MB_ERROR_10_GATEWAY_PATH_UNAVAILABLE(10),
		BAD_MB_ERROR_11_GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND(11),
		BAD_UNKNOWN_ERROR(100),
		BAD_TIMEOUT(101),
		BAD_LICENSE_ERROR(102),
		BAD_CANNOT_CONNECT_TO_DEVICE(103),
		BAD_CANNOT_OPEN_SERIAL_PORT(104),
		BAD_DEVICE_IS_NOT_CONNECTED(105),
		BAD_NO_DATA_IN_ANSWER_AVAILABLE(106),
		BAD_INVALID_DATA_IN_RESPONSE(107),
		BAD_INVALID_CHECKSUM_IN_ANSWER(108),
		BAD_UNEXPECTED_FUNCTION_CODE(109),
		BAD_WRONG_BUS_IDENTIFIER_IN_ANSWER(110),
		BAD_WRONG_FUNCTIONCODE_IN_ANSWER(111),
		BAD_WRONG_PROTOKOLLID_IN_ANSWER(112),
		BAD_WRONG_TRANSACTIONID_IN_ANSWER(113),
		BAD_WRONG_QUANTITY_IN_ANSWER(114),
		RESULT_RXTX_NOT_AVAILABLE(115);

		private final int value;

		eQuality(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

		/**
		 * The quality with this code; a code that no quality has gives BAD_UNKNOWN_ERROR.
		 */
		static eQuality getEnum(int value) {
			for (eQuality q : values()) {
				if (q.value == value)
					return q;
			}
			return BAD_UNKNOWN_ERROR;
		}
	}

	eQuality quality = eQuality.UNDEFINED;
	int slaveID;
	String requestText = "";
	String requestKey = "";
	LogBuffer logEntries = new LogBuffer();

	public eQuality getQuality() {
		return quality;
	}

	final void setQuality(eQuality quality) {
		this.quality = quality;
	}

	/**
	 * Sets the quality by its code, as a device's exception code or a connector gives it.
	 */
	final void setQuality(int code) {
		this.quality = eQuality.getEnum(code);
	}

	public int getSlaveID() {
		return slaveID;
	}

	public List<LogEntry> getLogEntries() {
		return logEntries.getEntries();
	}
}
