// Stand-in for edu.mit.media.funf.AsyncSharedPrefs (funf sensing framework): plain preferences, whose commits stay synchronous.
package edu.mit.media.funf;

import android.content.SharedPreferences;

public final class AsyncSharedPrefs {
	private AsyncSharedPrefs() {
	}

	public static SharedPreferences async(SharedPreferences prefs) {
		return prefs;
	}
}
