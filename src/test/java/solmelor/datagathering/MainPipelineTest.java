/*
 * Tests the MainPipeline data-gathering service on a device that sees one open campus Wi-Fi
 * network. Helpers start a single WifiProbe run, read the probe's PERIOD from the main config, and
 * send battery broadcasts, each followed by Services.deliver so the started service intents run.
 * Records are counted in Settings under dataRecordsCount; at 100 they are archived to external
 * storage and the count resets. Deletion of files is handed to the service by a DELETE_FILE
 * intent.
 */
package solmelor.datagathering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import edu.mit.media.funf.probe.builtin.WifiProbe;
import solmelor.Services;
import solmelor.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainPipelineTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the pipeline's working JSON file in app storage; it is gone once its records have
	 * been archived.
	 */
	private final File data = new File(app.getFilesDir(), "mainPipeline.json");
	private Settings settings;

	@Before
	public void inRangeOfCampusWifi() {
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("uw-unsecured", "00:11:22:33:44:55", "[ESS]", -60, 2412)));
	}

	private void scanOnce() throws Exception {
		// ACTION_RUN_ONCE with a probe class name asks the pipeline to run just that probe once.
		app.startService(new Intent(app, MainPipeline.class).setAction(MainPipeline.ACTION_RUN_ONCE)
				.putExtra(MainPipeline.RUN_ONCE_PROBE_NAME, WifiProbe.class.getName()));
		Services.deliver();
	}

	private long period() {
		return MainPipeline.getMainConfig(app).getDataRequests(WifiProbe.class.getName())[0].getLong("PERIOD");
	}

	private void battery(String event) throws Exception {
		app.sendBroadcast(new Intent(event));
		// Idling the main looper lets the broadcast receivers run before the services they start
		// are delivered.
		shadowOf(Looper.getMainLooper()).idle();
		Services.deliver();
	}

	@Test
	public void storesScansWithNativeSnapshotArchivesAtHundredAndDeletes() throws Exception {
		settings = Services.participating(80);
		// The count starts at 98, enabling adds one record for 99, and one scan reaches 100, which
		// archives the batch and resets the count to 0.
		settings.edit().putInt("dataRecordsCount", 98).commit();
		MainPipeline.toggleGathering(app, true);
		Services.deliver();
		assertTrue(MainPipeline.isEnabled(app));
		assertEquals(99, settings.getInt("dataRecordsCount", 0));
		scanOnce();
		assertEquals(0, settings.getInt("dataRecordsCount", -1));
		assertFalse(data.exists());
		File[] batches = new File(Environment.getExternalStorageDirectory(), "solmelor.main/mainPipeline/archive").listFiles();
		assertEquals(1, batches.length);
		String stored = Files.readString(batches[0].toPath());
		// Splitting with limit -1 yields one more piece than there are matches, so 3 means the
		// SSID appears twice and 2 means exactly one native snapshot record.
		assertEquals(3, stored.split("\"SSID\":\"uw-unsecured\"", -1).length);
		assertEquals(2, stored.split("\"PROBE\":\"solmelor.datagathering.jni.SniffNative_cpu-net-con-pstat\"", -1).length);
		assertTrue(stored.contains("\"cpu\":\"cpu "));

		// The batch file is deleted through the service, and gathering is turned off in the same
		// delivery.
		app.startService(new Intent(app, MainPipeline.class).setAction("DELETE_FILE").putExtra("path", batches[0].getPath()));
		MainPipeline.toggleGathering(app, false);
		Services.deliver();
		assertFalse(batches[0].exists());
		assertFalse(MainPipeline.isEnabled(app));
		assertEquals("Paused", settings.getString("dataCollectionState", ""));
	}

	@Test
	public void nothingIsGatheredWhileCollectionIsOff() throws Exception {
		settings = Services.participating(80);
		settings.edit().putBoolean("allowDataCollection", false).commit();
		MainPipeline.toggleGathering(app, true);
		// With collection disallowed, enabling gathering starts no service at all.
		assertNull(shadowOf(app).peekNextStartedService());
		scanOnce();
		assertFalse(data.exists());
		assertEquals(0, settings.getInt("dataRecordsCount", 0));
	}

	@Test
	public void batterySavingMultipliesPeriodsOnceAndNormalModeRestoresThem() throws Exception {
		settings = Services.participating(10);
		Services.get(MainPipeline.class);
		Services.deliver();
		// The period starts at 3000; a battery-okay broadcast brings it to 300.
		assertEquals(3000, period());
		battery(Intent.ACTION_BATTERY_OKAY);
		assertEquals(300, period());
		battery(Intent.ACTION_BATTERY_LOW);
		// Two low-battery broadcasts in a row give 3000, not 30000, so the period is multiplied
		// only once.
		battery(Intent.ACTION_BATTERY_LOW);
		assertEquals(3000, period());
	}

	@Test
	public void aFileThatCannotBeDeletedIsTriedOnceInTheService() throws Exception {
		Services.participating(80);
		File full = new File(Environment.getExternalStorageDirectory(), "solmelor.main/mainPipeline/backup/full");
		// The subdirectory keeps the directory non-empty.
		new File(full, "inner").mkdirs();
		MainPipeline pipeline = Services.get(MainPipeline.class);
		Services.deliver();
		// deleteFile hands the path to the service as a DELETE_FILE intent rather than deleting in
		// place.
		MainPipeline.deleteFile(app, full);
		Intent delete = shadowOf(app).getNextStartedService();
		assertEquals("DELETE_FILE", delete.getAction());
		// Handling the intent directly shows the failed delete starts no further intent and leaves
		// the directory in place.
		pipeline.onHandleIntent(delete);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(full.exists());
	}
}
