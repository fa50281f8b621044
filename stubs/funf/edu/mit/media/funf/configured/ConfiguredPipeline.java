// Stand-in for edu.mit.media.funf.configured.ConfiguredPipeline (funf sensing framework): a service that stores probe data and archives it.
package edu.mit.media.funf.configured;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import edu.mit.media.funf.probe.Probe;
import edu.mit.media.funf.storage.BundleSerializer;
import edu.mit.media.funf.storage.DefaultArchive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

/**
 * Data received is stored, one serialized Bundle a line, in a private file named after the
 * pipeline; the archive action moves that file into the pipeline's DefaultArchive. Archives are
 * written unencrypted.
 */
public abstract class ConfiguredPipeline extends IntentService {
	private static final String TAG = "ConfiguredPipeline";
	private static final String ACTION_ENABLE = "edu.mit.media.funf.enable";
	private static final String ACTION_DISABLE = "edu.mit.media.funf.disable";
	private static final String ACTION_UPDATE = "edu.mit.media.funf.update";
	private static final String ACTION_ARCHIVE = "edu.mit.media.funf.archive";
	private char[] encryptionPassword;

	public ConfiguredPipeline() {
		super("ConfiguredPipeline");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_ENABLE.equals(action)) {
			getSystemPrefs().edit().putBoolean("enabled", true).commit();
			// The status screen counts the files in the archive folder, so it exists from now on.
			DefaultArchive.getArchive(this, getPipelineName());
			requestProbes();
		} else if (ACTION_DISABLE.equals(action)) {
			getSystemPrefs().edit().putBoolean("enabled", false).commit();
		} else if (ACTION_UPDATE.equals(action)) {
			try {
				getConfig().edit().setAll(intent.getStringExtra("config")).commit();
			} catch (JSONException e) {
				Log.e(TAG, "The new config is not JSON", e);
			}
		} else if (ACTION_ARCHIVE.equals(action)) {
			File data = getDataFile();
			if (data.exists()) {
				try {
					DefaultArchive.getArchive(this, getPipelineName()).add(data);
				} catch (IOException e) {
					Log.e(TAG, "Could not archive " + data, e);
				}
			}
		} else if (Probe.ACTION_DATA.equals(action)) {
			onDataReceived(intent.getExtras());
		}
	}

	/** Sends each probe in the config its requests, with this pipeline as the callback. */
	private void requestProbes() {
		for (Map.Entry<String, Bundle[]> probe : getConfig().getDataRequests().entrySet()) {
			Intent request = new Intent(Probe.ACTION_REQUEST);
			request.setClassName(this, probe.getKey());
			request.putExtra("CALLBACK", getCallback());
			request.putExtra("REQUESTS", new ArrayList<Bundle>(Arrays.asList(probe.getValue())));
			startService(request);
		}
	}

	private File getDataFile() {
		return new File(getFilesDir(), getPipelineName() + ".json");
	}

	public void setEncryptionPassword(char[] password) {
		encryptionPassword = password;
	}

	public String getPipelineName() {
		return getConfig().getName();
	}

	public abstract BundleSerializer getBundleSerializer();

	/** Stores the data through the bundle serializer. */
	public void onDataReceived(Bundle data) {
		try {
			FileWriter out = new FileWriter(getDataFile(), true);
			try {
				out.write(getBundleSerializer().serialize(data) + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not store data", e);
		}
	}

	public void onStatusReceived(Probe.Status status) {
	}

	public void onDetailsReceived(Probe.Details details) {
	}

	public SharedPreferences getSystemPrefs() {
		return getSharedPreferences(getClass().getName() + "_system", Context.MODE_PRIVATE);
	}

	public FunfConfig getConfig() {
		return getConfig(this, getClass().getName() + "_config");
	}

	/** The config kept in the SharedPreferences file of that name. */
	public static FunfConfig getConfig(Context context, String name) {
		return new FunfConfig(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	/** Where probes send their data: ACTION_DATA to this pipeline. */
	public PendingIntent getCallback() {
		Intent data = new Intent(this, getClass()).setAction(Probe.ACTION_DATA);
		return PendingIntent.getService(this, 0, data, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
