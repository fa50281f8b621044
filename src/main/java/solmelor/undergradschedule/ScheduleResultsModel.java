/*
 * Fetches the class sections offered for a course code in a term. parseJsonData groups each
 * section under its "Subject Number" code, and keeps each group ordered by its section ranking. It
 * also builds an alphabetically sorted list of the codes found. Readers pick a code from
 * getCourseCodeResults and pass it to getScheduleResult. setRequestValues must be called before
 * fetching, and the whole state sits on one shared instance.
 */
package solmelor.undergradschedule;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.tools.UWaterlooAPI;

/**
 * A singleton fetcher for class schedule info. Given a course code, get the
 * information, ordered by sections, for that particular course segment.
 * 
 * 
 */
public class ScheduleResultsModel extends
		JSONDataFetcher<Void, Integer, Boolean> {

	private static ScheduleResultsModel instance_ = new ScheduleResultsModel();

	private HashMap<String, List<JSONObject>> scheduleResults_;
	private String courseCode_ = "";
	private String term_ = "";
	private List<String> courseCodeResults_;
	private static final String RESPONSE = "response";
	private static final String DATA = "data";
	private static final String RESULT = "result";
	private static final String SUBJECT = "Subject";
	private static final String NUMBER = "Number";

	// ////////////////////////////////
	// ///////// STATIC ///////////////
	// ////////////////////////////////
	private ScheduleResultsModel() {
	}

	public static ScheduleResultsModel getInstance() {
		return instance_;
	}

	/**
	 * This returns null for a code that isn't in the map. The map itself is null before a parse,
	 * after emptyModel, and after a response with no result.
	 */
	public List<JSONObject> getScheduleResult(String courseCode) {
		return scheduleResults_.get(courseCode);
	}

	public HashMap<String, List<JSONObject>> getScheduleResults() {
		return scheduleResults_;
	}

	public List<String> getCourseCodeResults() {
		return courseCodeResults_;
	}

	/**
	 * Get the term of this model.
	 * 
	 * @return
	 */
	public String getTerm() {
		return term_;
	}

	// //////////////////////////////////////////
	// ///////// SETTERS //////////////
	// //////////////////////////////////////////

	public void setRequestValues(String courseCode, String term) {
		// The term is stored as given, without encoding, and getTerm returns it later for calendar
		// recurrence.
		courseCode_ = URLEncoder.encode(courseCode);
		term_ = term;
	}

	// ///////////////////////////////////////
	// ///////// JSONDataFetcher ////////////
	// //////////////////////////////////////

	@Override
	protected String requestURL() {
		return (UWaterlooAPI.SCHEDULE_REQUEST
				.replaceFirst("@COURSECODE", courseCode_)).replaceFirst(
				"@TERM", term_);
	}

	@Override
	protected void emptyModel() {
		scheduleResults_ = null;
		courseCodeResults_ = null;
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException {

		// Setup data structure
		JSONObject jsonData = new JSONObject(jsonString);
		JSONObject dataList = jsonData.getJSONObject(RESPONSE)
				.getJSONObject(DATA);

		// For multiple results
		JSONArray listOfRes = dataList.optJSONArray(RESULT);
		// Every parse starts a new map, so results from the previous course are thrown away.
		scheduleResults_ = new HashMap<String, List<JSONObject>>();
		if (listOfRes != null) {

			// Many sections share one code, so the set keeps each code only once. The codes are
			// then sorted, for example "CS 135" before "CS 136".
			HashSet<String> s = new HashSet<String>();
			
			// Go through each result
			for (int i = 0; i < listOfRes.length(); i++) {
				JSONObject o = listOfRes.optJSONObject(i);

				// Add to internal data
				putJSONObject(o, s);

			}

			// Group course codes together
			courseCodeResults_ = new ArrayList<String>(s);
			Collections.sort(courseCodeResults_);

		} else {// For single result

			// A single result object becomes a one-code list. A missing result leaves both fields
			// null.
			if (dataList.optJSONObject(RESULT) != null) {
				courseCodeResults_ = new ArrayList<String>();
				JSONObject o = dataList.optJSONObject(RESULT);

				putJSONObject(o, courseCodeResults_);
			} else {
				scheduleResults_ = null;
				courseCodeResults_ = null;
			}
		}
		return true;
	}

	// Put a json object in the internal data structure
	private void putJSONObject(JSONObject o, Collection<String> s)
			throws JSONException {
		// Get course code
		String courseCode = o.getString(SUBJECT) + " " + o.getString(NUMBER);

		if (!scheduleResults_.containsKey(courseCode)) {
			scheduleResults_.put(courseCode, new ArrayList<JSONObject>());
		}

		// Order by sections

		int i;
		// This scan skips past the entries ranked above o, which keeps each list in descending
		// order of rank. For example, take [LEC 001 (29999), TUT 101 (19899)] and add LEC 002
		// (29998). The scan stops at index 1 and inserts there. If o ties with an entry, o goes in
		// front of it.
		for (i = 0; i < scheduleResults_.get(courseCode)
				.size()
				&& ScheduleClassComparator.isGreater(scheduleResults_.get(
						courseCode).get(i), o); i++)
			;

		// Add to internal data
		scheduleResults_.get(courseCode).add(i, o);

		// Add to course codes
		s.add(courseCode);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return null;
	}

	private static class ScheduleClassComparator implements
			Comparator<JSONObject> {
		@Override
		public int compare(JSONObject class1, JSONObject class2) {
			// Descending
			return classOrderValue(class2) - classOrderValue(class1);
		}

		private static final String SECTION = "Section";

		public static boolean isGreater(JSONObject left, JSONObject right) {
			return classOrderValue(left) >  classOrderValue(right);
		}

		/**
		 * Section must look like "LEC 001": three letters, one separator, then digits. Shorter
		 * text throws StringIndexOutOfBoundsException, and a part that isn't a number throws
		 * NumberFormatException.
		 */
		public static int classOrderValue(JSONObject scheduleClass) {
			String section = scheduleClass.optString(SECTION);
			String componentAcronym = section.substring(0,
					COMPONENT_ACRONYM_LENGTH);
			int componentNumber = Integer.parseInt(section
					.substring(COMPONENT_ACRONYM_LENGTH + 1));

			int orderValue = 0;

			// Lectures score 30000 minus the number, tutorials 20000 minus it, labs 10000 minus
			// it, and anything else the negated number. While numbers stay below 10000, this ranks
			// lectures, then tutorials, then labs, with lower numbers first: LEC 001 scores 29999.
			if (componentAcronym.equals(LECTURE))
				orderValue = 3 * COMPONENT_TYPE_VALUE_FACTOR - componentNumber;
			else if (componentAcronym.equals(TUTORIAL))
				orderValue = 2 * COMPONENT_TYPE_VALUE_FACTOR - componentNumber;
			else if (componentAcronym.equals(LAB))
				orderValue = COMPONENT_TYPE_VALUE_FACTOR - componentNumber;
			else{
				orderValue = 0 - componentNumber;
			}

			return orderValue;
		}

		private static final int COMPONENT_ACRONYM_LENGTH = 3;
		private static final int COMPONENT_TYPE_VALUE_FACTOR = 10000;
		private static final String LAB = "LAB";
		private static final String TUTORIAL = "TUT";
		private static final String LECTURE = "LEC";
	}

}
