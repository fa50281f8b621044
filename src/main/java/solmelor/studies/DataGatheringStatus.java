/*
 * Shows the participant's data-gathering status page and redraws it every two seconds. setupUI
 * reads the shared preferences and counts the files in the external-storage archive folder, then
 * fills the status and summary text and attaches handlers to the pause and opt-out buttons. Pause
 * stores a wake time 15 minutes ahead and sends a PAUSE action to the watchdog service. A
 * confirmed opt-out stops the redraw loop, shows a progress dialog the user cannot cancel and runs
 * an UnregisterUploader, which closes the page when it ends. onCreate, the confirm handler and
 * onDestroy share the redraw task and its handler.
 */
package solmelor.studies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import solmelor.datagathering.DataUploadTask;
import solmelor.datagathering.MainPipeline;
import solmelor.datagatheringwatchdog.DataGatheringWatchdog;
import solmelor.main.R;
import solmelor.tools.ServicesTools;
import solmelor.tools.Settings;
import solmelor.tools.SettingsServicesNMore;
import solmelor.ui.textviews.WatTextViewBasic;

/**
 * Status page for background smartphone data gathering
 * 
 */
public class DataGatheringStatus extends Activity{

	private ProgressDialog unregisterUploadDialog;
	private Context context;

	/**
	 * Reposts itself after each redraw, so a single call to run starts a loop that lasts until its
	 * callbacks are removed.
	 */
	private Runnable updateUITask = new Runnable() {
		public void run() {
			setupUI();
			updateUIHandler.postDelayed(updateUITask,2000);
		}
	};

