package PelveBex;

import java.util.List;

/**
 * Receives the reads of DataStore items.
 */
public interface iDataStoreItemReadEvent {
	void OnDataStoreItemRead(List<DataStoreItemReadArg> items);
}
