/*
 * Tests the daily poll on a participating device with gathering on. The setup dates the last poll
 * shown and answered two days back, which leads to a reminder notification. answer opens
 * PollActivity from that notification's intent, ticks list slots, submits, and reads what the
 * pipeline stored in mainPipeline.json. Submitting records the answer and the response time, and a
 * pipeline run soon after posts no new reminder.
 */
package solmelor.datagathering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import edu.mit.media.funf.probe.builtin.WifiProbe;
import solmelor.Services;
import solmelor.main.R;
import solmelor.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class PollActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private Settings settings;

	/** Gathering on a participating device whose poll was last shown and answered two days ago. */
	@Before
	public void participating() throws Exception {
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		settings = Services.participating(80);
		// Both poll times are set two days back, so a reminder is due when gathering starts.
		settings.edit().putLong("PollLastInvokedTime", twoDaysAgo).putLong("PollLastRespondedTime", twoDaysAgo).commit();
		MainPipeline.toggleGathering(app, true);
		Services.deliver();
	}

	/** Opens the poll from the reminder, ticks the given slots and submits; returns what the pipeline stored. */
	private String answer(int... slots) throws Exception {
		// The reminder is the notification posted with id 0.
		Notification reminder = shadowOf(notifications).getNotification(0);
		assertEquals("SolmeLor Research Daily Poll", shadowOf(reminder).getContentTitle());
		// The saved intent of the reminder's content PendingIntent is what a tap on it would open.
		PollActivity poll = Robolectric.buildActivity(PollActivity.class, shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
		ListView list = poll.findViewById(R.id.list);
		// Each click uses the adapter's own row view for that slot, as a user's tap would.
		for (int slot : slots) list.performItemClick(list.getAdapter().getView(slot, null, list), slot, slot);
		poll.findViewById(R.id.getchoice).performClick();
		// Submitting closes the poll, and the delivery after it lets the pipeline store the
		// answer.
		assertTrue(poll.isFinishing());
		Services.deliver();
		return Files.readString(new File(app.getFilesDir(), "mainPipeline.json").toPath());
	}

	@Test
	public void reminderOpensPollWhoseAnswerIsStoredAndSilencesReminders() throws Exception {
		// Slots 1 and 4 are the 12:00 PM - 2:00 PM and 10:00 PM - 8:00 AM ranges.
		String stored = answer(1, 4);
		assertEquals("Submitting: \n12:00 PM - 2:00 PM\n10:00 PM - 8:00 AM\n\nThank you!", ShadowToast.getTextOfLatestToast());
		// In the stored JSON, each newline of the answer appears escaped as \n.
		assertTrue(stored.contains("\"UsedByOthers\":\"12:00 PM - 2:00 PM\\n10:00 PM - 8:00 AM\\n\"") && stored.contains("solmelor.datagathering.PollActivity"));
		assertTrue(System.currentTimeMillis() - settings.getLong("PollLastRespondedTime", 0) < 60000);

		notifications.cancelAll();
		// With the poll shown two hours ago and just answered, a pipeline run must post no
		// reminder.
		settings.edit().putLong("PollLastInvokedTime", System.currentTimeMillis() - 2 * 3600000L).commit();
		app.startService(new Intent(app, MainPipeline.class).setAction(MainPipeline.ACTION_RUN_ONCE)
				.putExtra(MainPipeline.RUN_ONCE_PROBE_NAME, WifiProbe.class.getName()));
		Services.deliver();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void submittingNoSlotSendsNone() throws Exception {
		// An empty submission is stored as "None".
		assertTrue(answer().contains("\"UsedByOthers\":\"None\""));
	}
}
