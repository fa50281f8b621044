/*
 * Runs the data-gathering watchdog as a started Android service that turns each incoming intent's
 * action string into a call on one of the VisitorAction objects registered in onCreate. Those
 * actions read and change the service's fields (context, managers, state) while holding the
 * service's monitor, the same lock that onHandleIntent and stopDataGathering take. onCreate arms
 * the first AUDIT alarm, the audit action re-arms it on each run, and STOP or onDestroy cancel it
 * through stopDataGathering.
 */
package solmelor.datagatheringwatchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import solmelor.datagathering.MainPipeline;
import solmelor.tools.ServicesTools;
import solmelor.tools.Settings;

public class DataGatheringWatchdog extends Service {
	
	/**
	 * Not final; VisitorAction appends each subclass name to it to build that action's log tag.
	 */
	public static String LOGTAG = "DataGatheringWatchdog";
	
	/**
	 * Compared exactly against scan result SSIDs by the audit action.
	 */
	public static final String TRACKED_SSID = "uw-unsecured";
	
	public static enum STATE { INITIAL, RUNNING, PAUSED, STOPPED };	

	protected Context context;
	protected WifiManager wifiManager;
	protected AlarmManager alarmManager;
	/**
	 * Starts as INITIAL; the audit action sends a RESUME intent whenever this is not RUNNING.
	 */
	protected STATE state;
	/**
	 * Each action string is a key into actionMap; an intent carrying any other action is logged
	 * and dropped.
	 */
	public static final String ACTION_PAUSE_GATHERING = "PAUSE";
	public static final String ACTION_RESUME_GATHERING = "RESUME";
	public static final String ACTION_AUDIT_GATHERING = "AUDIT";
	public static final String ACTION_STOP_GATHERING = "STOP";
	
	protected HashMap<String, VisitorAction> actionMap;
	
		
	public DataGatheringWatchdog() {
		super();
		state = STATE.INITIAL;
		Log.v(LOGTAG, "Watchdog Service object created");
	}
	
	
	/*
	 *  HandleIntent needs to be synchronized in case multiple 
	 *  Intents come in (as will be the case if Intents arrive 
	 *  from both AlarmManager and the UI.
	 */
	protected synchronized void onHandleIntent(Intent intent) {
		Log.v(LOGTAG, "Entering onHandleIntent, intent: "+intent);
		String action = intent.getAction();
		Log.d(LOGTAG, "Action: "+action);
		// The lookup gives null both for an unknown action and for an intent with no action, so
		// both cases end in the early return.
		VisitorAction vIntent = actionMap.get(action);
		
		if( vIntent == null ) {
			Log.w(LOGTAG, "No Intent action given. Returning immediately");
			return;
		} //if
		
		try {
			Log.v(vIntent.LOG_TAG, "Entering Inviting visitor intent");
			// The action runs inside this synchronized method, so its own synchronized (host)
			// block re-enters the same lock; any exception it throws is logged below instead of
			// being passed on.
			Object msg = vIntent.invite(this);
			Log.v(vIntent.LOG_TAG, "Exiting Inviting visitor intent with return value: ");
			if( msg == null ) {
				Log.v(vIntent.LOG_TAG, "null");
			} else {
				Log.v(vIntent.LOG_TAG, msg.toString());
			} //if
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} //try
		
		Log.v(LOGTAG, "Exiting onHanldeIntent");
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOGTAG, "Entering OnCreate");
		
		context = getApplicationContext();
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		actionMap = new HashMap<String, VisitorAction>(5);
		actionMap.put(ACTION_PAUSE_GATHERING, new DataGatheringControls.PauseGatheringAction());
		actionMap.put(ACTION_RESUME_GATHERING, new DataGatheringControls.ResumeGatheringAction());
		actionMap.put(ACTION_AUDIT_GATHERING, new DataGatheringControls.CheckGatheringConditionAction());
		actionMap.put(ACTION_STOP_GATHERING, new DataGatheringControls.StopGatheringAction());
		
