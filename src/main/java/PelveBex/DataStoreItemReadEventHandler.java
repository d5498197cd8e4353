package PelveBex;

import java.util.List;
import java.util.UUID;

/**
 * Hands the reads of DataStore items to its target. The UUID identifies the handler when it is
 * registered and removed.
 */
public final class DataStoreItemReadEventHandler {

	private final UUID uuid = UUID.randomUUID();
	private final iDataStoreItemReadEvent target;

	public DataStoreItemReadEventHandler(iDataStoreItemReadEvent target) {
		this.target = target;
	}

	final UUID getUUID() {
		return uuid;
	}

	final void raise(List<DataStoreItemReadArg> items) {
		target.OnDataStoreItemRead(items);
	}
}
