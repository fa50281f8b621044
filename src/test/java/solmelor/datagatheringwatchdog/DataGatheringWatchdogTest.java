/*
 * Tests the watchdog that gathering starts, which audits on an alarm. Each test begins with
 * gathering on and one archived batch whose body is unique to the run, so Services.received can
 * tell this upload from others. audit fires the single pending alarm and delivers the services it
 * starts. An audit uploads the archive and reschedules about 15 minutes ahead, waits for wakeTime
 * while paused, and ends gathering when collection is off or the device is refused. A batch
 * refused three times is dropped unsent.
 */
package solmelor.datagatheringwatchdog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings.Secure;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import solmelor.Services;
import solmelor.Wait;
import solmelor.datagathering.MainPipeline;
import solmelor.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class DataGatheringWatchdogTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final File pipeline = new File(Environment.getExternalStorageDirectory(), "solmelor.main/mainPipeline");
	private final File batch = new File(pipeline, "archive/1_mainPipeline.json");
	/**
	 * System.nanoTime makes the body differ from run to run, so a match in the received uploads
	 * comes from this batch.
	 */
	private final String body = "{\"PROBE\":\"batch " + System.nanoTime() + "\"}\n";
	private Settings settings;

	/** Gathering on (which starts the watchdog) with one archived batch. */
	@Before
	public void participating() throws Exception {
		settings = Services.participating(80);
		MainPipeline.toggleGathering(app, true);
		Services.deliver();
		// The batch is written after gathering starts, so it is already waiting when the first
		// audit runs.
		Files.writeString(batch.toPath(), body);
	}

	/** Fires the one pending audit alarm and delivers what it starts. */
	private void audit() throws Exception {
		// Exactly one alarm must be pending, the watchdog's next audit.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Services.deliver();
	}

	private void assertStopped() {
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(pipeline.exists());
		assertEquals("Inactive", settings.getString("dataCollectionState", ""));
		assertFalse(MainPipeline.isEnabled(app));
	}

	@Test
	public void auditUploadsArchiveAndResumesThenStopEndsGathering() throws Exception {
		audit();
		long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The next audit is more than 14 and at most 15 minutes away, between 840,000 and 900,000
		// ms.
		assertTrue(next > 14 * 60000 && next <= 15 * 60000);
		// The upload runs in the background, and the batch file is removed once it is sent.
		Wait.until(() -> !batch.exists());
		assertTrue(Services.received("logupload", body));
		assertEquals(1, settings.getInt("numberOfUploads", 0));
		assertTrue(settings.getLong("lastUploadTime", 0) > 0);
		// A further delivery is needed before the watchdog reports RUNNING.
		Services.deliver();
		assertEquals(DataGatheringWatchdog.STATE.RUNNING, Services.get(DataGatheringWatchdog.class).state);
		assertEquals("Running", settings.getString("dataCollectionState", ""));

		app.startService(new Intent(app, DataGatheringWatchdog.class).setAction("STOP"));
		Services.deliver();
		assertStopped();
	}

	@Test
	public void pausedAuditWaitsForWakeTimeWithoutUploading() throws Exception {
		// Wake time is 15 minutes ahead, 900,000 ms.
		long wake = System.currentTimeMillis() + 900000;
		settings.edit().putLong("wakeTime", wake).commit();
		app.startService(new Intent(app, DataGatheringWatchdog.class).setAction("PAUSE"));
		Services.deliver();
		assertEquals("Paused", settings.getString("dataCollectionState", ""));
		assertFalse(MainPipeline.isEnabled(app));
		audit();
		// While paused, the audit reschedules for exactly the wake time.
		assertEquals(wake, alarms.peekNextScheduledAlarm().triggerAtTime);
		Thread.sleep(300);
		// The sleep and the looper idle give any background upload the chance to run before the
		// batch is checked.
		Wait.until(() -> true);
		assertTrue(batch.exists());
		assertEquals(DataGatheringWatchdog.STATE.PAUSED, Services.get(DataGatheringWatchdog.class).state);
	}

	@Test
	public void auditWithCollectionOffStopsTheWatchdog() throws Exception {
		settings.edit().putBoolean("allowDataCollection", false).commit();
		audit();
		assertStopped();
	}

	@Test
	public void removedDeviceLeavesTheStudyAndCountsTheRejection() throws Exception {
		// With this ANDROID_ID the upload is refused; the test then expects the refusal counted
		// once, collection disallowed, and the watchdog stopped.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "removed-device");
		audit();
		Wait.until(() -> settings.getInt("rejectedByServerCount_" + batch.getAbsolutePath(), 0) == 1);
		Services.deliver();
		assertFalse(settings.getBoolean("allowDataCollection", true));
		assertStopped();
	}

	@Test
	public void batchRejectedThreeTimesIsDroppedUnsent() throws Exception {
		// The batch's refusal count, kept under a key holding its absolute path, is already at 3.
		settings.edit().putInt("rejectedByServerCount_" + batch.getAbsolutePath(), 3).commit();
		audit();
		Wait.until(() -> !batch.exists());
		// Dropping the batch also removes its refusal count key, and no upload is counted or
		// received.
		assertFalse(settings.contains("rejectedByServerCount_" + batch.getAbsolutePath()));
		assertEquals(0, settings.getInt("numberOfUploads", 0));
		assertFalse(Services.received("logupload", body));
	}
}
