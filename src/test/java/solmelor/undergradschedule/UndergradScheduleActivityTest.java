/*
 * Robolectric tests of the undergraduate schedule screen, started with the intent the main menu's
 * button sends. fromMenu builds that intent, start turns it into a running activity and blocks
 * until the term spinner has left its loading text, and search types a code, clicks Search and
 * blocks until the button is enabled again. The term-list model is one shared instance, so the
 * second test clears its in-memory list by reflection to make each new screen load terms again. It
 * also swaps the static term-list URL so that the load is refused.
 */
package solmelor.undergradschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solmelor.StartApp;
import solmelor.Wait;
import solmelor.main.R;
import solmelor.tools.UWaterlooAPI;

@RunWith(RobolectricTestRunner.class)
public class UndergradScheduleActivityTest {

	/** The schedule screen's intent, as the main menu's button starts it. */
	static Intent fromMenu() throws Exception {
		Activity menu = StartApp.launch();
		menu.findViewById(R.id.us_btn).performClick();
		// Robolectric does not start the next activity and only records its intent, so the test
		// reads that intent back and start builds the screen from it.
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Starts the schedule screen and waits until its terms have loaded or failed. */
	static UndergradScheduleActivity start(Intent i) {
		UndergradScheduleActivity a = Robolectric.buildActivity(UndergradScheduleActivity.class, i).setup().get();
		Spinner terms = (Spinner) a.findViewById(R.id.term_spinner);
		// The spinner shows the loading string until the terms arrive and afterwards holds either
		// a term or the not-available string, so this wait ends on success and on failure alike.
		Wait.until(() -> !a.getString(R.string.loading).equals(terms.getSelectedItem()));
		return a;
	}

	/** Types a course code, presses Search and waits until the search is over. */
	static void search(UndergradScheduleActivity a, String code) {
		((EditText) a.findViewById(R.id.course_code_editText)).setText(code);
		a.findViewById(R.id.search_button).performClick();
		// Search being enabled again is taken as the end of the search, so the checks that follow
		// see its outcome.
		Wait.until(() -> a.findViewById(R.id.search_button).isEnabled());
	}

	/** Waits until every task queued so far has run and posted its result. */
	static void drain() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		Wait.until(() -> done.getCount() == 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void searchesCoursesOfTheChosenTerm() throws Exception {
		UndergradScheduleActivity a = start(fromMenu());
		Spinner terms = (Spinner) a.findViewById(R.id.term_spinner);
		// The stand-in lists the past, current and next terms: only the last two are offered.
		assertEquals(2, terms.getCount());
		// Position 1 is the second offered term, the same index the request check below reads from
		// the model's term list.
		assertEquals(1, terms.getSelectedItemPosition());

		search(a, "136");
		assertEquals(a.getString(R.string.us_invalid_string), text(a, R.id.notification));
		// The notification is hidden by hand, so the next search has to show it again for the
		// visibility check after it to pass.
		a.findViewById(R.id.notification).setVisibility(View.GONE);
		search(a, "CS-136");
		assertEquals(a.getString(R.string.us_no_results), text(a, R.id.status));
		assertEquals(View.VISIBLE, a.findViewById(R.id.notification).getVisibility());

		search(a, "CS");
		assertEquals(View.GONE, a.findViewById(R.id.notification).getVisibility());
		ListAdapter list = a.getListAdapter();
		assertEquals(2, list.getCount());
		assertEquals(Arrays.asList("CS 136", "CS 246"), Arrays.asList(list.getItem(0), list.getItem(1)));
		// While a result list is shown, Back clears the list instead of closing the screen.
		a.onBackPressed();
		assertNull(a.getListAdapter());
		assertFalse(a.isFinishing());

		search(a, "CS246");
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(ClassScheduleView.class.getName(), details.getComponent().getClassName());
		// A code with a single match skips the list and opens the class schedule at index 0, and
		// "CS246" goes into the request as "CS+246": subject and number split by an encoded space.
		assertEquals(0, details.getBundleExtra(Intent.EXTRA_INTENT).getInt("courseCodeIndex"));
		String term = TermListModel.getInstance(a).getTermsList().get(1);
		assertTrue(ScheduleResultsModel.getInstance().requestURL().contains("&q=CS+246&term=" + term + "&"));
		a.onBackPressed();
		// With no list left, Back now finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void termsComeFromTheWeekCacheElseShowNA() throws Exception {
		// Reflection reaches the model's in-memory terms, so setting them to null makes the next
		// screen load the terms again.
		Field readable = TermListModel.class.getDeclaredField("readableTermsList_");
		readable.setAccessible(true);
		Intent i = fromMenu();
		TermListModel model = TermListModel.getInstance(RuntimeEnvironment.getApplication());
		// The refused URL differs from the real one only by an x inserted after "key=".
		String url = UWaterlooAPI.TERM_LIST_REQUEST, refused = url.replace("key=", "key=x");

		readable.set(model, null);
		UWaterlooAPI.TERM_LIST_REQUEST = refused;
		UndergradScheduleActivity a = start(i);
		assertEquals(a.getString(R.string.us_na), ((Spinner) a.findViewById(R.id.term_spinner)).getSelectedItem());
		assertFalse(a.findViewById(R.id.search_button).isEnabled());
		assertEquals(a.getString(R.string.us_unable_to_get_terms), text(a, R.id.notification));
		assertEquals(a.getString(R.string.server_unavailable), text(a, R.id.status));

		UWaterlooAPI.TERM_LIST_REQUEST = url;
		// With the real URL this start loads and keeps the terms. Once memory is cleared and the
		// request refused again, two terms can only come from what this load stored.
		start(i);
		readable.set(model, null);
		UWaterlooAPI.TERM_LIST_REQUEST = refused;
		a = start(i);
		assertEquals(2, ((Spinner) a.findViewById(R.id.term_spinner)).getCount());
		assertTrue(a.findViewById(R.id.search_button).isEnabled());
	}
}
