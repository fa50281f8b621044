package solmelor.undergradschedule;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.tools.UWaterlooAPI;

public class ProfSearchModel extends JSONDataFetcher<Void, Void, Void> {

	private String name_;
	private String id_;
	private static final String ID = "ID";

	private static final String RESPONSE = "response";
	private static final String DATA = "data";
	private static final String RESULT = "result";

	public ProfSearchModel(String profName) {
		name_ = profName;
	}

	public String getId() {
		return id_;
	}

	// ///////////////////////////////////////
	// ///////// JSONDataFetcher /////////////
	// ///////////////////////////////////////

	@Override
	protected String requestURL() {
		// Comma-separated parts are taken last to first, each cut at its first space and joined
		// with '+'. For example "Doe,Jane Ann" gives "Jane+Doe".
		String[] nameArray = this.name_.split(",");
		String searchName = "";
		for (int i = nameArray.length - 1; i >= 0; i--) {
			String name = nameArray[i]; // Get last name first
			int indexOfSpace = nameArray[i].indexOf(' ');
			if (indexOfSpace >= 0)
				name = name.substring(0, indexOfSpace); // In case it's first
														// and last name,
														// truncate at first
														// name
			searchName += name;
			if (i > 0)
				searchName += "+";
		}
		Log.d("Prof", searchName);
		// String.replace substitutes the name literally, with no regex handling.
		return (UWaterlooAPI.PROF_DETAILS_REQUEST
				.replace("@PROF_NAME", searchName));
	}

	@Override
	protected void emptyModel() {
		id_ = null;
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException {
		// Setup data structure
		JSONObject o = new JSONObject(jsonString);
		JSONObject dataList = o.getJSONObject(RESPONSE).getJSONObject(DATA);

		// For multiple results just use the first result
		JSONArray listOfRes = dataList.optJSONArray(RESULT);
		// For an array result the first match's ID is used; otherwise result must be a single
		// object. A missing result or ID throws JSONException before id_ is assigned.
		if (listOfRes != null) {
			JSONObject j = listOfRes.getJSONObject(0);
			id_ = j.getString(ID);

		} else {// For single result
			JSONObject j = dataList.getJSONObject(RESULT);
			id_ = j.getString(ID);
		}
		return true;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

}
