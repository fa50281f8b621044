package solmelor.campusmap;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Answers the campus map's searches from CampusLocationsDictionary: the search dialog's
 * suggestions, and CONTENT_URI/<query> for the search itself. Both give the same rows in the
 * same order, so a suggestion's intent data (its row index) points at the same row of the search.
 */
public class CampusMapSearchProvider extends ContentProvider {
	
	private static final String AUTHORITY = "solmelor.campusmap.CampusMapSearchProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	private static final int SEARCH = 0;
	private static final int SUGGEST_EMPTY = 1;
	private static final int SUGGEST = 2;
	
	private static final UriMatcher matcher_ = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher_.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST_EMPTY);
		matcher_.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST);
		matcher_.addURI(AUTHORITY, "*", SEARCH);
	}
	
	private CampusLocationsDictionary dictionary_;

	@Override
	public boolean onCreate() {
		// The dictionary loads in its own thread.
		dictionary_ = CampusLocationsDictionary.getInstance();
		dictionary_.ensureLoaded(getContext().getResources());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (matcher_.match(uri)) {
			case SUGGEST_EMPTY:
				return null;
			case SUGGEST:
			case SEARCH:
				dictionary_.ensureLoaded(getContext().getResources());
				// The loader holds this lock while it fills the dictionary, so a match never reads it half-filled.
				synchronized (dictionary_) {
					return dictionary_.getMatches(uri.getLastPathSegment());
				}
			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher_.match(uri)) {
			case SUGGEST_EMPTY:
			case SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			case SEARCH:
				return "vnd.android.cursor.dir/vnd." + AUTHORITY;
			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
