package solmelor.datagatheringwatchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.List;

import solmelor.datagathering.DataUploadTask;
import solmelor.datagathering.MainPipeline;
import solmelor.main.R;
import solmelor.tools.Settings;

public class DataGatheringControls {
	
	/**
	 * Request code for the audit alarm. Scheduling and cancelling must use the same code, action
	 * and target, or cancel will not match the pending alarm.
	 */
	final static int INTENT_ID = 12345678;
	public final static int dataCheckIntervalMin = 15;
	
	/**
	 * These paths are relative. Callers prefix them with the external storage directory.
	 */
	public final static String funfTopDIR = "/solmelor.main/mainPipeline";
	public final static String funfArchiveDir = funfTopDIR+"/archive";
	public final static String funfBackupDir = funfTopDIR+"/backup";
	
	/**
	 * Pause the data collection.
	 *
	 */
	public static class PauseGatheringAction extends VisitorAction {

		@Override
		public Object invite(DataGatheringWatchdog host) throws Exception {
			// Holding the host lock keeps the state field and the pipeline toggle in step with the
			// other actions, which also lock the host.
			synchronized (host) {
				Log.v(DataGatheringWatchdog.LOGTAG, "Pausing data gathering.");
				
				host.state = DataGatheringWatchdog.STATE.PAUSED;
				MainPipeline.toggleGathering(host.context, false);
			}
			return host.context.getString(R.string.dgs_service_paused);
		}
	}

	/**
	 * Resume the data gathering service.
	 *
	 */
	public static class ResumeGatheringAction extends VisitorAction {

		@Override
		public Object invite(DataGatheringWatchdog host) throws Exception {
			synchronized (host) {
					Log.v(DataGatheringWatchdog.LOGTAG, "Resuming data gathering.");
					host.state = DataGatheringWatchdog.STATE.RUNNING;
					MainPipeline.toggleGathering(host.context, true);
			}
			return host.context.getString(R.string.dgs_service_resumed);
		}
		
	}
	
	/**
	 * Stop data collection and cancel alarm.
	 *
	 */
	public static class StopGatheringAction extends VisitorAction {

		@Override
		public Object invite(DataGatheringWatchdog host) throws Exception {
			synchronized (host) {
				Log.v(DataGatheringWatchdog.LOGTAG, "Terminating Watchdog.");

				// Cancel the pending conditions check
				Intent checkConditionIntent = new Intent(host.context, DataGatheringWatchdog.class);
				checkConditionIntent.setAction(DataGatheringWatchdog.ACTION_AUDIT_GATHERING);
				// This must match the PendingIntent built in CheckGatheringConditionAction (same
				// request code and action), otherwise the alarm stays scheduled.
				PendingIntent checkConditionPendingIntent = PendingIntent.getService(host.context, INTENT_ID, checkConditionIntent, 0);
				host.alarmManager.cancel(checkConditionPendingIntent);

				host.stopDataGathering();
			}
			
			return host.context.getString(R.string.dgs_terminated);
		}
		
	} 

	/**
	 * Check whether data collection is still allowed and the system is not paused,
	 * schedule the next check, and resume data gathering if it is not already running.
	 * 
	 */
	public static class CheckGatheringConditionAction extends VisitorAction {
		/**
		 * While this is false, the SSID check is skipped and gatheringAllowed is always true.
		 */
		private final static boolean RESTRICT_COLLECTION_WHEN_ONCAMPUS = false;
		
