package solmelor.undergradschedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import solmelor.main.R;
import solmelor.tools.CalendarEvent;
import solmelor.tools.MapLocation;
import solmelor.tools.SettingsServicesNMore;

/**
 * Shows detailed information about a particular class schedule.
 * The user can swipe through multiple sections of the same course.
 */
public class ClassScheduleView extends Activity implements ClassDetailsScrollView.CourseChangeListener {

	/**
	 * Keys of the fields read from each section's JSON object. optString returns an empty string
	 * for a missing key, so absent fields show up as blanks in titles and text.
	 */
	private static final String END_TIME = "EndTime";
	private static final String START_TIME = "StartTime";
	private static final String SUBJECT = "Subject";
	private static final String NUMBER = "Number";
	private static final String ROOM = "Room";
	private static final String BLDG = "Building";
	private static final String INSTRUCTOR = "Instructor";
	private static final String DAYS = "Days";

	/**
	 * The placeholder is replaced with the professor id from ProfSearchModel to build the ratings
	 * page URL.
	 */
	private static final String PROF_ID_PATTERN = "@ID";
	private static final String PROF_ID_URL = "http://www.ratemyprofessors.com/ShowRatings.jsp?tid=" + PROF_ID_PATTERN;
	/**
	 * The placeholder is replaced with the instructor text before the first comma to build the
	 * name search URL.
	 */
	private static final String PROF_SEARCH_PATTERN = "@LAST_NAME";
	private static final String PROF_SEARCH_URL = "http://www.ratemyprofessors.com/SearchProfs.jsp?letter=" + PROF_SEARCH_PATTERN;

	/**
	 * Index into scheduleModel_.getCourseCodeResults(). previousCourse and nextCourse keep it
	 * within 0..size-1.
	 */
	private int courseCodeIndex_ = 0;
	private boolean seenSwipeMessage_;

	private ScheduleResultsModel scheduleModel_;

	ClassScheduleAdapter cdAdapter_;
	private ViewPager gallery_;
	public static final int NO_NOTIFICATION = 0;

	private Toast swipeToastMessage_;

