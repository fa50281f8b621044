/*
 * Tests the current events screen, opened from the main menu, with an Offline rule that can cut
 * the network partway through a test. The list is loaded in the background and the status line
 * shows today's date once it is ready. The items are stored in currentEvents.dat, so a later
 * offline opening still lists them, while items retrieved more than a day earlier are dropped.
 * Description activities are built from the list's intent or from hand-made bundles, and
 * addToCalendar returns the calendar intent their menu item starts, whose times, location and
 * description are checked.
 */
package solmelor.currentevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solmelor.Offline;
import solmelor.StartApp;
import solmelor.Wait;
import solmelor.main.R;
import solmelor.main.SolmeLorMainMenuTest;

@RunWith(RobolectricTestRunner.class)
public class CurrentEventsTest {
	/**
	 * Calling network.down() makes later loads in the same test rely on stored events.
	 */
	@Rule
	public final Offline network = new Offline();

	private static Activity openFromMenu() throws Exception {
		return SolmeLorMainMenuTest.open(StartApp.launch(), R.id.ce_btn);
	}

	private static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Builds a Description for the intent, taps its add-to-calendar item, and returns the intent
	 * that tap started.
	 */
	private static Intent addToCalendar(Intent start) {
		Activity d = Robolectric.buildActivity(Description.class, start).setup().get();
		shadowOf(d).clickMenuItem(R.id.add_to_calendar_icontext);
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void listsEventsAndKeepsThemForTheNextOpening() throws Exception {
		Activity ce = openFromMenu();
		// The status line reads today's date in the default date format once the events are
		// loaded.
		String today = DateFormat.getDateInstance().format(new Date());
		Wait.until(() -> status(ce).equals(today));
		ListAdapter items = ((ListView) ce.findViewById(R.id.itemlist)).getAdapter();
		assertEquals(5, items.getCount());
		assertEquals("Chemistry seminar: catalysis at the nanoscale", items.getItem(0).toString());
		// Long titles are shortened to end in "..." in the list.
		assertEquals("Engineering Society winter formal and awards ...", items.getItem(4).toString());

		network.down();
		Activity again = openFromMenu();
		// Right after the offline opening, the five stored events are already listed before the
		// status settles.
		assertEquals(5, ((ListView) again.findViewById(R.id.itemlist)).getAdapter().getCount());
		Wait.until(() -> status(again).equals(today));
	}

	@Test
	public void dropsEventsOlderThanADayAndShowsWhenNoneAreLeft() throws Exception {
		RSSItem old = new RSSItem("Old event", "Mon, Jan 02, 2012 - 10:00 AM\n\nGone", "http://uwaterloo.ca/old", "Talk", new Date());
		Field retrieved = RSSItem.class.getDeclaredField("retrievedTime");
		retrieved.setAccessible(true);
		// retrievedTime is set to one day and one minute ago, 86,400,000 + 60,000 ms, just past
		// the one-day limit.
		retrieved.setLong(old, System.currentTimeMillis() - 86400000L - 60000L);
		Vector<RSSItem> stored = new Vector<RSSItem>();
		stored.add(old);
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// The vector is written to the same file the screen stores its events in.
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("currentEvents.dat", Context.MODE_PRIVATE))) {
			out.writeObject(stored);
		}
		network.down();
		Activity ce = openFromMenu();
		// The only stored event was too old, so no adapter is set.
		assertEquals(null, ((ListView) ce.findViewById(R.id.itemlist)).getAdapter());
		Wait.until(() -> status(ce).equals(ce.getString(R.string.ce_unavailable)));
		TextView notice = ce.findViewById(R.id.notification);
		assertEquals(ce.getString(R.string.ce_not_available), notice.getText().toString());
		assertEquals(View.VISIBLE, notice.getVisibility());
	}

	@Test
	public void descriptionRewritesSectionsAndAddsToCalendar() throws Exception {
		Activity ce = openFromMenu();
		ListView list = ce.findViewById(R.id.itemlist);
		Wait.until(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(0);
		// The click only records the intent, so the Description activity is built from it by hand.
		Intent open = shadowOf(ce).getNextStartedActivity();
		Activity d = Robolectric.buildActivity(Description.class, open).setup().get();
		assertEquals("Chemistry seminar: catalysis at the nanoscale", ((TextView) d.findViewById(R.id.title)).getText().toString());
		String text = ((TextView) d.findViewById(R.id.description)).getText().toString();
		String link = "https://uwaterloo.ca/events/events/chemistry-seminar-catalysis-at-the-nanoscale";
		// Both the event website line and the trailing more-information line carry the event's
		// link.
		assertTrue(text, text.endsWith("A talk on new catalysts built one atom at a time.\n\nHost: Department of Chemistry\n\n"
				+ "Event Website: " + link + "\n\nLocation: C2 361\n\nMore Information: " + link));

		Intent event = addToCalendar(open);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("C2 361", event.getStringExtra("eventLocation"));
		assertFalse(event.getBooleanExtra("allDay", true));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
		assertEquals(12, begin.get(Calendar.HOUR_OF_DAY));
		// "12:00 PM to 01:00 PM": the end time alone takes the start's date
		assertEquals(3600000L, event.getLongExtra("endTime", 0) - begin.getTimeInMillis());
	}

	@Test
	public void calendarTimesWithoutEndWithFullEndAndUnreadable() throws Exception {
		Intent noEnd = eventIntent("Fri, Mar 09, 2012 - 02:30 PM\n\nNo end given");
		Intent fullEnd = eventIntent("Fri, Mar 09, 2012 - 02:30 PM to Sat, Mar 10, 2012 - 01:00 AM\n\nOvernight");
		Intent unreadable = eventIntent("Some time in March\n\nDate typed wrong");

		Intent e = addToCalendar(noEnd);
		long begin = e.getLongExtra("beginTime", 0);
		// With no end time given, the event is made one hour long.
		assertEquals(3600000L, e.getLongExtra("endTime", 0) - begin);
		e = addToCalendar(fullEnd);
		assertEquals(begin, e.getLongExtra("beginTime", 0));
		// From 02:30 PM to 01:00 AM the next day is 10.5 hours, 37,800,000 ms.
		assertEquals(10.5 * 3600000L, e.getLongExtra("endTime", 0) - begin, 0);
		e = addToCalendar(unreadable);
		// A date that cannot be read gives an all-day event.
		assertTrue(e.getBooleanExtra("allDay", false));
		// The differing defaults, 0 and 1, mean the check passes only if both times are present
		// and equal.
		assertEquals(e.getLongExtra("beginTime", 0), e.getLongExtra("endTime", 1));
	}

	@Test
	public void calendarFromOneLineEventAndLocationAfterSingleNewlines() throws Exception {
		Intent e = addToCalendar(eventIntent("Fri, Mar 09, 2012 - 02:30 PM to 04:30 PM"));
		// A one-line date with only an end clock time, 02:30 PM to 04:30 PM, gives two hours.
		assertEquals(2 * 3600000L, e.getLongExtra("endTime", 0) - e.getLongExtra("beginTime", 0));

		// The location label here ends in a replacement character and is split from its value by
		// single newlines, not blank lines.
		e = addToCalendar(eventIntent("Fri, Mar 09, 2012 - 02:30 PM\n\nA talk\nLocation\ufffd\nC2 361\n"));
		assertEquals("C2 361", e.getStringExtra("eventLocation"));
		// The location lines are removed from the description, and the link is added after a blank
		// line.
		assertEquals("A talk\n\nMore Information: https://uwaterloo.ca/events/talk", e.getStringExtra("description"));
	}

	/**
	 * Wraps title, description and link in a bundle under EXTRA_INTENT, the extras Description
	 * reads in these tests.
	 */
	private static Intent eventIntent(String description) {
		Bundle b = new Bundle();
		b.putString("title", "Talk");
		b.putString("description", description);
		b.putString("link", "https://uwaterloo.ca/events/talk");
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Description.class).putExtra(Intent.EXTRA_INTENT, b);
	}
}
