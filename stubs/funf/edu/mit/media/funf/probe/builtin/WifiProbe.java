// Stand-in for edu.mit.media.funf.probe.builtin.WifiProbe (funf sensing framework): sends the current Wi-Fi scan results to the requester.
package edu.mit.media.funf.probe.builtin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import edu.mit.media.funf.probe.Probe;

import java.util.ArrayList;
import java.util.List;

public class WifiProbe extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Answers each request once, through its CALLBACK, with PROBE, TIMESTAMP and SCAN_RESULTS. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Probe.ACTION_REQUEST.equals(intent.getAction())) {
			PendingIntent callback = intent.getParcelableExtra("CALLBACK");
			if (callback != null) {
				sendScanResults(callback);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Reports only the scan results the WifiManager already holds and ignores the REQUESTS extra,
	 * whereas funf's WifiProbe starts a fresh scan and repeats it by the requested PERIOD.
	 */
	private void sendScanResults(PendingIntent callback) {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ArrayList<Bundle> results = new ArrayList<Bundle>();
		List<ScanResult> scan = wifi.getScanResults();
		if (scan != null) {
			for (ScanResult result : scan) {
				Bundle b = new Bundle();
				b.putString("SSID", result.SSID);
				b.putString("BSSID", result.BSSID);
				b.putString("capabilities", result.capabilities);
				b.putInt("frequency", result.frequency);
				b.putInt("level", result.level);
				results.add(b);
			}
		}
		Intent data = new Intent();
		data.putExtra("PROBE", WifiProbe.class.getName());
		data.putExtra("TIMESTAMP", System.currentTimeMillis());
		data.putParcelableArrayListExtra("SCAN_RESULTS", results);
		try {
			callback.send(this, 0, data);
		} catch (PendingIntent.CanceledException e) {
			Log.w("WifiProbe", "The requester is gone", e);
		}
	}
}
