/*
 * Checks how long VendorsFetcher trusts its on-disk cache. vendorsCachedAt writes the vendors_file
 * cache with a chosen save time and one known entry, runs the fetcher, and waits on the main
 * looper for its success callback. It then returns the titles in the fetcher's overlay. A
 * 60-day-old cache is served as is, while a 61-day-old one is replaced by freshly fetched vendors.
 */
package solmelor.campusmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solmelor.Wait;
import solmelor.tools.UWaterlooAPI;

@RunWith(RobolectricTestRunner.class)
public class LocationsFetcherTest {

	/**
	 * One day is 86,400,000 ms. Being a long, it keeps 60 * DAY, which is 5,184,000,000, from
	 * overflowing int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** Writes the vendors cache as saved at the given time, loads the vendors, and returns their titles. */
	private static List<String> vendorsCachedAt(long savedAt) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// UWaterlooAPI is set up with the application before the fetcher runs.
		UWaterlooAPI.set(app);
		// The file holds the save time as a long, followed by the serialized list of locations, in
		// that order.
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("vendors_file", Context.MODE_PRIVATE));
		out.writeLong(savedAt);
		ArrayList<SerializableLocation> cached = new ArrayList<SerializableLocation>();
		cached.add(new SerializableLocation(43470000, -80540000, "Cached Cafe", "here"));
		out.writeObject(cached);
		out.close();
		boolean[] loaded = { false };
		// The flag turns true only on a successful load. A failure leaves it false, and Wait.until
		// then fails after 15 seconds.
		VendorsFetcher fetcher = new VendorsFetcher(app, success -> loaded[0] = success);
		fetcher.execute();
		Wait.until(() -> loaded[0]);
		List<String> titles = new ArrayList<String>();
		for (CampusOverlayItem item : fetcher.getOverlay().getOverlays()) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	@Test
	public void aCachedListServesForAboutTwoMonthsThenIsFetchedAgain() throws Exception {
		assertEquals(List.of("Cached Cafe"), vendorsCachedAt(System.currentTimeMillis() - 60 * DAY));
		// One more day of age is enough for the cached entry to be dropped in favour of the
		// fetched list.
		List<String> fetched = vendorsCachedAt(System.currentTimeMillis() - 61 * DAY);
		assertTrue(fetched.contains("Tim Hortons") && !fetched.contains("Cached Cafe"));
	}
}
