package solmelor.undergradschedule;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.tools.ObjectFileWriter;
import solmelor.tools.UWaterlooAPI;

/**
 * A helper that fetches the latest term information available.
 * 
 * 
 */

public class TermListModel extends JSONDataFetcher<Void, Integer, Boolean> {

	/**
	 * A single shared instance. The term lists persist between callers.
	 */
	private static TermListModel instance_ = new TermListModel();
	static Context context_;
	private List<String> readableTermsList_;
	private List<String> termsList_;
	private int currentTermIndex_;

	private static final String RESPONSE = "response";
	private static final String DATA = "data";
	private static final String RESULT = "result";
	private static final String ID = "ID";
	private static final String YEAR = "Year";
	private static final String NAME = "Name";
	private static final String CURRENT = "Current";

	// File Locations
	private static final String TERMS_FILENAME = "TERMS_LIST";
	private static final String READABLE_TERMS_LIST_KEY = "readable_terms";
	private static final String TERMS_LIST_KEY = "terms";
	private static final String CURRENT_TERM_INDEX_KEY = "current_term";

	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. The long literal keeps the product from
	 * overflowing int.
	 */
	private static final long ONE_WEEK_MILLIS = 1000l * 60 * 60 * 24 * 7;

	// ////////////////////////////////
	// ///////// STATIC ///////////////
	// ////////////////////////////////
	private TermListModel() {
	}

	/**
	 * The application context of the last caller is kept in a static field and used for cache
	 * reads and writes, so no screen is held after it is gone.
	 */
	public static TermListModel getInstance(Context context) {
		context_ = context.getApplicationContext();
		return instance_;
	}

	public int getCurrentTermIndex() {
		return currentTermIndex_;
	}

	/**
	 * Returns the names of all the terms in a readable format.
	 * 
	 * @return
	 */
	public List<String> getReadableTermsList() {
		return readableTermsList_;
	}

	/**
	 * Returns the id's of all the terms.
	 * 
	 * @return
	 */
	public List<String> getTermsList() {
		return termsList_;
	}

	/**
	 * A recovery function. If no cached copy is found in the local storage,
	 * this will fetch the data from the server.
	 */

	public boolean open() throws JSONException {
		// A cached copy within the one-week age is used as is. Any exception while reading it
		// counts as a miss and triggers a fresh request.
		boolean retVal = false;

		// Try local storage first
		HashMap<String, Object> hashmap = null;
		try {
			hashmap = ObjectFileWriter
					.openFromFile(TERMS_FILENAME, ONE_WEEK_MILLIS, context_);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (hashmap != null) {

			readableTermsList_ = (List<String>) hashmap
					.get(READABLE_TERMS_LIST_KEY);
			termsList_ = (List<String>) hashmap.get(TERMS_LIST_KEY);
			// The index was stored as an autoboxed Integer in parseJsonData and is unboxed here.
			currentTermIndex_ = (Integer) hashmap.get(CURRENT_TERM_INDEX_KEY);

			retVal = true;
		} else {
			/** Cache invalid. Fire request for new data **/
			retVal = fireRequestForData();
		}

		return retVal;
	}

	// ///////////////////////////////////////
	// ///////// JSONDataFetcher ////////////
	// //////////////////////////////////////

	@Override
	protected String requestURL() {
		return UWaterlooAPI.TERM_LIST_REQUEST;
	}

	/**
	 * Nothing is cleared, so the previous lists stay until a successful parse replaces them.
	 */
	@Override
	protected void emptyModel() {

	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException {
		// Parse
		JSONObject jsonData = new JSONObject(jsonString);
		JSONArray dataList = jsonData.getJSONObject(RESPONSE)
				.getJSONObject(DATA).getJSONArray(RESULT);
		String currentTerm = jsonData.getJSONObject(RESPONSE)
				.getJSONObject(DATA).getString(CURRENT);

		readableTermsList_ = new ArrayList<String>();
		termsList_ = new ArrayList<String>();

		// Starting at the array length means nothing is kept until the current term is found. If
		// its id never appears, both lists stay empty.
		currentTermIndex_ = dataList.length();

		// Only grab the current and future terms
		for (int i = 0; i < dataList.length(); i++) {
			if (dataList.getJSONObject(i).getString(ID).equals(currentTerm)) {
				currentTermIndex_ = i;
			}
			// Only the current and later terms are kept. currentTermIndex_ is a position in the
			// server's list, while the current term sits at index 0 of the kept lists. For
			// example, current at 3 of 6 keeps 3 terms and the index stays 3.
			if (i >= currentTermIndex_) {
				readableTermsList_.add(dataList.getJSONObject(i).getString(
						NAME)
						+ " " + dataList.getJSONObject(i).getString(YEAR));
				termsList_.add(dataList.getJSONObject(i).getString(ID));
			}
		}

		// Write to local storage
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put(READABLE_TERMS_LIST_KEY, readableTermsList_);
		hashmap.put(TERMS_LIST_KEY, termsList_);
		hashmap.put(CURRENT_TERM_INDEX_KEY, currentTermIndex_);

		// Each parse refreshes the cache, and the keys must match those read in open().
		ObjectFileWriter.WriteToFile(hashmap, TERMS_FILENAME, context_);

		return true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		return null;
	}
}