	/**
	 * Created with the activity on the main thread, so every redraw posted through it runs on the
	 * UI thread.
	 */
	private Handler updateUIHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dgs);
		
		SettingsServicesNMore.scaleHeader(this);
		context = this;
		// Draws the page at once and schedules the following redraws 2000 ms apart.
		updateUITask.run();
	}

	protected void onResume(){
		setupUI();
		super.onResume();
	}

	protected void onRestart(){
		setupUI();
		super.onRestart();
	}

	protected void onDestroy(){
		// Drops any pending redraw so the loop stops touching the views once the activity is
		// destroyed.
		updateUIHandler.removeCallbacks(updateUITask);
		super.onDestroy();
	}

	/**
	 * Runs on every redraw, so it reads every value again and attaches new click listeners each
	 * time. Any exception, such as a missing view, is printed and the page stays as last drawn.
	 */
	private void setupUI(){
		try{
			// Each entry in the archive folder counts as one batch still waiting to be uploaded; a
			// missing folder counts as none.
			File[] archived = (new File(Environment.getExternalStorageDirectory() + "/solmelor.main/mainPipeline/archive")).listFiles();
			int numFiles = archived == null ? 0 : archived.length;
			final SharedPreferences settings = new Settings(getApplicationContext());
			TextView name = (TextView) findViewById(R.id.app_name);
			name.setText(R.string.dgs_app_name);

			// The off-campus flag takes precedence over the stored collection state.
			if(settings.getBoolean("userOffCampus", false)){
				TextView statusView = (TextView) findViewById(R.id.status);
				statusView.setText(MainPipeline.DGS_OFF_CAMPUS);
			}else{
				String state = settings.getString("dataCollectionState", MainPipeline.DGS_INACTIVE);
				// For example, a running state with battery-preserve mode on shows the running
				// text followed by " (battery saving)".
				if(MainPipeline.DGS_RUNNING.equals(state) && settings.getBoolean("solmelor.datagathering.battery.mode.preserve", false)){
					state += " (battery saving)"; 
				}

				TextView status = (TextView) findViewById(R.id.status);
				status.setText(state);
			}

			// A stored 0 shows "No uploads yet". An unset opt-in date shows the current time.
			final long lastUpload = settings.getLong("lastUploadTime", 0);
			WatTextViewBasic tv = ((WatTextViewBasic) findViewById(R.id.dgs_main_text));
			tv.setText(
					"You have been participating since " + (new Date(settings.getLong("optInDate", System.currentTimeMillis()))).toString() +
					".\n\nYou have submitted " + (settings.getInt("numberOfUploads", 0)) +
					" batches of data with "+ numFiles + " batches left to be uploaded and " +
					settings.getInt("dataRecordsCount", 0) + " data points left to be archived." +
					"\n\nTime of last upload: " + (lastUpload == 0?"No uploads yet":(new Date(lastUpload)).toString()));

			tv = (WatTextViewBasic) findViewById(R.id.dgs_extra);
			tv.setText(getString(R.string.dgs_extra));

			Button pauseBtn = (Button) findViewById(R.id.dgs_pause);
			pauseBtn.setTextColor(Color.BLACK);
			pauseBtn.setText(R.string.pause);
			pauseBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					pauseService();
				}
			});

			Button optOut = (Button) findViewById(R.id.dgs_opt_out);
			optOut.setTextColor(Color.BLACK);
			optOut.setText("Opt Out");
			optOut.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.data_collection_opt_out_confirmation_title);
					alert.setMessage(R.string.data_collection_opt_out_confirmation_message);

					alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Stops the redraws first so the page is not redrawn while the
							// unregister runs and the page closes.
							updateUIHandler.removeCallbacks(updateUITask); //Don't update UI anymore
							final SharedPreferences settings = new Settings(getApplicationContext());

							// Cannot be cancelled, so the user waits for onPostExecute, which
							// dismisses it and finishes the activity.
							unregisterUploadDialog = new ProgressDialog(DataGatheringStatus.this);
							unregisterUploadDialog.setCancelable(false);
							unregisterUploadDialog.setMessage(getString(R.string.uploading_unregister));
							unregisterUploadDialog.show();

							(new UnregisterUploader(settings)).execute(settings.getString("email", "").getBytes());
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only records wakeTime and sends the PAUSE action. Acting on the pause is left to the
	 * watchdog service.
	 */
	private void pauseService(){
		//Keep the service paused for 15 minutes
		long time = System.currentTimeMillis() + 900000;
		(new Settings(getApplicationContext())).edit().putLong("wakeTime", time).commit();
		Log.v(DataGatheringWatchdog.LOGTAG, "User requested a pause. Will resume at " + (new Date(time).toString()));
		Toast.makeText(getApplicationContext(), context.getString(R.string.dgs_user_paused), Toast.LENGTH_LONG).show();
		Intent pauseIntent = new Intent(context, DataGatheringWatchdog.class);
		pauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pauseIntent.setAction("PAUSE");
		startService(pauseIntent);
	}

	/**
	 * DataUploadTask subclass that supplies the context, the unregister path and the steps before
	 * and after the upload. It is run with the stored email as bytes, which are empty when no
	 * email is stored.
	 */
	private class UnregisterUploader extends DataUploadTask{
		private final SharedPreferences settings;

		public UnregisterUploader(SharedPreferences settings){
			this.settings = settings;
		}
		
		@Override
		protected Context getContext(){
			return context;
		}

		/**
		 * Turns gathering off, stops the watchdog and deletes the whole mainPipeline folder,
		 * archived batches included. The loop that follows retries the commit until both
		 * preferences are written, so collection stays off even when a write fails.
		 */
		protected void onPreExecute(){
			MainPipeline.toggleGathering(getContext(), false);
			stopService(new Intent(getApplicationContext(), DataGatheringWatchdog.class));		        	
			ServicesTools.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/solmelor.main/mainPipeline"),DataGatheringWatchdog.LOGTAG);

			while(!settings.edit().putBoolean("allowDataCollection", false).putString("dataCollectionState", MainPipeline.DGS_INACTIVE).commit());
		}

		protected void onPostExecute(Boolean success) {
			// The same message and exit follow whatever the success value is.
			unregisterUploadDialog.hide();
			unregisterUploadDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.dgs_phone_no_longer_collecting, Toast.LENGTH_LONG).show();
			DataGatheringStatus.this.finish();
		}

		protected String getUploadPath() {
			return UNREGISTER_PATH;
		}
	}
}
