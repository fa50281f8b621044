/*
 * A PagerAdapter that shows one course section per page from a list of JSON objects.
 * instantiateItem builds each page with getView, which fills the page's text views from the
 * section's fields. At the same time it starts a CourseRequest that fetches the course details
 * through the shared CourseResultsModel and stores them as the page's tag. Tapping the description
 * view calls showDescription, which reads that tag to toggle between the prompt and the full
 * description. getItemPosition makes the pager rebuild every page when updateItems swaps the list.
 */
package solmelor.undergradschedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.main.R;
import solmelor.ui.textviews.WatTextViewBasic;

public class ClassScheduleAdapter extends PagerAdapter{
	
	private Context context_;
	private List<JSONObject> items_;
	private boolean jsonParseError_;
	private ClassDetailsScrollView.CourseChangeListener ccListener_;
	/**
	 * One flag for all pages; showDescription recomputes it from the clicked page before reading
	 * it, so no value carries over from one page to another.
	 */
	private boolean descVisible = false;
	/**
	 * A singleton shared by every CourseRequest. Its set-request, fire and read calls must run as
	 * one unit, so doInBackground holds its lock across all three.
	 */
	private CourseResultsModel courseModel_ = CourseResultsModel.getInstance();
	
	/**
	 * Field names in each section JSON object; the prereq, antireq, coreq, crosslist and note keys
	 * below are read from the fetched course result instead.
	 */
	private static final String SUBJECT = "Subject";
	private static final String UNITS = "Credits";
	private static final String NUMBER = "Number";
	private static final String TITLE = "Title";
	private static final String SECTION = "Section";
	private static final String COURSE_DESCRIPTION = "Description";
	private static final String CAMP_LOC = "CampusLocation";
	private static final String REL1 = "RelComponent1";
	private static final String REL2 = "RelComponent2";
	private static final String WAIT_TOT = "WaitingTotal";
	private static final String WAIT_CAP = "WaitingCap";
	private static final String ENRL_TOT = "EnrollmentTotal";
	private static final String ENRL_CAP = "EnrollmentCap";
	private static final String START_TIME = "StartTime";
	private static final String ROOM = "Room";
	private static final String BLDG = "Building";
	private static final String INSTRUCTOR = "Instructor";
	private static final String DAYS = "Days";
	private static final String END_TIME = "EndTime";
	private static final String NOTE = "Note";
	private static final String PREREQ = "prereqDesc";
	private static final String ANTIREQ = "antireqDesc";
	private static final String COREQ = "coreqDesc";
	private static final String CROSSLIST = "crosslistDesc";
	private static final String NOTES = "noteDesc";
	/**
	 * Prompt shown in place of the description. showDescription compares the view's text with it
	 * to tell which state a page is in, so it must match exactly what getView sets.
	 */
	private static final String CLICK_HERE = "Click for description and prerequisites.";

	private static final String RESERVES = "Reserves";
	private static final String RESERVE_GROUP = "ReserveGroup";

	/**
	 * Length of the component code at the start of a section string, such as LEC in LEC 001.
	 */
	private static final int COMPONENT_ACRONYM_LENGTH = 3;
	
	/**
	 * Child index in the page's table_view at which the two reserve rows are inserted; the table
	 * must already hold at least nine children.
	 */
	private static final int RESERVE_ROW = 9;
	
	/**
	 * An unmodifiable map from each three-letter component code to the name shown on the page;
	 * codes that are not listed are shown as written.
	 */
	private static final Map<String, String> COMPONENT_ACRONYMS = createComponentAcronyms();

