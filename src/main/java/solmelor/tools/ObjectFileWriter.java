package solmelor.tools;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Stores a map in a private file together with the time it was written, and reads it back while
 * it is fresh enough.
 */
public class ObjectFileWriter {
	
	/**
	 * File layout is a long timestamp followed by the map. The map's values must be Serializable.
	 */
	public static void WriteToFile(HashMap<String, ?> map, String fileName, Context context) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName,
					Context.MODE_PRIVATE));
			try {
				oos.writeLong(new Date().getTime());
				oos.writeObject(map);
			} finally {
				oos.close();
			}
		} catch (IOException e) {
			// A partly written file is removed so the next open does not read it.
			context.deleteFile(fileName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored map, or null when the file is missing, unreadable or older than
	 * expiryMillis. An expiry of 0 never expires.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> openFromFile(String fileName, long expiryMillis, Context context) {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(fileName));
			try {
				long timeStamp = ois.readLong();
				if (expiryMillis != 0 && new Date().getTime() - timeStamp > expiryMillis) {
					return null;
				}
				return (HashMap<String, Object>) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
