package solmelor.tools;

import android.content.Context;

import solmelor.main.R;

/**
 * Request URLs of the UW API. set() builds them from the base URL and key in the string
 * resources; they stay null until it is called.
 */
public class UWaterlooAPI {
	
	public static String BUILDINGS_REQUEST;
	public static String LOTS_REQUEST;
	public static String VENDORS_REQUEST;
	public static String TERM_LIST_REQUEST;
	/** Holds @COURSECODE and @TERM for the caller to replace. */
	public static String SCHEDULE_REQUEST;
	/** Holds @COURSECODE for the caller to replace. */
	public static String COURSE_REQUEST;
	/** Holds @PROF_NAME for the caller to replace. */
	public static String PROF_DETAILS_REQUEST;
	public static String UW_API_FOODMENU_XML_URL;
	public static String WEATHER_XML_URI;
	
	private static final String JSON = "&output=json";
	private static final String XML = "&output=xml";
	
	public static void set(Context context) {
		String base = context.getString(R.string.uw_api_url) + "?key="
				+ context.getString(R.string.uw_api_key) + "&service=";
		BUILDINGS_REQUEST = base + "Buildings" + JSON;
		LOTS_REQUEST = base + "ParkingLots" + JSON;
		VENDORS_REQUEST = base + "FoodServices" + JSON;
		TERM_LIST_REQUEST = base + "TermList" + JSON;
		SCHEDULE_REQUEST = base + "Schedule&q=@COURSECODE&term=@TERM" + JSON;
		COURSE_REQUEST = base + "Course&q=@COURSECODE" + JSON;
		PROF_DETAILS_REQUEST = base + "ProfessorSearch&q=@PROF_NAME" + JSON;
		UW_API_FOODMENU_XML_URL = base + "FoodMenu" + XML;
		WEATHER_XML_URI = base + "Weather" + XML;
	}
}