		// Set up alarm for first invocation of check on conditions.
		// This action goes into onHandleIntent above.
		Intent checkConditionIntent = new Intent(context, DataGatheringWatchdog.class);
		checkConditionIntent.setAction(DataGatheringWatchdog.ACTION_AUDIT_GATHERING);
		PendingIntent checkConditionPendingIntent = PendingIntent.getService(context, DataGatheringControls.INTENT_ID, checkConditionIntent, 0);
		// 1000 * 60 * 15 = 900000 ms, so the first audit fires 15 minutes after creation; reusing
		// INTENT_ID and the AUDIT action lets the later set and cancel calls match this
		// PendingIntent.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * DataGatheringControls.dataCheckIntervalMin), checkConditionPendingIntent);
		
		Log.v(LOGTAG, "Exiting OnCreate");
	}
	
	
	@Override
	public void onDestroy() {

		Log.v(LOGTAG, "Entering onDestroy");

		//
		// Cleanup
		//
		synchronized (this) {
			// stopDataGathering takes the same lock again, which works because Java monitors are
			// reentrant.
			stopDataGathering();
		}

		Log.v(LOGTAG, "Exiting on Destroy");

		super.onDestroy();
	}

	void stopDataGathering() {		
		
		Log.v(LOGTAG, "Entering stopDataGathering");
		
		synchronized (this) {
			try {
				
				// Cancel Alarm
				Intent checkConditionIntent = new Intent(context, DataGatheringWatchdog.class);
				checkConditionIntent.setAction(DataGatheringWatchdog.ACTION_AUDIT_GATHERING);
				PendingIntent checkConditionPendingIntent = PendingIntent.getService(context, DataGatheringControls.INTENT_ID, checkConditionIntent, 0);
				alarmManager.cancel(checkConditionPendingIntent);
				
				// Delete all files associated with funf
				ServicesTools.deleteRecursive(new File(Environment.getExternalStorageDirectory() + DataGatheringControls.funfTopDIR), LOGTAG);
				 
				// Disable dataCollectionState
				Settings settings = new Settings(getApplicationContext());
				settings.edit().putString("dataCollectionState", MainPipeline.DGS_INACTIVE).commit();
				// Terminate the Pipeline
				MainPipeline.terminate(getApplicationContext());
				stopSelf();
			} catch (Exception e) {
				// A failure at any step skips every step after it, including stopSelf.
				e.printStackTrace();
			}
		} //synchronize (this)
		
		Log.v(LOGTAG, "Exiting stopDataGathering");
	} //stopDataGathering
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent == null) {
				Log.v(LOGTAG, String.format("Entering onStartCommand(null,%d,%d) with null intent, so leaving immidiately", flags, startId));
				// The system passes a null intent when it restarts this sticky service; nothing is
				// dispatched then.
				return START_STICKY;
			}

			Log.v(LOGTAG, String.format("Entering onStartCommand(%s,%d,%d)", intent.toString(), flags, startId));

			super.onStartCommand(intent, flags, startId);

			// Dispatch runs synchronously on the thread that calls onStartCommand.
			onHandleIntent(intent);

			Log.v(LOGTAG, String.format("Exiting onStartCommand(%s,%d,%d)", intent.toString(), flags, startId));
		} catch (Exception e) {
			Log.d(LOGTAG, "Encountered Error onStartCommand: " + e.getMessage());
			e.printStackTrace();
		}
		return START_STICKY; 
	}

	public static void removedFromStudy(Context context) {
		// The flag is cleared before STOP is sent, so an audit that runs afterwards returns at its
		// allowedByUser check.
		new Settings(context).edit().putBoolean("allowDataCollection", false).commit();
		Intent stopIntent = new Intent(context, DataGatheringWatchdog.class);
		stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
		stopIntent.setAction(DataGatheringWatchdog.ACTION_STOP_GATHERING);
		// STOP arrives as a separate start command, so calling this from inside an action does not
		// run the stop while the caller still holds the lock.
		context.startService(stopIntent);
	}


	@Override
	public IBinder onBind(Intent arg0) {
		// Binding not supported (so this is never called)
		return null;
	}
	
}
