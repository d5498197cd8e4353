package PelveBex;

import java.util.List;
import java.util.UUID;

/**
 * Hands the changes of DataStore items to its target. The UUID identifies the handler when it is
 * registered and removed.
 */
public final class DataStoreItemChangeEventHandler {

	private final UUID uuid = UUID.randomUUID();
	private final iDataStoreItemChangeEvent target;

	public DataStoreItemChangeEventHandler(iDataStoreItemChangeEvent target) {
		this.target = target;
	}

	final UUID getUUID() {
		return uuid;
	}

	final void raise(List<DataStoreItemChangeArg> items) {
		target.OnDataStoreItemChange(items);
	}
}