		@Override
		public Object invite(DataGatheringWatchdog host) throws Exception {
			Log.v(DataGatheringWatchdog.LOGTAG, "Checking gathering conditions.");

			boolean isPaused = true;
			boolean allowedByUser;
			Settings settings = new Settings(host.context);

			synchronized (host) {
				// A missing setting counts as not allowed, so a device with no stored consent
				// stops the watchdog.
				allowedByUser = settings.getBoolean("allowDataCollection", false);

				if (!allowedByUser) {
					Log.v(DataGatheringWatchdog.LOGTAG, host.getString(R.string.dgs_terminated));
					// This writes the flag and starts a STOP intent for this service, which then
					// cancels the alarm and deletes the data.
					DataGatheringWatchdog.removedFromStudy(host.context);
					return host.getString(R.string.dgs_terminated);
				}
				
				// The system is paused if the _wake time_ is after now.
				isPaused= (settings.getLong("wakeTime", 0) > System.currentTimeMillis()); 
				
				// Default next check is now + 15 * 60 * 1000, i.e. now + 900000 ms.
				long timeToWake =System.currentTimeMillis() 
							+ (1000 * 60 * dataCheckIntervalMin);

				if( isPaused ) { // System is paused and calculate time for system to wake			
					// While paused, the next check fires at the wake time instead of every 15
					// minutes.
					timeToWake = settings.getLong("wakeTime", 0);
				} //if

				Log.v(DataGatheringWatchdog.LOGTAG, "Setting callback for gathering conditions check.");
				Intent checkConditionIntent = new Intent(host.context, DataGatheringWatchdog.class);
				checkConditionIntent.setAction(DataGatheringWatchdog.ACTION_AUDIT_GATHERING);
				PendingIntent checkConditionPendingIntent = PendingIntent.getService(host.context, INTENT_ID, checkConditionIntent, 0);
				// set() replaces an earlier alarm with the same PendingIntent, so only one audit
				// check is pending at a time.
				host.alarmManager.set(AlarmManager.RTC_WAKEUP, timeToWake, checkConditionPendingIntent);
				
				//
				// Do collection only if system is not paused
				//
				if( isPaused ) {
					return "System is paused. Will wake at " + new Date(timeToWake).toString();
				}

				// Archiving runs in the background on every check that is not paused, before the
				// gathering decision is made.
				new FunfDataArchiver().execute(host.context);

				boolean gatheringAllowed = true
					&& 
					( // Only do this once on campus check if RESTRICT_COLLECTION_WHEN_ONCAMPUS == true.
						(RESTRICT_COLLECTION_WHEN_ONCAMPUS
						&& 	containsValidSSID(host.wifiManager.getScanResults()) )
					||
						!RESTRICT_COLLECTION_WHEN_ONCAMPUS
					);
				
				//If we are not already there, resume gathering
				if (gatheringAllowed && !host.state.equals(DataGatheringWatchdog.STATE.RUNNING)) {
						Intent resumeIntent = new Intent(host.context, DataGatheringWatchdog.class);
						resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						resumeIntent.setAction(DataGatheringWatchdog.ACTION_RESUME_GATHERING);
						host.startService(resumeIntent);				
				}//if
				return host.context.getString(R.string.dgs_recording_data);
			}
	
		}

		/**
		 * Application-specific method for starting the activity that is
		 * associated with the active state when the data gathering service is
		 * running. 
		 * 
		 * @throws ClassNotFoundException
		 */
		protected void startStatusActivity(DataGatheringWatchdog host)
				throws ClassNotFoundException {
			// The class is looked up by name at run time and throws ClassNotFoundException if it
			// is absent.
			Class DataGatheringStatusClazz = Class
					.forName("solmelor.studies.DataGatheringStatus");
			Intent status = new Intent(host.context, DataGatheringStatusClazz);
			status.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			host.context.startActivity(status);
			Log.v(DataGatheringWatchdog.LOGTAG, "Showing Status Window");
		}
		
		/**
		 * Accepts a list of ScanResults. if at least one SSID matches the
		 * needed SSID, return true 
		 * 
		 * @param scanResults
		 * @return
		 */
		protected boolean containsValidSSID(List<ScanResult> scanResults ) {
			// A null or empty scan list returns false.
			Log.v(DataGatheringWatchdog.LOGTAG, "Searching for valid SSID to begin tracking");
			if(scanResults != null) {
				for (ScanResult sr : scanResults) {
					if (DataGatheringWatchdog.TRACKED_SSID.equals(sr.SSID)) {
						return true;
					}
				}
			}
			return false;			
		}		
		
		/**
		 * This class is an AsycTask that will try to upload the unlocked files from the
		 * archive directory and then delete the files in the backup directory.
		 */
		private class FunfDataArchiver extends AsyncTask<Context, Void, Void> {

