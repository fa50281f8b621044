/*
 * Tests the data-gathering status screen on a device set up as a study participant, with gathering
 * turned on. It covers the status line and progress text, their refresh after settings change,
 * pausing, the text shown before any batch is archived, and leaving the study through a confirm
 * dialog. Every test starts from the state built in participating. Services.deliver is called
 * after actions that start the service and before their effects are checked.
 */
package solmelor.studies;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import solmelor.Services;
import solmelor.Wait;
import solmelor.datagathering.MainPipeline;
import solmelor.main.R;
import solmelor.tools.ServicesTools;
import solmelor.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class DataGatheringStatusTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the pipeline directory on external storage. Its archive folder holds batches waiting
	 * for upload, and opting out must delete the whole directory.
	 */
	private final File pipeline = new File(Environment.getExternalStorageDirectory(), "solmelor.main/mainPipeline");
	private Settings settings;
	private DataGatheringStatus screen;

	/** Gathering on a participating device, showing the status screen. */
	@Before
	public void participating() throws Exception {
		// participating returns the settings the screen reads, so the tests can change them
		// afterwards.
		settings = Services.participating(80);
		MainPipeline.toggleGathering(app, true);
		Services.deliver();
		screen = Robolectric.buildActivity(DataGatheringStatus.class, new Intent(app, DataGatheringStatus.class)).setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsProgressRefreshesAndPauses() throws Exception {
		assertEquals("Running", text(R.id.status));
		assertTrue(text(R.id.dgs_main_text).startsWith("You have been participating since " + new Date(1000L)));
		assertTrue(text(R.id.dgs_main_text).endsWith("Time of last upload: No uploads yet"));
		// One file in archive counts as one batch left to be uploaded.
		new File(pipeline, "archive/1_mainPipeline.json").createNewFile();
		// The battery preserve flag adds the battery-saving note to the status. The upload count,
		// record count and last upload time feed the main text.
		settings.edit().putInt("numberOfUploads", 4).putLong("lastUploadTime", 5000L).putInt("dataRecordsCount", 7)
				.putBoolean("solmelor.datagathering.battery.mode.preserve", true).commit();
		// Advancing the main looper by two seconds lets the screen refresh and pick up the new
		// values. Without this step the old text would still be showing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("Running (battery saving)", text(R.id.status));
		assertTrue(text(R.id.dgs_main_text).endsWith("You have submitted 4 batches of data with 1 batches left to be uploaded and "
				+ "7 data points left to be archived.\n\nTime of last upload: " + new Date(5000L)));

		assertTrue(screen.findViewById(R.id.dgs_pause).performClick());
		assertEquals(app.getString(R.string.dgs_user_paused), ShadowToast.getTextOfLatestToast());
		// Pausing sets wakeTime 15 minutes ahead. The lower bound of 14 minutes leaves up to a
		// minute between the click and this read.
		long ahead = settings.getLong("wakeTime", 0) - System.currentTimeMillis();
		assertTrue(ahead > 14 * 60000 && ahead <= 15 * 60000);
		// The pause reaches the service as an intent with action PAUSE. Only after it is delivered
		// does the status read Paused and MainPipeline report disabled.
		assertEquals("PAUSE", shadowOf(app).peekNextStartedService().getAction());
		Services.deliver();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("Paused", text(R.id.status));
		assertFalse(MainPipeline.isEnabled(app));
	}

	@Test
	public void showsStatusAndPausesBeforeAnyBatchIsArchived() throws Exception {
		// With archive removed, a newly built screen must report 0 batches left, and pausing must
		// still work.
		ServicesTools.deleteRecursive(new File(pipeline, "archive"), "test");
		screen = Robolectric.buildActivity(DataGatheringStatus.class, new Intent(app, DataGatheringStatus.class)).setup().get();
		assertEquals("Running", text(R.id.status));
		assertTrue(text(R.id.dgs_main_text).contains(" with 0 batches left to be uploaded "));
		assertTrue(screen.findViewById(R.id.dgs_pause).performClick());
	}

	@Test
	public void optOutOnceConfirmedLeavesTheStudy() throws Exception {
		screen.findViewById(R.id.dgs_opt_out).performClick();
		// Answering no must leave allowDataCollection set and keep the screen open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.getBoolean("allowDataCollection", false));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.dgs_opt_out).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.data_collection_opt_out_confirmation_title), shadowOf(confirm).getTitle());
		// Confirming must unregister the device with the stored email, clear allowDataCollection,
		// set the state to Inactive, delete the pipeline directory, disable MainPipeline and close
		// the screen with a toast.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Services.deliver();
		Wait.until(screen::isFinishing);
		assertEquals(app.getString(R.string.dgs_phone_no_longer_collecting), ShadowToast.getTextOfLatestToast());
		assertTrue(Services.received("unregister", settings.getString("email", "")));
		assertFalse(settings.getBoolean("allowDataCollection", true));
		assertEquals("Inactive", settings.getString("dataCollectionState", ""));
		assertFalse(pipeline.exists());
		assertFalse(MainPipeline.isEnabled(app));
		// An empty list means every alarm that gathering had scheduled is cancelled.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
