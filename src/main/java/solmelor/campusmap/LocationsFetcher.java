/*
 * Base background task that loads a list of campus locations, preferring a cached file in
 * app-private storage. doInBackground reads the file, and any failure, such as a missing file, a
 * stale timestamp or unreadable data, falls back to update, which fires the data request.
 * parseJsonData turns a response into the list, builds overlays through setOverlays and rewrites
 * the cache. Outcomes reach the listener through publishProgress and onProgressUpdate: true once
 * overlays are set, false when the request fails. Subclasses supply the file name and per-entry
 * conversion and may extend setOverlays.
 */
package solmelor.campusmap;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;

public abstract class LocationsFetcher extends
		JSONDataFetcher<Void, Boolean, Void> {

	/**
	 * 5,256,000,000 ms is about 60.8 days (5256000000 / 86400000).
	 */
	private static final long TWO_MONTHS_MILLIS = 5256000000l;

	private static final String DATA = "data";

	private static final String RESULT = "result";

	private static final String RESPONSE = "response";
	
	/**
	 * Static, so it is shared by all fetchers; each constructor overwrites it with the latest
	 * context.
	 */
	protected static Context context_;
	
	protected List<SerializableLocation> serializableList_;

	protected LocationsFetcherOnCompleteListener updateListener_;
	
	public interface LocationsFetcherOnCompleteListener {
		public void onLocationsFetcherUpdate(boolean success);
	}

	public LocationsFetcher(Context context, LocationsFetcherOnCompleteListener onCompleteListener) {
		LocationsFetcher.context_ = context;
		this.updateListener_ = onCompleteListener;
	}
	
	public List<SerializableLocation> getSerializableList() {
		return this.serializableList_;
	}

	@Override
	protected void emptyModel() {
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException {
		// Expects the shape {"response":{"data":{"result":[...]}}}; a missing key throws
		// JSONException.
		JSONObject locationsJSONList = new JSONObject(jsonString);
		JSONArray dataList = locationsJSONList.getJSONObject(RESPONSE)
				.getJSONObject(DATA).getJSONArray(RESULT);
		this.serializableList_ = new ArrayList<SerializableLocation>();
		for (int i = 0; i < dataList.length(); i++) {
			SerializableLocation serializableLocation = this
					.locationFromJSON(dataList.getJSONObject(i));
			// Entries the subclass converts to null are dropped.
			if (serializableLocation != null) {
				this.serializableList_.add(serializableLocation);
			}
		}
		// Overlays are built before the cache is written, so a failed write does not affect the
		// loaded data.
		this.setOverlays();
		this.writeListToFile();
		return true;
	}

	protected abstract SerializableLocation locationFromJSON(JSONObject o);
	protected abstract String filename();


	private void writeListToFile() {
		// Removes any old file first so a failed open does not leave stale data behind.
		context_.deleteFile(this.filename());
		try {
			long now = new Date().getTime();
			FileOutputStream fos = context_.openFileOutput(this.filename(),
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// File layout is a timestamp long followed by the serialized list; openOverlay reads
			// the fields back in this order.
			oos.writeLong(now);
			oos.writeObject(this.serializableList_);
			oos.close();
		} catch (IOException e) {
			// Drops a partly written file so the next read falls back to the network.
			context_.deleteFile(this.filename());
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onProgressUpdate(Boolean... values) {
		if (this.updateListener_ != null) {
			// Only the first published value is used; this class publishes one boolean at a time.
			this.updateListener_.onLocationsFetcherUpdate(values[0]);
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Produces no result; all outcomes are delivered as progress updates.
		this.openOverlay();
		return null;
	}
	
	private void openOverlay() {
		try {
			FileInputStream fis = context_.openFileInput(this.filename());
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Must run before readObject because the timestamp was written first.
			this.checkTimeStamp(ois);
			// A file holding something other than a list throws ClassCastException here and falls
			// back to update.
			this.serializableList_ = (List<SerializableLocation>) ois
					.readObject();
			this.setOverlays();
		} catch (Exception e) {
			this.update();
			// Maybe was not found, or time stamp was off. Update it.
			e.printStackTrace();
		}
	}
	
	private void checkTimeStamp(ObjectInputStream ois)
	throws FileOutOfDateException, IOException {
		long timeStamp = ois.readLong();
		long now = new Date().getTime();
		// Example: a file written 61 days ago gives a difference of about 5.27e9 ms, which exceeds
		// the limit and forces a refresh.
		if (now - timeStamp > TWO_MONTHS_MILLIS) {
			// last run was more than two months ago. update.
			throw new FileOutOfDateException();
		}
	}
	class FileOutOfDateException extends Exception {
		private static final long serialVersionUID = -4160371737098916734L;
	}
	
	private void update() {
		// A JSONException leaves this false, so the listener hears a failure.
		boolean success = false;
		try {
			success = this.fireRequestForData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!success) {
			// Only failure is published here; success relies on setOverlays publishing true.
			this.publishProgress(false);
		}
		return;
	}
	
	protected void setOverlays() {
		// Base version only signals success; subclasses build their overlays and then call this.
		this.publishProgress(true);
	}
}
