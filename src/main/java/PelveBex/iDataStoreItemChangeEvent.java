package PelveBex;

import java.util.List;

/**
 * Receives the changes of DataStore items.
 */
public interface iDataStoreItemChangeEvent {
	void OnDataStoreItemChange(List<DataStoreItemChangeArg> items);
}
