/*
 * Tests the class-details screen that is reached from schedule search results. It covers section
 * pages in a ViewPager with their fields and reserve table, the course description that toggles on
 * click, and vertical flings that move to the previous or next course in the result list. It also
 * covers the menu that adds a section to the calendar, opens the campus map at its building and
 * looks up the instructor. Helpers imported from UndergradScheduleActivityTest bring the search
 * screen up. The static helpers here build the details screen from the started intent, show a
 * page, join its fields, fling and fill a menu.
 */
package solmelor.undergradschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solmelor.undergradschedule.UndergradScheduleActivityTest.*;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import solmelor.Wait;
import solmelor.campusmap.CampusMapActivity;
import solmelor.main.R;

@RunWith(RobolectricTestRunner.class)
public class ClassScheduleViewTest {

	/**
	 * fields joins these in this order, each followed by a bar. The expected strings below follow
	 * the same order, so adding or moving an id changes all of them.
	 */
	private static final int[] FIELDS = {R.id.course_code, R.id.course_title, R.id.units, R.id.comp_sec, R.id.camp_loc,
			R.id.rel1, R.id.rel2, R.id.enrl, R.id.wait, R.id.time, R.id.days, R.id.room, R.id.instructor, R.id.notes};

	/**
	 * Builds the details screen from the intent that the last result click started.
	 */
	static ClassScheduleView details(UndergradScheduleActivity a) {
		return Robolectric.buildActivity(ClassScheduleView.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** Shows section page i and returns it. */
	static View page(ClassScheduleView v, int i) {
		ViewPager pager = (ViewPager) v.findViewById(R.id.gallery);
		// The jump is made without animation, and the main looper is drained so that the pager has
		// laid out the page before its children are searched.
		pager.setCurrentItem(i, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager keeps only nearby pages as children, in no fixed order, so the page is found
		// by its index rather than by its position. The result is null when that page is not laid
		// out.
		for (int c = 0; c < pager.getChildCount(); c++)
			if (((ClassDetailsScrollView) pager.getChildAt(c)).getIndex() == i) return pager.getChildAt(c);
		return null;
	}

	static String fields(View page) {
		StringBuilder b = new StringBuilder();
		for (int id : FIELDS) b.append(((TextView) page.findViewById(id)).getText()).append('|');
		return b.toString();
	}

	/** A quick vertical fling on the shown page; dy < 0 flings up. */
	static void fling(ClassScheduleView v, int dy) {
		ViewPager pager = (ViewPager) v.findViewById(R.id.gallery);
		// page also makes sure the shown page is laid out, so it can take the touches.
		View p = page(v, pager.getCurrentItem());
		long t = SystemClock.uptimeMillis();
		// Down, a midway move and up all happen within 20 ms at x 100. A dy of 300 covers 150
		// pixels in the first 10 ms and 300 in all.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400 + dy / 2, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Menu menu(ClassScheduleView v) {
		// The menu is filled by create and then prepare, the framework's order. Item visibility is
		// read after prepare.
		Menu m = new RoboMenu(v);
		v.onCreateOptionsMenu(m);
		v.onPrepareOptionsMenu(m);
		return m;
	}

	static String browsed(ClassScheduleView v) {
		shadowOf(v).clickMenuItem(R.id.rate_my_prof_icontext);
		Intent[] next = new Intent[1];
		// The browser intent may be started after background work, so the test waits for it. The
		// assignment inside the condition keeps the intent that ended the wait.
		Wait.until(() -> (next[0] = shadowOf(v).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		return next[0].getDataString();
	}

	@Test
	public void showsSectionsDescriptionAndFlingsBetweenCourses() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		search(a, "CS");
		shadowOf(a.getListView()).performItemClick(1);
		ClassScheduleView v = details(a);
		// CS 246, item 1 of the CS results, has three sections, so the swipe hint appears.
		assertEquals("Swipe for more sections.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ((ViewPager) v.findViewById(R.id.gallery)).getAdapter().getCount());
		// Blank fields leave nothing between bars; on the lecture page these are rel2 and notes.
		assertEquals("CS 246|Object-Oriented Software Development|0.50|Lecture 001|UW U|TUT 101||71/90|0/0|10:00-11:20|TTh"
				+ "|DC 1350|Smith,Robert||", fields(page(v, 0)));
		assertEquals("Tutorial 101", ((TextView) page(v, 1).findViewById(R.id.comp_sec)).getText().toString());
		View lab = page(v, 2);
		// The lab has no room, shown as a single space. Its notes get a Notes: prefix, and both
		// related-component fields are empty.
		assertEquals("CS 246|Object-Oriented Software Development|0.50|Laboratory 201|UW U|||40/45|0/5|14:30-16:20|M"
				+ "| |Okafor,Chidi|Notes: Held online.|", fields(lab));
		// Child 9 of the lab's table is the reserve line, and child 10 is a row whose second cell
		// holds the count.
		TableLayout table = (TableLayout) lab.findViewById(R.id.table_view);
		assertEquals("Reserved for: Software Engineering students", ((TextView) table.getChildAt(9)).getText().toString());
		assertEquals("12/20", ((TextView) ((ViewGroup) table.getChildAt(10)).getChildAt(1)).getText().toString());

		// drain runs before the description is first clicked, so the click finds the loaded text.
		drain();
		TextView desc = (TextView) lab.findViewById(R.id.course_description);
		// The first click expands to the description and prerequisites, and a second click
		// collapses back to the hint.
		desc.performClick();
		assertTrue(desc.getText().toString().startsWith("Introduction to object-oriented programming"));
		assertTrue(desc.getText().toString().endsWith(".\nPrereq: CS 136 or 138 or 146; Honours Mathematics or Software "
				+ "Engineering students only.\nAntireq: CS 247"));
		desc.performClick();
		assertEquals("Click for description and prerequisites.", desc.getText().toString());

		// An upward fling at CS 246 stays there, so it is the last result. A downward fling moves
		// to CS 136 and resets to page 0, and a further downward fling at the first result does
		// nothing.
		fling(v, -300);
		assertEquals("CS 246", text(v, R.id.course_code));
		fling(v, 300);
		assertEquals(0, ((ViewPager) v.findViewById(R.id.gallery)).getCurrentItem());
		assertEquals("CS 136", ((TextView) page(v, 0).findViewById(R.id.course_code)).getText().toString());
		fling(v, 300);
		assertEquals("CS 136", ((TextView) page(v, 0).findViewById(R.id.course_code)).getText().toString());
		fling(v, -300);
		assertEquals("CS 246", ((TextView) page(v, 0).findViewById(R.id.course_code)).getText().toString());

		// The reset lets the test see that opening item 0 raises no swipe hint.
		ShadowToast.reset();
		shadowOf(a.getListView()).performItemClick(0);
		details(a);
		assertNull(ShadowToast.getLatestToast());
		drain();
	}

	@Test
	public void sectionMenuAddsToCalendarShowsBuildingAndRatesProf() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		// The selected term reads as a season followed by a year, so term[0] is the season and
		// term[1] the year.
		String[] term = ((String) ((Spinner) a.findViewById(R.id.term_spinner)).getSelectedItem()).split(" ");
		search(a, "CS246");
		ClassScheduleView v = details(a);
		Menu m = menu(v);
		assertTrue(m.findItem(R.id.go_to_location_icontext).isVisible() && m.findItem(R.id.rate_my_prof_icontext).isVisible());

		shadowOf(v).clickMenuItem(R.id.add_to_calendar_icontext);
		Intent cal = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertEquals("CS 246", cal.getStringExtra("title"));
		assertEquals("DC 1350", cal.getStringExtra("eventLocation"));
		// k is 0, 1 or 2 for Winter, Spring or Fall. The lecture begins on day 2 of Calendar month
		// 4k, which counts from 0, and UNTIL uses month 4k+4 counted from 1. For Spring, k is 1:
		// it begins in Calendar month 4 and UNTIL uses month 08.
		int k = Arrays.asList("Winter", "Spring", "Fall").indexOf(term[0]);
		assertEquals("FREQ=WEEKLY;UNTIL=" + term[1] + String.format("%02d", 4 * k + 4) + "06T000000Z;WKST=SU;BYDAY=TU,TH",
				cal.getStringExtra("rrule"));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(cal.getLongExtra("beginTime", 0));
		assertEquals(Arrays.asList(Integer.parseInt(term[1]), 4 * k, 2, 10, 0), Arrays.asList(begin.get(Calendar.YEAR),
				begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH), begin.get(Calendar.HOUR_OF_DAY), begin.get(Calendar.MINUTE)));
		// 80 minutes is the lecture's 10:00-11:20 slot, and its TTh days give BYDAY=TU,TH.
		assertEquals(80 * 60000L, cal.getLongExtra("endTime", 0) - begin.getTimeInMillis());

		shadowOf(v).clickMenuItem(R.id.go_to_location_icontext);
		Intent map = shadowOf(v).getNextStartedActivity();
		assertEquals(CampusMapActivity.class.getName(), map.getComponent().getClassName());
		// The building is the prefix of the room, so DC 1350 gives DC.
		assertEquals("DC", map.getBundleExtra(Intent.EXTRA_INTENT).getString("building"));
		assertEquals("CS 246", map.getBundleExtra(Intent.EXTRA_INTENT).getString("title"));

		// A known instructor opens a ratings page by id.
		assertEquals("http://www.ratemyprofessors.com/ShowRatings.jsp?tid=301276", browsed(v));
	}

	@Test
	public void sectionMenuHidesWhatASectionLacksAndSearchesUnknownProfs() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		search(a, "CS246");
		ClassScheduleView v = details(a);
		// Page 1, the tutorial, has a room but no instructor, so only the location item shows.
		// Page 2 has no room, so only the rating item shows, and it searches by the text before
		// the comma in the instructor's name.
		page(v, 1);
		Menu m = menu(v);
		assertTrue(m.findItem(R.id.go_to_location_icontext).isVisible());
		assertFalse(m.findItem(R.id.rate_my_prof_icontext).isVisible());
		page(v, 2);
		m = menu(v);
		assertFalse(m.findItem(R.id.go_to_location_icontext).isVisible());
		assertTrue(m.findItem(R.id.rate_my_prof_icontext).isVisible());
		assertEquals("http://www.ratemyprofessors.com/SearchProfs.jsp?letter=Okafor", browsed(v));

		// With checkActivities on, starting an intent that no activity handles fails, so the
		// calendar item falls back to the cal_not_found toast.
		shadowOf(v.getApplication()).checkActivities(true);
		shadowOf(v).clickMenuItem(R.id.add_to_calendar_icontext);
		assertEquals(v.getString(R.string.cal_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sectionsWithoutAComponentCodeAreShown() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		search(a, "CS246");
		// These edits reach the details screen built afterwards: section 0 loses its Section key,
		// and section 1 gets a bare L.
		List<JSONObject> sections = ScheduleResultsModel.getInstance().getScheduleResult("CS 246");
		sections.get(0).remove("Section");
		sections.get(1).put("Section", "L");
		ClassScheduleView v = details(a);
		// A missing Section gives an empty comp_sec, and a value with no component code is shown
		// as it is.
		assertEquals("", ((TextView) page(v, 0).findViewById(R.id.comp_sec)).getText().toString());
		assertEquals("L", ((TextView) page(v, 1).findViewById(R.id.comp_sec)).getText().toString());
		drain();
	}

	@Test
	public void eachPageDescribesItsOwnCourse() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		search(a, "CS");
		shadowOf(a.getListView()).performItemClick(1);
		ClassScheduleView v = details(a);
		drain();
		// AsyncTask's serial executor runs one task at a time, so while this task waits on the
		// latch, no description load queued after it can run.
		CountDownLatch slow = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
		});
		TextView desc;
		try {
			fling(v, 300);
			desc = (TextView) page(v, 0).findViewById(R.id.course_description);
			assertEquals("CS 136", ((TextView) page(v, 0).findViewById(R.id.course_code)).getText().toString());
			desc.performClick();
			// While the new course's load is held back, its page shows the unavailable text
			// instead of the previous course's description.
			assertEquals("Description and prerequisites unavailable.", desc.getText().toString());
		} finally {
			// The finally block opens the latch even if an assertion fails, so the executor is
			// never left blocked.
			slow.countDown();
		}
		drain();
		// After drain, the first click collapses the unavailable text, and the second click
		// expands it again to show the now-loaded CS 136 description.
		desc.performClick();
		desc.performClick();
		assertTrue(desc.getText().toString().startsWith("This course builds on the techniques"));
	}

	@Test
	public void profSearchWithoutAResultIsAParseError() {
		// A response whose data holds no professor must throw JSONException rather than yield a
		// result.
		assertThrows(JSONException.class, () -> new ProfSearchModel("Doe,Jane").parseJsonData("{\"response\":{\"data\":{}}}"));
	}
}
