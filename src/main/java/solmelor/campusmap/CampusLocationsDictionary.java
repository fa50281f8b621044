/*
 * Keeps one shared keyword index of campus locations, read once from a raw resource into a
 * keyword-to-locations map and a sorted key set. ensureLoaded starts the read on a background
 * thread. getMatches turns a query into a MatrixCursor of search suggestions. It lists locations
 * under keys that start with the query before those under keys that only contain it, and shows
 * each location at most once.
 */
package solmelor.campusmap;

import android.app.SearchManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import solmelor.main.R;

public class CampusLocationsDictionary  {
	private static final String KEYWORD_DELIMITER = "@";
	private final Map<String, List<LocationOfInterest>> dict_;
	private final SortedSet<String> sortedKeySet_;
	private boolean loaded_;
	
	private static final String TAG = "CampusLocationsDictionary";
	
	public static final String GPS_COLUMN_LAT_KEY = "_gps_lat";
	public static final String GPS_COLUMN_LNG_KEY = "_gps_lng";
	
	/**
	 * The order must match the array built by columnValuesOfLocation; the two GPS columns carry
	 * micro-degree coordinates.
	 */
	private static final String[] COLUMNS = { 
		"_id", 
		SearchManager.SUGGEST_COLUMN_TEXT_1, 
		SearchManager.SUGGEST_COLUMN_TEXT_2, 
		GPS_COLUMN_LAT_KEY,
		GPS_COLUMN_LNG_KEY,
		SearchManager.SUGGEST_COLUMN_QUERY,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA, 
	};

	public static CampusLocationsDictionary getInstance() {
		return instance_;
	}
	
	private static final CampusLocationsDictionary instance_ = new CampusLocationsDictionary();
	
	private CampusLocationsDictionary() {
		dict_ = new ConcurrentHashMap<String, List<LocationOfInterest>>();
		sortedKeySet_ = new TreeSet<String>();
		loaded_ = false;
	}
	
	/**
	 * A call made before loading completes may start another thread. loadDictionary is
	 * synchronized and rechecks loaded_, so a finished load is never repeated.
	 */
	public synchronized void ensureLoaded(final Resources resources) {
		if (!loaded_) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadDictionary(resources);
					} catch (IOException e) {
						// On failure loaded_ stays false, so a later ensureLoaded tries again.
						throw new RuntimeException(e);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Each line reads keywords,title,description,latitudeE6,longitudeE6, with the keywords joined
	 * by @. A non-numeric coordinate throws NumberFormatException and leaves loaded_ false.
	 */
	private synchronized void loadDictionary(Resources resources) throws IOException {
		if (!loaded_) {
			Log.d(TAG, "Loading dictionary...");
			InputStream inputStream = resources.openRawResource(R.raw.campus_locations);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Ignore comments
					int indexOfHash = line.indexOf('#');
					// A '#' anywhere, even inside a title, cuts off the rest of the line.
					if (indexOfHash >= 0) {
						line = line.substring(0, indexOfHash);
					}
					
					// Turns a literal backslash followed by n into a real newline, so descriptions
					// can span lines.
					line = processNewlines(line);
					// Fields cannot contain commas, and a line with fewer than five fields is
					// skipped.
					String[] strings = line.trim().split(",");
					// We need at least 5 arguments in a line to be valid
					if (strings.length > 4) {
						LocationOfInterest loc = new LocationOfInterest(
								strings[1], 
								strings[2], 
								Integer.parseInt(strings[3]), 
								Integer.parseInt(strings[4]));
						// All keywords of a line share this one LocationOfInterest object, which
						// lets getMatches drop repeats by identity.
						String[] keywords = strings[0].split(KEYWORD_DELIMITER);
						for (String key : keywords) {
							List<LocationOfInterest> values = dict_.get(key);
							if (values == null) {
								values = new ArrayList<LocationOfInterest>();
								dict_.put(key, values);
							} 
							values.add(loc);
							sortedKeySet_.add(key);
						}
					}
				}
			} finally {
				reader.close();
			}
			loaded_ = true;
		}
	}
	
	private String processNewlines(String line) {
		return line.replaceAll("\\\\n", "\n");
	}
	
	public Cursor getMatches(String query) {
		query = query.toLowerCase();
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		
		long id = 0;
		Set<String> remainingResults = new HashSet<String>();
		// LocationOfInterest does not override equals, so two identical lines in the file still
		// yield two rows.
		Set<LocationOfInterest> uniqueLocations = new HashSet<LocationOfInterest>();
		for (String key : sortedKeySet_) { // sorted keys list 
			// Consider only keys that contain the query
			if (key.contains(query)) { 
				// For the query "dc", the key "dc" adds its locations here, while the key "adc"
				// only contains the query and is saved in remainingResults for the second pass.
				for (LocationOfInterest loc : dict_.get(key)) {
					// Give preference those results that start with query
					// We look for unique items in each query and add them to the UI result set
					if (key.startsWith(query) && !uniqueLocations.contains(loc)) { 
						cursor.addRow(columnValuesOfLocation(id, loc, query));
						uniqueLocations.add(loc);
						id++;
					} else {
						remainingResults.add(key);
					}
				}
			}
		}
		
		// Add unique items from all other results if any
		for (String key : remainingResults) {
			for (LocationOfInterest loc : dict_.get(key)) {
				if (!uniqueLocations.contains(loc) ) {
					cursor.addRow(columnValuesOfLocation(id, loc, query));
					id++;
				} 
				uniqueLocations.add(loc);
			}
		}
		
		return cursor;
	}
	
	private Object[] columnValuesOfLocation(long id, LocationOfInterest loc, String query) {
		return new Object[]{id, loc.title, loc.description, 
				loc.latitudeE6, loc.longitudeE6, query, id};
	}
	
	public static class LocationOfInterest {
		public final String title;
		public final String description;
		public final int latitudeE6;
		public final int longitudeE6;
		
		public LocationOfInterest(String title, String description, int latE6, int lngE6) {
			this.title = title;
			this.description = description;
			this.latitudeE6 = latE6;
			this.longitudeE6 = lngE6;
		}
	}
	
}
