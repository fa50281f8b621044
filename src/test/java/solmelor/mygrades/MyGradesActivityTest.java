/*
 * Tests the grades screen, with login results fed in through WebLoginTest.logIn. A valid user sees
 * two terms and can open one term's class table. A wrong password closes the screen with the
 * cannot-connect toast. A user with no terms gets an empty list and a visible notice. A term
 * request that fails after sign-in dismisses the progress dialog and shows the same toast.
 */
package solmelor.mygrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import solmelor.Wait;
import solmelor.main.R;
import solmelor.tools.ObjectHolder;
import solmelor.tools.WebLoginTest;

@RunWith(RobolectricTestRunner.class)
public class MyGradesActivityTest {

	private static ListView terms(MyGradesActivity grades) {
		ListView terms = grades.findViewById(R.id.itemlist);
		// The adapter is set only once the terms arrive, so reading it any earlier would give
		// null.
		Wait.until(() -> terms.getAdapter() != null);
		return terms;
	}

	@Test
	public void listsTermsAndShowsATermsGrades() {
		MyGradesActivity grades = Robolectric.setupActivity(MyGradesActivity.class);
		WebLoginTest.logIn(grades, "jdoe", "goose-42", false);
		ListView terms = terms(grades);
		assertEquals(2, terms.getAdapter().getCount());
		// getView with a null convertView builds a fresh row for position 0, the first term, and
		// that row is passed to the click.
		terms.performItemClick(terms.getAdapter().getView(0, null, terms), 0, 0);
		TermDetails details = Robolectric.buildActivity(TermDetails.class, shadowOf(grades).getNextStartedActivity()).setup().get();
		// The table is nested two levels inside the term layout, each time as the first child, so
		// any change to that nesting breaks this line.
		ViewGroup table = (ViewGroup) ((ViewGroup) ((ViewGroup) details.findViewById(R.id.mg_term_layout)).getChildAt(0)).getChildAt(0);
		assertEquals(4, table.getChildCount()); // the header and the term's three classes
		// Index 0 is the header row, so index 1 is the first class. In that row, cell 0 holds the
		// course and cell 1 the grade.
		ViewGroup row = (ViewGroup) table.getChildAt(1);
		assertEquals("CS 136", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("86%", ((TextView) row.getChildAt(1)).getText().toString());
	}

	@Test
	public void wrongPasswordClosesTheScreen() {
		MyGradesActivity grades = Robolectric.setupActivity(MyGradesActivity.class);
		WebLoginTest.logIn(grades, "jdoe", "goose-24", false);
		assertEquals(grades.getString(R.string.mg_cannot_connect), ShadowToast.getTextOfLatestToast());
		assertTrue(grades.isFinishing());
	}

	@Test
	public void userWithoutTermsIsTold() {
		MyGradesActivity grades = Robolectric.setupActivity(MyGradesActivity.class);
		WebLoginTest.logIn(grades, "asmith", "maple-7", false);
		assertEquals(0, terms(grades).getAdapter().getCount());
		TextView notification = grades.findViewById(R.id.notification);
		assertEquals(View.VISIBLE, notification.getVisibility());
		assertEquals(grades.getString(R.string.mg_no_terms), notification.getText().toString());
	}

	@Test
	public void failedTermRequestClosesTheDialogAndTells() {
		MyGradesActivity first = Robolectric.setupActivity(MyGradesActivity.class);
		WebLoginTest.logIn(first, "jdoe", "goose-42", false);
		// The first screen completes a sign-in, which leaves a session in ObjectHolder for the
		// second screen to use.
		terms(first);
		MyGradesActivity grades = Robolectric.setupActivity(MyGradesActivity.class);
		// the network is gone after signing in
		((QuestSession) ObjectHolder.getInstance().get("quest")).client.getParams()
				.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("offline.invalid", 80));
		// The reset makes sure the wait below can only end on a toast raised by this screen's
		// failed request.
		ShadowToast.reset();
		// Replays an OK login result without showing a new prompt. The proxy host under .invalid
		// never resolves, so the term request that follows fails.
		shadowOf(grades).receiveResult(shadowOf(grades).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(grades.getString(R.string.mg_cannot_connect), ShadowToast.getTextOfLatestToast());
		// The progress dialog must be dismissed on failure as well as on success.
		assertFalse(grades.fetchingAvailibleTerms.isShowing());
	}
}
