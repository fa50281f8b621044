/*
 * Fetches one course's details as JSON. setRequestValues stores the URL-encoded course code,
 * requestURL puts it into the course request template, and parseJsonData keeps the single "result"
 * object found under response.data. All of this state lives on one shared instance.
 */
package solmelor.undergradschedule;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.tools.UWaterlooAPI;

/**
 * A fetcher for a particular course given a course code.
 * 
 * 
 */
public class CourseResultsModel extends JSONDataFetcher<Void, Integer, Boolean>
{

	/**
	 * This is the single shared instance, so a course code set by one caller stays in effect for
	 * the next request.
	 */
	private static CourseResultsModel instance_ = new CourseResultsModel();
	private static final String RESPONSE = "response";
	private static final String DATA = "data";
	private static final String RESULT = "result";
	private String courseCode_ = "";

	private JSONObject courseResults_;

	// ////////////////////////////////
	// ///////// STATIC ///////////////
	// ////////////////////////////////
	private CourseResultsModel()
	{
	}

	public static CourseResultsModel getInstance()
	{
		return instance_;
	}

	public JSONObject getCourseResult()
	{
		return courseResults_;
	}

	// ////////////////////////////////
	// ///////// SETTERS //////////////
	// ////////////////////////////////

	public void setRequestValues(String courseCode)
	{
		// Encoding makes the code safe in a URL: for example "CS 135" becomes "CS+135".
		courseCode_ = URLEncoder.encode(courseCode);
	}

	// ///////////////////////////////////////
	// ///////// JSONDataFetcher ////////////
	// //////////////////////////////////////

	@Override
	protected String requestURL()
	{
		// Because the code is URL-encoded, no '$' or '\' can reach replaceFirst's replacement
		// string.
		return (UWaterlooAPI.COURSE_REQUEST.replaceFirst("@COURSECODE", courseCode_));
	}

	@Override
	protected void emptyModel()
	{
		courseResults_ = null;
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException
	{

		JSONObject jsonData = new JSONObject(jsonString);

		JSONObject dataList = jsonData.getJSONObject(RESPONSE).getJSONObject(DATA);

		courseResults_ = new JSONObject();

		// For single result
		if (dataList.optJSONObject(RESULT) != null)
		{
			// Only a single result object is kept. An array result, or no result at all, leaves
			// courseResults_ null, but the method still reports success.
			courseResults_ = dataList.optJSONObject(RESULT);
		}
		else
		{
			courseResults_ = null;
		}
		return true;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		return null;
	}

}
