// Stand-in for edu.mit.media.funf.configured.FunfConfig (funf sensing framework): a pipeline's JSON config, kept in SharedPreferences.
package edu.mit.media.funf.configured;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON has a "name" and "dataRequests": an object from probe class name to an array of
 * request objects, e.g. {"name":"mainPipeline","dataRequests":{"<probe>":[{"PERIOD":300}]}}.
 * Whole numbers in a request become longs.
 */
public class FunfConfig {
	private static final String PREFS_KEY = "config";
	private final SharedPreferences prefs;
	private JSONObject json;
	private Map<String, Bundle[]> dataRequests;

	public FunfConfig(SharedPreferences prefs) {
		this.prefs = prefs;
		try {
			load(prefs.getString(PREFS_KEY, "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException("Stored config is not JSON", e);
		}
	}

	private void load(String jsonString) throws JSONException {
		JSONObject parsed = new JSONObject(jsonString);
		Map<String, Bundle[]> requests = new HashMap<String, Bundle[]>();
		JSONObject probes = parsed.optJSONObject("dataRequests");
		if (probes != null) {
			for (Iterator<String> names = probes.keys(); names.hasNext();) {
				String probe = names.next();
				JSONArray array = probes.getJSONArray(probe);
				Bundle[] bundles = new Bundle[array.length()];
				for (int i = 0; i < bundles.length; i++) {
					bundles[i] = toBundle(array.getJSONObject(i));
				}
				requests.put(probe, bundles);
			}
		}
		json = parsed;
		dataRequests = requests;
	}

	private static Bundle toBundle(JSONObject object) throws JSONException {
		Bundle bundle = new Bundle();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof Integer || value instanceof Long) {
				bundle.putLong(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				bundle.putDouble(key, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else {
				bundle.putString(key, value.toString());
			}
		}
		return bundle;
	}

	public String getName() {
		return json.isNull("name") ? null : json.optString("name");
	}

	/** The requests for one probe, or null when it has none. */
	public Bundle[] getDataRequests(String probeName) {
		return dataRequests.get(probeName);
	}

	/** The requests by probe; changes to these Bundles show in toString(). */
	public Map<String, Bundle[]> getDataRequests() {
		return dataRequests;
	}

	public Editor edit() {
		return new Editor();
	}

	public class Editor {
		/** Replaces the whole config with the given JSON. */
		public Editor setAll(String jsonString) throws JSONException {
			load(jsonString);
			return this;
		}

		public boolean commit() {
			return prefs.edit().putString(PREFS_KEY, FunfConfig.this.toString()).commit();
		}
	}

	/** The config as JSON, with the current data requests. */
	@Override
	public String toString() {
		try {
			JSONObject out = new JSONObject(json.toString());
			JSONObject probes = new JSONObject();
			for (Map.Entry<String, Bundle[]> probe : dataRequests.entrySet()) {
				JSONArray array = new JSONArray();
				for (Bundle request : probe.getValue()) {
					JSONObject object = new JSONObject();
					for (String key : request.keySet()) {
						object.put(key, JSONObject.wrap(request.get(key)));
					}
					array.put(object);
				}
				probes.put(probe.getKey(), array);
			}
			out.put("dataRequests", probes);
			return out.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