			@Override
			protected Void doInBackground(Context... c) {

				try {
					// Reading all the file names from the archive directory
					File dir = new File(Environment.getExternalStorageDirectory() + funfArchiveDir);
					Settings sp = new Settings(c[0]);
					for (File f : dir.listFiles()) {
						
						// Skip the file if it is locked by someone else
						RandomAccessFile raf = new RandomAccessFile(f, "rw");
						// tryLock returns null while another process holds the lock, and that file
						// is skipped until a later pass.
						FileLock lock = raf.getChannel().tryLock(0, Long.MAX_VALUE, false);
						
						if (lock == null) {
							raf.close();
						} else {

							// Prepare the file to be uploaded
							lock.release();
							// The constructor deletes a file that has been rejected three times
							// and throws; the pass then goes on with the next file.
							LogUploader uploader;
							try {
								uploader = new LogUploader(f, c[0]);
							} catch (IllegalArgumentException e) {
								raf.close();
								continue;
							}
							
							String attemptsKey = "attempts_" + f.getAbsolutePath();
							// Attempts are counted per absolute path. On the fourth try both
							// counters are cleared, but the upload still goes ahead.
							int attempts = sp.getInt(attemptsKey, 0) + 1;
							if (attempts > 3) {
								// More than 3 attempts, reset the counters.
								sp.edit()
									.remove(uploader.rejectedByServerCountKey)
									.remove(attemptsKey)
									.commit();
							} else {
								// Count how many times this file was tried to upload.
								sp.edit()
									.putInt(attemptsKey, attempts)
									.commit();
							}
							// Read bytes from the file.
							byte[] b = new byte[(int) raf.length()];
							try {
								raf.read(b);
							} finally {
								raf.close();
							}
							
							// Execute the upload to the server
							uploader.execute(b);
						}
					}

					// Deleting the backup files
					for (File f : new File(Environment.getExternalStorageDirectory() + funfBackupDir).listFiles()) {						
						MainPipeline.deleteFile(c[0], f);
					}
				} catch (IOException e) {
					// LOG_TAG comes from the enclosing action, so the tag is
					// DataGatheringWatchdog.CheckGatheringConditionAction.
					if (e.getMessage() != null)	Log.e(LOG_TAG, e.getMessage());
					else Log.e(LOG_TAG, e.toString());
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, e.toString());
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}

				return null;
			}
			
			/**
			 * This uploader uploads a log file to the server. On success the file is deleted.
			 * Else, if the server rejected it, it keeps a counter that keeps track of how many times
			 * that the file got rejected by the server. After the third time that the file is rejected
			 * by the server, it will be removed from the system.
			 */
			private class LogUploader extends DataUploadTask {

				private File f;
				private Context c;

				/**
				 * The absolute path in the key gives each file its own rejection count in the
				 * shared settings.
				 */
				final String rejectedByServerCountKey;
				int rejectedByServerCount;

				public LogUploader(File f, Context c) {
					this.f = f;
					this.c = c;
					rejectedByServerCountKey = "rejectedByServerCount_" + f.getAbsolutePath();

					// Protect against infinite loop
					// Note: rejection by server is when status code is > 0.
					SharedPreferences sp = new Settings(c);
					rejectedByServerCount = sp.getInt(rejectedByServerCountKey, 0);
					// After 3 recorded rejections the file is deleted and no upload task is
					// created.
					if (rejectedByServerCount >= 3) {
						Log.d("LogUploader", "Deleting file that is rejected by the server more than 3 times: " + f.getAbsolutePath());
						MainPipeline.deleteFile(c, f);
						sp.edit().remove(rejectedByServerCountKey).commit();
						throw new IllegalArgumentException("The file was being repeatedly rejected by the server and is now deleted");
					}
				}

				@Override
				protected void onPostExecute(Boolean success) {
					SharedPreferences sp = new Settings(getContext());
					if (success) {
						// UPLOADED
						Log.d("LogUploader", "Deleting file that is successfullly uploaded: " + f.getAbsolutePath());
						MainPipeline.deleteFile(getContext(), f);
						sp.edit().remove(rejectedByServerCountKey)
								 .putInt("numberOfUploads", sp.getInt("numberOfUploads", 0)+1)
								 .putLong("lastUploadTime", System.currentTimeMillis())
								 .commit();
					}
					else if (statusCode > 0) {
						// REJECTED BY SERVER
						rejectedByServerCount++;
						sp.edit().putInt(rejectedByServerCountKey, rejectedByServerCount).commit();
					}
				}

				@Override
				protected String getUploadPath() {
					return LOG_UPLOAD_PATH;
				}

				@Override
				protected Context getContext() {
					return c;
				}
			}
		}

	}
	
}
