/*
 * Tests the job-application screen after a login fed in through WebLoginTest.logIn. A valid user
 * lands on the apps tab, which lists two application titles. A wrong password closes the screen
 * with the cannot-connect toast. Destroying the screen removes the observer it added to the shared
 * ApplicationsListModel.
 */
package solmelor.myjobmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import solmelor.Wait;
import solmelor.main.R;
import solmelor.tools.WebLoginTest;

@RunWith(RobolectricTestRunner.class)
public class MyJobmineActivityTest {

	@Test
	public void appsTabListsTheActiveApplicationsTitles() {
		MyJobmineActivity jobmine = Robolectric.setupActivity(MyJobmineActivity.class);
		WebLoginTest.logIn(jobmine, "jdoe", "goose-42", false);
		ListView apps = jobmine.findViewById(R.id.applications);
		Wait.until(() -> apps.getAdapter() != null);
		assertEquals("apps", ((TabHost) jobmine.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Software Developer", ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
		assertEquals("Junior Data Analyst", ((TextView) apps.getAdapter().getView(1, null, apps)).getText().toString());
	}

	@Test
	public void wrongPasswordClosesTheScreen() {
		MyJobmineActivity jobmine = Robolectric.setupActivity(MyJobmineActivity.class);
		// This password differs from the accepted one only in the case of its first letter, so a
		// login that ignored case would fail this test.
		WebLoginTest.logIn(jobmine, "jdoe", "Goose-42", false);
		assertEquals(jobmine.getString(R.string.mg_cannot_connect), ShadowToast.getTextOfLatestToast());
		assertTrue(jobmine.isFinishing());
	}

	@Test
	public void closedScreenIsNoLongerUpdated() {
		ApplicationsListModel model = ApplicationsListModel.getInstance();
		// The model is a singleton that lives across tests, so the count is taken before the
		// screen exists rather than assumed to be zero.
		int observers = model.countObservers();
		ActivityController<MyJobmineActivity> jobmine = Robolectric.buildActivity(MyJobmineActivity.class).setup();
		WebLoginTest.logIn(jobmine.get(), "jdoe", "goose-42", false);
		ListView apps = jobmine.get().findViewById(R.id.applications);
		Wait.until(() -> apps.getAdapter() != null);
		// The full teardown chain runs, so the observer is removed whichever of pause, stop or
		// destroy does it. The count must then be back to its starting value.
		jobmine.pause().stop().destroy();
		assertEquals(observers, model.countObservers());
	}
}
