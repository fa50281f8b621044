/*
 * Lets a user pair the latest network-provider location fix with the latest Wi-Fi scan, label the
 * pair and keep such pairs in a newest-first list held only in memory. Location callbacks and
 * Wi-Fi broadcasts write the shared _lat, _lng, _accuracy and _accessPoints fields and redraw the
 * current-reading text. The add button snapshots those fields into a WifiLocation. Listeners are
 * registered by start and removed by stop, which follow resume and pause. Each upload runs as its
 * own task, and that task removes its location from the list once the upload succeeds.
 */
package solmelor.wifilocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import solmelor.datagathering.DataUploadTask;
import solmelor.main.R;
import solmelor.tools.FontHolder;
import solmelor.tools.SettingsServicesNMore;

public class WifiLocationActivity extends Activity {
    
	private Context context;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private WifiBroadcastReceiver wifiListener = null;
	/**
	 * Newest entry at index 0; nothing is persisted, so the list is lost when the activity
	 * finishes.
	 */
	private Vector<WifiLocation> locations = new Vector<WifiLocation>(10);
	public String LOGTAG = "WifiLocationActivity";
	
	/**
	 * Last fix from the location listener; these stay zero until the first callback, and
	 * addLocation treats zero as no fix.
	 */
	private double _lat = 0, _lng = 0, _accuracy = 0;
	/**
	 * Last scan results, null until the first scan and replaced by a new vector on every scan.
	 */
	private Vector<ScanResult> _accessPoints = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi);
        
        // Scale the header
        SettingsServicesNMore.scaleHeader(this);
        
        context = this;

        // Show users that this is for testing
        ((TextView) findViewById(R.id.status)).setText("Testing Purposes Only");
        ((TextView) findViewById(R.id.app_name)).setText("WiFi Location Tracker");
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only onLocationChanged acts; provider status and enable changes are ignored.
        locationListener = new LocationListener() {
        	public void onLocationChanged(Location location) {
        		_lat = location.getLatitude();
        		_lng = location.getLongitude();
        		_accuracy = location.getAccuracy();
        		updateCurrentLocation();
        	}
        	
        	public void onStatusChanged(String provider, int status, Bundle extras) {}
        	public void onProviderEnabled(String provider) {}
        	public void onProviderDisabled(String provider) {}
        };
        
        // Draws the list before the listeners start, empty on a fresh start.
        refreshList();
        
        // Start listening
        start();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		start();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Listeners are removed on pause so no scan or fix updates the screen while the activity
		// is in the background.
		stop();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		this.stop();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are consumed by returning true; every other key gets the default
		// handling.
		switch(keyCode) {
			// Back
			case KeyEvent.KEYCODE_BACK:
				askForQuit();
				break;
			// Search
			case KeyEvent.KEYCODE_SEARCH:
				forceWifiUpdate();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}	
		return true;
	}
	
	private void askForQuit() {
		// Only the Exit button finishes the activity; Cancel just closes the dialog and keeps the
		// list.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Confirm Exit")
		.setMessage("Exiting this application will delete all data that hasn't been uploaded."
				+ " Are you sure you wish to quit?")
		.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	WifiLocationActivity.this.finish();    
		    }
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	private void forceWifiUpdate() {
		Toast.makeText(this, R.string.wifi_scanning, Toast.LENGTH_SHORT).show();
		
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan, so getScanResults returns whatever results are available
		// at this moment, possibly from an earlier scan. Copying into a fresh vector keeps this
		// list apart from vectors already owned by saved locations.
		wifiManager.startScan();
		_accessPoints = new Vector<ScanResult>(wifiManager.getScanResults());
		
		updateCurrentLocation();
	}
	
	/** Event handler for button clicks. */
	public void buttonHandler(View view) {

		switch (view.getId()) {
		case R.id.wifi_add:
			addLocation();
			break;
		}
	}
	
	private void updateCurrentLocation() {
		NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setGroupingUsed(false);
	    // At most 3 integer and 5 fraction digits, no grouping: 43.4723456 prints as "43.47235".
	    // Latitude and longitude fit in 3 digits; the accuracy is printed with all of its digits.
	    nf.setMaximumIntegerDigits(3);
	    nf.setMaximumFractionDigits(5);
	    // Before the first scan there are no access points to list.
	    String macs = "MACs: " + WifiLocation.accessPointsToString(_accessPoints == null ? new Vector<ScanResult>() : _accessPoints);
	    String gps = "\nGPS: " + nf.format(_lat) + "," + nf.format(_lng);
	    nf.setMaximumIntegerDigits(Integer.MAX_VALUE);
	    String acc = "\nACC: " + nf.format(_accuracy) + "m";
		((TextView) findViewById(R.id.wifi_current_location)).setText(macs + gps + acc);
	}
	
	private void addLocation() {
		// Make sure there is a location to add
		if(_lat == 0 || _lng == 0 || _accuracy == 0 || _accessPoints == null 
				|| ((TextView)findViewById(R.id.wifi_description)).getText().toString() == null
				|| ((TextView)findViewById(R.id.wifi_description)).getText().toString().equals("")) {
			return;
		}
		
		// The new location shares the current _accessPoints vector and sorts it in place. The next
		// scan replaces that field with a new vector, so saved lists are not overwritten later.
		WifiLocation newLocation = new WifiLocation(_lat, _lng, _accuracy, _accessPoints, ((TextView)findViewById(R.id.wifi_description)).getText().toString(), System.currentTimeMillis());
		
		// Only the newest entry is compared, and equality covers the capture time too.
		if(locations.isEmpty() || !newLocation.equals(locations.firstElement())) {
			locations.insertElementAt(newLocation, 0);
			refreshList();
		}
	}

	private void refreshList() {
		// Remove the old values from the list
		LinearLayout layout = (LinearLayout)findViewById(R.id.listlayout);
		// Views are rebuilt from scratch on every change: one inflated list item per location, in
		// list order.
		layout.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Add all the locations to the front end
		for(final WifiLocation loc : locations) {
			View v = inflater.inflate(R.layout.listitem, layout, false);
			TextView text = (TextView)v.findViewById(R.id.listitem_text);
			text.setText(loc.toString());
			text.setTypeface(FontHolder.getInstance().getFontBasic());
			text.setTextColor(Color.BLACK);
			// The tag carries the location to the click handler, which reads it back from the
			// clicked view.
			v.setTag(loc);
			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					final WifiLocation loc = (WifiLocation)v.getTag();
					
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					
					alert.setTitle(loc.getDescription());
					
					alert.setMessage(
							"Description: " + loc.getDescription()
							+ "\nMACs: " + WifiLocation.accessPointsToString(loc.getAccessPoints())
							+ "\nLat: " + loc.getLat()
							+ "\nLong: " + loc.getLng()
							+ "\nAccuracy: " + loc.getAccuracy() + "m"
							+ "\nTime: " + new Date(loc.getTime()));
					
					// Vector.remove matches by equals, so this drops the first entry with the same
					// verbose text.
					alert.setPositiveButton("Delete Item",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The item may already be gone, removed by its upload.
							locations.remove(loc);
							refreshList();
						}
					});

					alert.setNegativeButton("Return",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Do nothing
						}
					});

					alert.show();
					
				}
			});
			layout.addView(v);
		}
	}
	
	// Register all the listeners
	private void start() {
		registerWifi();
		registerGPS();
	}
	
	// Unregister all the listeners
	private void stop() {
		unregisterWifi();
		unregisterGPS();
	}
	
	/**
	 * Asks for network-provider updates no more often than every 5000 ms and only after a move of
	 * at least 10 meters.
	 */
	private void registerGPS() {
		// Get location updates from the network provider
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				5000, 10 /*10 meters*/,
				locationListener);
	}
	
	private void unregisterGPS() {
		locationManager.removeUpdates(locationListener);
	}
	
	private void registerWifi() {
		// Get access to the phones Wifi
		if(wifiListener == null) {
			wifiListener = new WifiBroadcastReceiver();
		}
		// Any of these four Wi-Fi broadcasts triggers forceWifiUpdate, which rereads scan results.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiListener, intentFilter);
	}
	
	private void unregisterWifi() {
		// The null check lets stop run more than once, for example on pause and then again in
		// onDestroy.
		if(wifiListener != null) {
			this.unregisterReceiver(wifiListener);
			wifiListener = null;
		}
	}
	
	/** Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wifi_menu, menu);
		return true;
	}	

	/** Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, known or not, is reported as handled.
		switch (item.getItemId()) {
		case R.id.wifi_upload:
			uploadData();
			break;
		case R.id.wifi_remove_all:
			removeAllLocations();
			break;
		}
		return true;
	}
	
	private void uploadData() {
		// Iterates a snapshot and starts one upload task per location; each task removes its own
		// location only when it succeeds.
		Vector<WifiLocation> locationsClone = (Vector<WifiLocation>)this.locations.clone();
		for(WifiLocation location : locationsClone) {
			uploadDataPoint(location);
		}
	}
	
	private void uploadDataPoint(WifiLocation location) {
		// The body sent is the location's comma-separated verbose text, encoded with the platform
		// default charset.
		new DataPointUploader(this.getApplicationContext(), location).execute(location.toStringVerbose().getBytes());
	}
	
	private void removeAllLocations() {
		locations.removeAllElements();
		refreshList();
	}
	
	/**
	 * Uploads one location. Before it starts, the status line shows "Uploading...". On success it
	 * restores the status text, removes the location and redraws the list. On failure it shows a
	 * toast and keeps the location.
	 */
	private class DataPointUploader extends DataUploadTask {
		Context context;
		WifiLocation location;
		
		protected void onPreExecute() {
			((TextView) WifiLocationActivity.this.findViewById(R.id.status)).setText("Uploading...");
		}
		
		public DataPointUploader(Context context, WifiLocation location) {
			this.context = context;
			this.location = location;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(success) {
				((TextView) WifiLocationActivity.this.findViewById(R.id.status)).setText("Testing Purposes Only");
				// remove the old location
				locations.remove(location);
				refreshList();
			}
			else {
				Toast.makeText(
						context,
						"There was an error when attempting to upload data to the server."
						+ " Are you connected to the Internet?",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String getUploadPath() {
			// The path constant is inherited from DataUploadTask.
			return MAP_BUILDER_UPLOAD_PATH;
		}

		@Override
		protected Context getContext() {
			return this.context;
		}
	}
	
	/**
	 * Every matching broadcast rereads the scan results and redraws the current reading; the
	 * intent's content is not inspected.
	 */
	private class WifiBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			forceWifiUpdate();
		}
	}
}