	private boolean jsonParseError_;
	/**
	 * Index of the section page the pager shows, updated by PageChangeListener.
	 * getSelectedScheduleObject resets it to 0 when it is past the end of the current course's
	 * list.
	 */
	private int focusedPage_;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.us_course_details);

		SettingsServicesNMore.scaleHeader(this);

		((TextView) findViewById(R.id.app_name)).setText(R.string.us_app_name);

		// Fetch schedule data
		scheduleModel_ = ScheduleResultsModel.getInstance();

		// Check for intent with data
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// Values come from a Bundle stored under Intent.EXTRA_INTENT, not from top-level
			// extras. Missing keys give 0 and false.
			courseCodeIndex_ = startingIntent.getBundleExtra(Intent.EXTRA_INTENT).getInt("courseCodeIndex");
			seenSwipeMessage_ = startingIntent.getBundleExtra(Intent.EXTRA_INTENT).getBoolean("seenSwipeMessage");
		}

		// Update gallery
		updateGallery(true);

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void previousCourse() {

		// Stops at the first course; there is no wrap-around.
		if (courseCodeIndex_ > 0) {
			courseCodeIndex_--;
			updateGallery(true);
		}
	}

	@Override
	public void nextCourse() {
		// Stops at the last course code; there is no wrap-around.
		if (courseCodeIndex_ < scheduleModel_.getCourseCodeResults().size() - 1) {
			courseCodeIndex_++;
			updateGallery(true);
		}
	}

	/**
	 * The adapter and pager are created once, then later calls only swap in the sections of the
	 * current course. The pager always goes back to the first section.
	 */
	public ViewPager updateGallery(boolean notify) {

		// Swipe adapter
		if (cdAdapter_ == null) {
			cdAdapter_ = new ClassScheduleAdapter(this, null, this);
		}

		//Setup swiping gallery
		if (gallery_ == null) {
			gallery_ = (ViewPager) findViewById(R.id.gallery);
			gallery_.setAdapter(cdAdapter_);
			// Keeps focusedPage_ in step with swipes, since the menu actions read the focused
			// section through it.
			gallery_.setOnPageChangeListener(new PageChangeListener());
		}

		// Update gallery
		String courseCode = scheduleModel_.getCourseCodeResults().get(courseCodeIndex_);
		final List<JSONObject> classList = scheduleModel_.getScheduleResult(courseCode);
		cdAdapter_.updateItems(classList); // Update adapter
		gallery_.setCurrentItem(0); // Show first section

		// The hint shows at most once per activity, and only when there is more than one section
		// to swipe to.
		if (notify && !seenSwipeMessage_ && cdAdapter_.getCount() > 1) {
			// Cheesy swipe alert toast
			swipeToastMessage_ = Toast.makeText(this, "Swipe for more sections.", Toast.LENGTH_LONG);
			swipeToastMessage_.show();
			seenSwipeMessage_ = true;
		}

		return gallery_;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.us_calendar_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The map entry needs a building and the rating entry needs an instructor. Each is hidden
		// when that field is blank for the focused section.
		JSONObject o = getSelectedScheduleObject();
		if (o.optString(BLDG) == null || o.optString(BLDG).equals(""))
			menu.findItem(R.id.go_to_location_icontext).setVisible(false);
		else
			menu.findItem(R.id.go_to_location_icontext).setVisible(true);
		if (o.optString(INSTRUCTOR) == null || o.optString(INSTRUCTOR).equals("")) {
			menu.findItem(R.id.rate_my_prof_icontext).setVisible(false);
		} else
			menu.findItem(R.id.rate_my_prof_icontext).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.add_to_calendar_icontext:
			addEvent();
			break;
		case R.id.go_to_location_icontext:
			goToMap();
			break;
		case R.id.rate_my_prof_icontext:
			rateProf();
			break;
		default:
			break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	/**
	 * Launches a prof search or prof info page from ratemyprofessors.com based on
	 * the displayed course
	 */
	private void rateProf() {
		// An AsyncTask can be executed only once, so each request uses a new instance.
		new ProfSearchRequest().execute();
	}

	/**
	 * Goes to a location specified by the displayed course
	 */
	void goToMap() {

		JSONObject o = getSelectedScheduleObject();
		String building = o.optString(BLDG);
		String title = o.optString(SUBJECT) + " " + o.optString(NUMBER);
		// Example of the text built here: "10:00-11:20 TTh\nMC 4020\nLAST,FIRST".
		String info = o.optString(START_TIME) + "-" + o.optString(END_TIME) + " " + o.optString(DAYS) + "\n"
				+ o.optString(BLDG) + " " + o.optString(ROOM) + "\n" + o.optString(INSTRUCTOR);

		MapLocation.goToCampusBuildingLocation(building, title, info, this);

	}

	/**
	 * Adds the displayed course to the calendar
	 */
	void addEvent() {

		CalendarEvent ce = new CalendarEvent();

		JSONObject o = getSelectedScheduleObject();

		ce.setTitle(o.optString(SUBJECT) + " " + o.optString(NUMBER));
		ce.setDescription(o.optString(INSTRUCTOR));
		ce.setEventLocation(o.optString(BLDG) + " " + o.optString(ROOM));
		ce.setAllDay(false);
		// The term is the one last given to ScheduleResultsModel.setRequestValues.
		ce.setRecurrence(o.optString(START_TIME), o.optString(END_TIME), scheduleModel_.getTerm(),
				o.optString(DAYS));
		ce.add(this);
	}

	/**
	 * Each list in the model holds at least one section, because putJSONObject creates a list only
	 * while adding to it. The reset covers switching from a course with 4 sections at page 3 to
	 * one with 2 sections.
	 */
	private JSONObject getSelectedScheduleObject() {
		String courseCode = scheduleModel_.getCourseCodeResults().get(courseCodeIndex_);
		final List<JSONObject> classList = scheduleModel_.getScheduleResult(courseCode);

		if (focusedPage_ > classList.size() - 1) {
			focusedPage_ = 0;
		}

		return classList.get(focusedPage_);
	}

	/**
	 * Tracks the currently focused section page.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			focusedPage_ = position;
		}

	}

	/**
	 * A helper class responsible for getting the unique prof ID number and
	 * launching the ratemyprofessors.com site in the device's default web
	 * browser based on the course selected
	 */
	private class ProfSearchRequest extends AsyncTask<Void, Integer, Boolean> {

		private JSONObject selectedClass_;
		private ProfSearchModel profSearch_;

		/**
		 * The section is captured once here on the UI thread, so onPostExecute builds the URL
		 * for the same instructor even if the user swipes meanwhile.
		 */
		@Override
		protected void onPreExecute() {
			((TextView) findViewById(R.id.status)).setText(R.string.loading);
			// Get selected class
			selectedClass_ = getSelectedScheduleObject();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Create model
			profSearch_ = new ProfSearchModel(selectedClass_.optString(INSTRUCTOR));

			// A parse failure is only logged. id_ then stays null in this new model, and
			// onPostExecute falls back to the name search.
			try {
				profSearch_.fireRequestForData();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The result is always true, and onPostExecute does not read it.
			return true;

		}

		@Override
		protected void onPostExecute(Boolean complete) {

			((TextView) findViewById(R.id.status)).setText(R.string.blank);

			String url;

			// With no id, the search uses the text before the first comma. For example "Doe,Jane"
			// searches "Doe", and a name without a comma is used whole.
			if (profSearch_.getId() == null) {

				// No exact match. Search by the part of the name before the comma.
				url = PROF_SEARCH_URL.replace(PROF_SEARCH_PATTERN, selectedClass_.optString(INSTRUCTOR).split(",")[0]);

			} else {

				url = PROF_ID_URL.replace(PROF_ID_PATTERN, profSearch_.getId());
			}

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);

		}

	}

}