	private static Map<String, String> createComponentAcronyms(){
		Map<String, String> result = new HashMap<String, String>();

		result.put("CLN", "Clinic");
		result.put("DIS", "Discussion");
		result.put("ENS", "Ensemble");
		result.put("ESS", "Essay");
		result.put("FLD", "Field Studies");
		result.put("LAB", "Laboratory");
		result.put("LEC", "Lecture");
		result.put("ORL", "Oral Conv.");
		result.put("PRA", "Practicum");
		result.put("PRJ", "Project");
		result.put("RDG", "Reading");
		result.put("SEM", "Seminar");
		result.put("STU", "Studio");
		result.put("TLC", "Test Slot - Lec.");
		result.put("TST", "Test Slot");
		result.put("TUT", "Tutorial");
		result.put("WRK", "Work Term");
		result.put("WSP", "Workshop");

		return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Keeps the list by reference until updateItems replaces it; the listener is handed to every
	 * page that getView builds.
	 */
	public ClassScheduleAdapter(Context context, List<JSONObject> items, ClassDetailsScrollView.CourseChangeListener cc) {
		this.context_ = context;
		this.ccListener_ = cc;
		this.items_ = items;
	}
	
	/**
	 * Inflates a fresh page on each call and fills it from o. With a null o the page keeps its
	 * layout's texts and gets no description click handler. Missing fields come through optString
	 * as empty strings, so a section with no Room still shows its Building followed by a space.
	 */
	public ClassDetailsScrollView getView(JSONObject o){
		LayoutInflater inflater = (LayoutInflater) context_.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		ClassDetailsScrollView v = (ClassDetailsScrollView)inflater.inflate(R.layout.us_course_details_class_list_item, null);
		v.setCourseChangeListener(ccListener_);

		if(o != null){
			setTextViewWithId(v, R.id.course_code, o.optString(SUBJECT) + " " + o.optString(NUMBER));
			setTextViewWithId(v, R.id.course_title, o.optString(TITLE));
			setTextViewWithId(v, R.id.units, o.optString(UNITS));
			setTextViewWithId(v, R.id.comp_sec, expandCourseComponent(o.optString(SECTION)));
			setTextViewWithId(v, R.id.camp_loc, o.optString(CAMP_LOC));
			setTextViewWithId(v, R.id.rel1, o.optString(REL1));
			setTextViewWithId(v, R.id.rel2, o.optString(REL2));

			// Shown as total/cap, e.g. 45/60; unlike the waiting counts, an absent value leaves
			// that side empty, e.g. /60.
			setTextViewWithId(v, R.id.enrl, o.optString(ENRL_TOT)+"/"+o.optString(ENRL_CAP));

			// getZeroedString turns absent or empty values into 0, so a section with no waiting
			// data shows 0/0.
			setTextViewWithId(v, R.id.wait, getZeroedString(o, WAIT_TOT)+"/"+getZeroedString(o, WAIT_CAP));

			setTextViewWithId(v, R.id.time, o.optString(START_TIME)+"-"+o.optString(END_TIME));
			setTextViewWithId(v, R.id.days, o.optString(DAYS));

			setTextViewWithId(v, R.id.room, o.optString(BLDG)+" "+o.optString(ROOM));

			setTextViewWithId(v, R.id.instructor, o.optString(INSTRUCTOR));

			setTextViewWithId(v, R.id.course_description, CLICK_HERE);

			// The notes view is filled only for a non-empty note; otherwise it keeps the layout's
			// own text.
			String note = o.optString(NOTE);
			if (note != null && !note.equals("")) {
				setTextViewWithId(v, R.id.notes, context_.getString(R.string.us_notes_label)+": "+o.optString(NOTE));
			}
			
			// Adds two rows at RESERVE_ROW and RESERVE_ROW + 1: first a label with the reserve
			// group, then the reserve's enrolment row.
			JSONObject reserves = o.optJSONObject(RESERVES);
			if (reserves != null) {
				TableLayout tl = (TableLayout) v.findViewById(R.id.table_view);
				int newRowIndex = RESERVE_ROW;
			 	
				tl.addView(buildNewTextView(context_.getString(R.string.us_reserves_label)+": "+reserves.optString(RESERVE_GROUP)), newRowIndex++);
				tl.addView(buildReserveRow(reserves), newRowIndex++);
			}

			// The click handler needs the page rather than the clicked TextView, because
			// showDescription reads the course result from the page's tag.
			final ClassDetailsScrollView finalView = v;
			
			final TextView descButton = (TextView) v.findViewById(R.id.course_description);
			descButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDescription(finalView);
				}
			});
		}

		// Makes the page fill the pager in both directions once instantiateItem adds it.
		v.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		return v;
	}

	/**
	 * Fetches details for its page's course through the shared courseModel_, one request at a
	 * time, and keeps the result as the page's tag. A JSONException sets jsonParseError_ and
	 * reports the request as incomplete.
	 */
	private class CourseRequest extends AsyncTask<Void, Integer, Boolean> implements JSONDataFetcher.AsyncRequestTask {
		private final String courseCode_;
		private JSONObject result_;
		/**
		 * Set by instantiateItem after execute(); onPostExecute reads it on the main thread only
		 * after instantiateItem has returned.
		 */
		View page_;

		CourseRequest(String courseCode) {
			courseCode_ = courseCode;
		}

		/**
		 * Holding the model's lock keeps another request from changing the model between setting
		 * the code, firing and reading the result. The return value comes from fireRequestForData;
		 * on a JSONException false is returned and result_ stays null.
		 */
		@Override protected Boolean doInBackground(Void... arg0) {
			Boolean complete = true;
			try {
				synchronized (courseModel_) {
					courseModel_.setRequestValues(courseCode_);
					complete = courseModel_.fireRequestForData();
					result_ = courseModel_.getCourseResult();
				}
			} catch (JSONException e) {
				jsonParseError_ = true;
				e.printStackTrace();
				return false;
			}		
			return complete;
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			// A null result is stored as the tag as well, and showDescription then shows the
			// unavailable text.
			page_.setTag(result_);
			requestFinished(complete);
		}

		/**
		 * Called by the fetcher while it parses; publishes a progress value of 0 through
		 * AsyncTask's progress mechanism.
		 */
		@Override
		public void parsingUpdate() {
			this.publishProgress(0);
		}
	}
	
	private void requestFinished(boolean complete) {
	}
	
	/**
	 * Builds a two-cell row: the label placed at column 1, and the reserve's total/cap, e.g.
	 * 10/20, right-aligned next to it.
	 */
	private TableRow buildReserveRow(JSONObject reserve) {
		TableRow tr = new TableRow(context_.getApplicationContext());
		TextView label = buildNewTextView(context_.getString(R.string.us_reserve_enrl_label));
		label.setLayoutParams(new TableRow.LayoutParams(1));
		tr.addView(label);
		TextView value = buildNewTextView(reserve.optString(ENRL_TOT)+"/"+reserve.optString(ENRL_CAP));
		value.setGravity(Gravity.RIGHT);
		tr.addView(value);
		return tr;
	}
	
	
	/**
	 * Padding of 3 dp converted to pixels and truncated, e.g. 3 × 1.5 = 4.5 gives 4 on a
	 * density-1.5 screen.
	 */
	private WatTextViewBasic buildNewTextView(String text) {
		WatTextViewBasic tv = new WatTextViewBasic(context_.getApplicationContext());
		float density = context_.getResources().getDisplayMetrics().density;
		tv.setPadding((int)(3*density), (int)(3*density), (int)(3*density), (int)(3*density));
		tv.setText(text);
		return tv;
	}

	/**
	 * Returns "0" when the key is absent, through the fallback, or when it holds an empty string;
	 * otherwise it returns the value as text.
	 */
	private String getZeroedString(JSONObject o, String name) {
		String zeroedString = o.optString(name, "0");
		return zeroedString == null || zeroedString.equals("") ? "0" : zeroedString;
	}

	private void setTextViewWithId(ClassDetailsScrollView v, int id,
			String text) {
		TextView tv = (TextView)v.findViewById(id);
		if (tv != null) {
			tv.setText(text);
		}
	}
	
	/**
	 * replaceFirst treats the code as a regular expression; every listed code is plain letters, so
	 * each one matches itself.
	 */
	private String expandCourseComponent(String compSec){
		// For example, "LEC 001" becomes "Lecture 001", and an unknown or shorter code is returned
		// unchanged.
		String compAcronym = compSec.substring(0, Math.min(compSec.length(), COMPONENT_ACRONYM_LENGTH));
		return COMPONENT_ACRONYMS.containsKey(compAcronym)
			? compSec.replaceFirst(compAcronym, COMPONENT_ACRONYMS.get(compAcronym))
			: compSec;
	}
		
	/**
	 * Because getItemPosition returns POSITION_NONE, notifying the pager destroys and rebuilds
	 * every current page, which also starts a new fetch for each one.
	 */
	public void updateItems(List<JSONObject> items){
		this.items_ = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	@Override
	public int getCount() {
		return this.items_.size();
	}

	/**
	 * instantiateItem returns the page view itself as the key object, so equality of view and key
	 * decides the match.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
	@Override
	public void startUpdate(View view) {
	}

	@Override
	public Object instantiateItem(View view, int position) {
		CourseRequest currentRequest_;
		// Every page instantiation starts a new fetch of that page's course. Its result reaches the
		// page in onPostExecute, which runs on this thread after this method returns.
		currentRequest_ = new CourseRequest(items_.get(position).optString(SUBJECT) + " " + items_.get(position).optString(NUMBER));
		// The model is given this task before execute(), so the task is already registered when
		// the background fetch begins; each new page replaces the previous task.
		courseModel_.setAsyncTask(currentRequest_);
		currentRequest_.execute();
		
		// The page is added at index 0 of the container, and destroyItem later removes the same
		// object.
		ClassDetailsScrollView v = getView(items_.get(position));
		v.setIndex(position);
		currentRequest_.page_ = v;
		((ViewGroup) view).addView(v,0);
		
		return v;
	}
	
	@Override
	public void destroyItem(View view, int position, Object obj) {
		((ViewGroup) view).removeView((View) obj);
	}

	@Override public void finishUpdate(View view) {}

	/**
	 * No state is saved, so after recreation the pager rebuilds its pages from items_ and fetches
	 * each course again.
	 */
	@Override public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	/**
	 * Toggles between the full description and the prompt. descVisible is one flag for the whole
	 * adapter, so it is first taken from what this page shows. The text comes from the page's own
	 * course result, kept as its tag once its fetch is done.
	 */
	private void showDescription(ClassDetailsScrollView v) {
		JSONObject inf = (JSONObject) v.getTag();  
		// True when the page shows anything other than the prompt, that is, the description or the
		// unavailable message.
		descVisible = !CLICK_HERE.equals(((TextView) v.findViewById(R.id.course_description)).getText().toString());
		// With the prompt showing, the description is built from the tag, e.g. "Intro" plus a
		// prereq "(Prereq: X)" gives "Intro\nPrereq: X"; a second tap brings the prompt back.
		if (!descVisible) {
			if (inf != null) {
				String description = inf.optString(COURSE_DESCRIPTION);
				description = addRequirements(description, inf.optString(PREREQ));
				description = addRequirements(description, inf.optString(ANTIREQ));
				description = addRequirements(description, inf.optString(COREQ));
				description = addRequirements(description, inf.optString(CROSSLIST));
				description = addRequirements(description, inf.optString(NOTES));
				setTextViewWithId(v, R.id.course_description, description); 
			}
			else {
				setTextViewWithId(v, R.id.course_description, "Description and prerequisites unavailable.");
			}
			descVisible = true;
		}
		else {
			setTextViewWithId(v, R.id.course_description, CLICK_HERE);
			descVisible = false;
		}
	}
	
	/**
	 * Appends req on a new line only when it is longer than five characters, so empty or very
	 * short values add nothing. When req starts with a bracket, its first and last characters are
	 * dropped whatever the last one is, e.g. "[Antireq: Y]" becomes "Antireq: Y".
	 */
	private String addRequirements(String description, String req) {
		if (req.length() > 5) {
			// strip the enclosing brackets when the text starts with ( or [
			String req2;
			if (req.startsWith("(") || req.startsWith("[")) {
				req2 = req.substring(1, req.length()-1);
			} else {
				req2 = req;
			}
			description += ("\n" + req2);
		}
		return description;
	}
}
