package PelveBex;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds one ReadResult per request, keyed by the request key.
 */
public class ReadResultCollection extends OperationResult {

	private boolean optimize = false;
	
	private HashMap<String, ReadResult> resultsByKey = new HashMap<String, ReadResult>(); 


	/**
	 * A request whose key is already present replaces the earlier result.
	 */
	final void addResult(ReadRequest pNewItem) {
		ReadResult l_newResult = new ReadResult(pNewItem);
		l_newResult.requestText = pNewItem.toString();
		resultsByKey.put(l_newResult.getRequestKey(), l_newResult);
	}
	
	final void clearResults() {
		resultsByKey.clear();
	}

	/**
	 * Returns the live map, so changes made by the caller change this collection.
	 */
	final HashMap<String, ReadResult> getResults() {
		return resultsByKey;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		if (requestText != null && !requestText.equals("")) {
			sb.append(getClass().toString()); sb.append(" from Request ");
			sb.append(requestText);
		}
		else {
			sb.append(getClass().toString());
		}

		return String.format(Locale.getDefault(), "%s", sb.toString());
	}

	/**
	 * Replace a result.<br>
	 * Nothing happens if no result exists for the key.
	 * @param i_Key of the result to overwrite
	 * @param i_Result of the result 
	 */
	final void replaceResult(String i_Key, ReadResult i_Result) {
		
		if (resultsByKey.containsKey(i_Key)) {
			resultsByKey.remove(i_Key);
			resultsByKey.put(i_Key, i_Result);
		}
	}
	
	/**
	 * Gets the read result of one read item 
	 * @param pKey of the corresponding request item
	 * @return the result for the request item or a new empty result object if the key is unknown
	 */
	public ReadResult getReadItemResult(String pKey) {
		
		if (resultsByKey.containsKey(pKey))
			return resultsByKey.get(pKey);
		
		// An unknown key yields a fresh, unattached result rather than null.
		return new ReadResult();
	}
	
	/**
	 * Gets the read results of all read items 
	 * @return the result for all read items
	 */
	public ReadResult[] getReadItemResults() {
		// The array follows HashMap iteration order, not the order in which requests were added.
		return (ReadResult[]) resultsByKey.values().toArray(new ReadResult[resultsByKey.size()]);	
	}
	
	/**
	 * @return always false
	 */
	public boolean getIsOptimize() {
		return optimize;
	}

}
