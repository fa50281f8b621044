package solmelor.omguw;

import android.content.Context;

import java.util.EnumMap;
import java.util.HashMap;

import solmelor.tools.AtomFeed;
import solmelor.tools.AtomFeedReader;
import solmelor.tools.ObjectFileWriter;

/**
 * A model encapsulating data for OMG UW. Supports loading from a file and
 * requesting updating via HTTP
 */
public class OMGUWModel {
	/**
	 * Static and replaced on every getInstance call, so file access uses whichever context was
	 * passed last.
	 */
	private static Context context_;
	/**
	 * In-memory cache filled by loadFeedFromFile and requestNewFeed; getFeed returns null for a
	 * key not yet loaded.
	 */
	EnumMap<FEED, AtomFeed> feeds = new EnumMap<FEED, AtomFeed>(FEED.class);

	enum FEED {
		omgs, mcs, overheards, ask
	}

	public static final String FEED_KEY = "feed";
	private static final String OMG_FILENAME = "omg_feeds";
	private static final String OMG_URL = "http://www.omguw.com/feeds/posts/default";
	private static final String MC_FILENAME = "mc_feeds";
	private static final String MC_URL = "http://omguwmissedconnections.blogspot.com/feeds/posts/default";
	private static final String OH_FILENAME = "oh_feeds";
	private static final String OH_URL = "http://omguwoh.blogspot.com/feeds/posts/default";
	private static final String ASK_FILENAME = "ask_feeds";
	private static final String ASK_URL = "http://omguwask.blogspot.com/feeds/posts/default";
	private static final String ILU_URL = "http://www.omguwilu.blogspot.com/feeds/posts/default";

	// singleton instance
	private static OMGUWModel instance_ = new OMGUWModel();

	private OMGUWModel() {
	};

	/**
	 * Get a singleton instance of the model
	 */
	public static OMGUWModel getInstance(Context context) {
		context_ = context;
		return instance_;
	}

	/**
	 * Load a feed from a file
	 * 
	 * @param key
	 *            The key referencing the feed
	 */
	public boolean loadFeedFromFile(long expiryMilis, FEED key) {
		AtomFeed myFeed = null;
		try {
			HashMap<String, Object> feedObj = ObjectFileWriter.openFromFile(
					fileNameFromKey(key), expiryMilis, context_);
			if (feedObj != null) {
				myFeed = (AtomFeed) feedObj.get(FEED_KEY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (myFeed != null) {
			feeds.put(key, myFeed);
			return true;
		}
		return false;
	}

	/**
	 * Load a new feed from the web, store it in the model and in its file
	 * 
	 * @param key
	 *            The key referencing the feed
	 */
	public boolean requestNewFeed(FEED key) {
		AtomFeed myFeed = null;
		try {
			myFeed = AtomFeedReader.loadFeed(urlFromKey(key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (myFeed != null) {
			feeds.put(key, myFeed);
			// Stored under FEED_KEY so that loadFeedFromFile can read it back.
			HashMap<String, AtomFeed> tmpMap = new HashMap<String, AtomFeed>();
			tmpMap.put(FEED_KEY, myFeed);
			ObjectFileWriter.WriteToFile(tmpMap, fileNameFromKey(key), context_);
			return true;
		}
		return false;
	}
	
	/**
	 * Given a feed's key, determine the URL that needs to be accessed
	 */
	private String urlFromKey(FEED key)
	{
		// Each FEED constant needs a case here and in fileNameFromKey, or the result is null.
		String url = null;
		switch (key) {
		case omgs:
			url = OMG_URL;
			break;
		case mcs:
			url = MC_URL;
			break;
		case overheards:
			url = OH_URL;
			break;
		case ask:
			url = ASK_URL;
			break;
		}
		return url;
	}
	
	/**
	 * Given a feed's key, determine the file that it is stored in
	 */
	private String fileNameFromKey(FEED key)
	{
		String fileName = null;
		switch (key) {
		case omgs:
			fileName = OMG_FILENAME;
			break;
		case mcs:
			fileName = MC_FILENAME;
			break;
		case overheards:
			fileName = OH_FILENAME;
			break;
		case ask:
			fileName = ASK_FILENAME;
			break;
		}
		return fileName;
	}
	
	/**
	 * Get the AtomFeed associated with a certain feed type
	 */
	public AtomFeed getFeed(FEED key)
	{
		return feeds.get(key);
	}
}
