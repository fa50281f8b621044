/*
 * Robolectric tests that drive WifiLocationActivity with simulated Wi-Fi scan results, a network
 * location fix, clicks, menu items and key events, then check the on-screen text, the list of
 * saved places and the upload files. The start() helper sets the scan results before the activity
 * is created and simulates the fix afterwards, so the first screen shows both. Uploads are checked
 * by waiting for the list to empty or for an error toast, then reading the files under
 * target/study-uploads/mapupload.
 */
package solmelor.wifilocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import solmelor.Wait;
import solmelor.main.R;

@RunWith(RobolectricTestRunner.class)
public class WifiLocationActivityTest {

	/**
	 * Only BSSID and level are set; the other ScanResult fields keep their defaults.
	 */
	private static ScanResult ap(String bssid, int level) {
		ScanResult r = new ScanResult();
		r.BSSID = bssid;
		r.level = level;
		return r;
	}

	/** The device sees two access points and a network fix; the screen starts. */
	private static WifiLocationActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		// The order here, -70 then -45, is the order the screen lists them in the first test.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap("00:11:22:33:44:55", -70), ap("66:77:88:99:aa:bb", -45)));
		// A sticky broadcast is kept by the system, so a receiver registered later while the
		// activity starts still receives it.
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// The activity is created here, so the two access points are already in place when it
		// starts.
		WifiLocationActivity wifi = Robolectric.setupActivity(WifiLocationActivity.class);
		fix(app);
		return wifi;
	}

	/** A network fix arrives. */
	private static void fix(Context app) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(43.47235);
		fix.setLongitude(-80.54412);
		fix.setAccuracy(25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the tasks queued on the main looper, so the screen has been updated before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsAPlaceAndUploadsIt() throws Exception {
		WifiLocationActivity wifi = start();
		String shown = ((TextView) wifi.findViewById(R.id.wifi_current_location)).getText().toString();
		// BSSIDs appear as BSSID=level, one per line; the fix shows as latitude,longitude; the
		// accuracy of 25 shows as 25m.
		assertEquals("MACs: {\n00:11:22:33:44:55=-70,\n66:77:88:99:aa:bb=-45\n}\nGPS: 43.47235,-80.54412\nACC: 25m", shown);
		ViewGroup list = wifi.findViewById(R.id.listlayout);
		wifi.findViewById(R.id.wifi_add).performClick(); // no description yet: nothing is added
		assertEquals(0, list.getChildCount());
		// The nanoTime suffix makes the description unique, so the loop below can tell this run's
		// upload from files already in the folder.
		String place = "DC library " + System.nanoTime();
		((EditText) wifi.findViewById(R.id.wifi_description)).setText(place);
		wifi.findViewById(R.id.wifi_add).performClick();
		assertEquals(1, list.getChildCount());
		list.getChildAt(0).performClick();
		assertEquals(place, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button closes the dialog without removing the place, so the count stays 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());

		ConnectivityManager cm = (ConnectivityManager) wifi.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected before the upload is started.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(wifi).clickMenuItem(R.id.wifi_upload);
		// The place leaves the list once the upload has gone through.
		Wait.until(() -> list.getChildCount() == 0);
		File[] sent = new File("target/study-uploads/mapupload").listFiles();
		boolean found = false;
		// A record starts with description, latitude, longitude, accuracy as a float (25.0) and
		// the scan map, then a comma; any matching file passes.
		for (File f : sent) found |= new String(Files.readAllBytes(f.toPath())).startsWith(place + ",43.47235,-80.54412,25.0,{\n00:11:22:33:44:55=-70,\n66:77:88:99:aa:bb=-45\n},");
		assertTrue(found);
	}

	private static void add(WifiLocationActivity wifi, String place) {
		((EditText) wifi.findViewById(R.id.wifi_description)).setText(place);
		wifi.findViewById(R.id.wifi_add).performClick();
	}

	@Test
	public void failedUploadToastsAndKeepsPlacesUntilDeletedOrCleared() {
		WifiLocationActivity wifi = start();
		ViewGroup list = wifi.findViewById(R.id.listlayout);
		add(wifi, "MC");
		add(wifi, "SLC");
		add(wifi, "QNC");
		// ten uploads are already running, so the server is not asked
		wifi.getSharedPreferences("solmelor_settings", Context.MODE_PRIVATE).edit().putInt("RUNNING_CONCURRENT_UPLOADS_KEY", 10).commit();
		shadowOf(wifi).clickMenuItem(R.id.wifi_upload);
		// With the count at ten the upload fails, and this toast is the sign.
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("There was an error"));
		// All three places are kept after the failure.
		assertEquals(3, list.getChildCount());
		// The list shows the newest place first: QNC, SLC, MC, so index 1 is SLC.
		list.getChildAt(1).performClick();
		// The positive button deletes that place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		// After SLC goes, the list is QNC, MC; the row text has more after the description, hence
		// the space in "MC ".
		assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("MC "));
		shadowOf(wifi).clickMenuItem(R.id.wifi_remove_all);
		// Remove all empties the list at once, with no dialog.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void aFixBeforeTheFirstScanIsShownAndAnUploadedPlaceCanStillBeDeleted() {
		Context app = RuntimeEnvironment.getApplication();
		// No scan results have been set, so the activity starts without any access points.
		WifiLocationActivity wifi = Robolectric.setupActivity(WifiLocationActivity.class);
		fix(app);
		// With no scan yet, the MAC map is empty and shows as a blank line between the braces.
		assertEquals("MACs: {\n\n}\nGPS: 43.47235,-80.54412\nACC: 25m", ((TextView) wifi.findViewById(R.id.wifi_current_location)).getText().toString());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap("00:11:22:33:44:55", -70)));
		// The activity is already running, so a plain broadcast is enough here.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = wifi.findViewById(R.id.listlayout);
		add(wifi, "MC " + System.nanoTime());
		list.getChildAt(0).performClick();
		// Keeps the dialog opened before the upload, so it can be used after the place has left
		// the list.
		AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		ConnectivityManager cm = (ConnectivityManager) wifi.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(wifi).clickMenuItem(R.id.wifi_upload);
		Wait.until(() -> list.getChildCount() == 0);
		// the dialog opened before the upload still offers Delete Item
		open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting a place that the upload already removed leaves the list empty and throws
		// nothing.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void searchRescansAndBackAsksBeforeQuitting() {
		WifiLocationActivity wifi = start();
		// New results, so the rescan can be seen in the text.
		shadowOf((WifiManager) wifi.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap("cc:cc:cc:cc:cc:cc", -60)));
		wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(wifi.getString(R.string.wifi_scanning), ShadowToast.getTextOfLatestToast());
		// Asserted without idling the looper, so the search key updates the text at once.
		assertTrue(((TextView) wifi.findViewById(R.id.wifi_current_location)).getText().toString().startsWith("MACs: {\ncc:cc:cc:cc:cc:cc=-60\n}"));
		wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back needs both the down and the up event.
		wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Back asks first: a Confirm Exit dialog opens and the activity keeps running.
		assertFalse(wifi.isFinishing());
		assertEquals("Confirm Exit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes the activity; the wait is there until isFinishing turns true.
		Wait.until(wifi::isFinishing);
	}
}
