package PelveBex;

import java.util.UUID;

/**
 * Hands the log entries of a client connection to the log of its listener. The UUID identifies
 * the handler when it is registered and removed.
 */
final class IncomingLogEntryEventHandler {

	private final UUID uuid = UUID.randomUUID();
	private final ModbusListener target;

	IncomingLogEntryEventHandler(ModbusListener target) {
		this.target = target;
	}

	final UUID getUUID() {
		return uuid;
	}

	final void notifyListener(LogEntry[] entries) {
		for (LogEntry entry : entries)
			target.log(entry);
	}
}
