package solmelor.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings.Secure;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import solmelor.main.R;

/**
 * Device and study-server helpers for the data gathering services.
 */
public class ServicesTools {
	
	/**
	 * SHA-1 of this device's Android id, as lower-case hex.
	 */
	public static String getHashedUUID(Context context) {
		String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(id.getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isConnectedToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}
	
	/**
	 * Base URI of the study server; upload paths such as /logupload.py are appended to it.
	 */
	public static String getServerURI(Context context) {
		return context.getString(R.string.study_server_uri);
	}
	
	/**
	 * The study server's upload credentials as "user:password".
	 */
	public static String getUploadUsernamePassword(Context context) {
		return context.getString(R.string.study_upload_credentials);
	}
	
	public static String getFunfEncryptionPassword(Context context) {
		return context.getString(R.string.funf_encryption_password);
	}
	
	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteRecursive(File file, String logTag) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child, logTag);
			}
		}
		if (file.exists() && !file.delete()) {
			Log.w(logTag, "Could not delete " + file.getAbsolutePath());
		}
	}
}
