package solmelor.tools;

import java.util.HashMap;

/**
 * Process-wide holder that hands objects, such as a login session, from one activity to another.
 */
public class ObjectHolder {
	
	private static final ObjectHolder instance_ = new ObjectHolder();
	
	private final HashMap<String, Object> objects_ = new HashMap<String, Object>();
	
	private ObjectHolder() {
	}
	
	public static ObjectHolder getInstance() {
		return instance_;
	}
	
	public synchronized void set(String key, Object value) {
		objects_.put(key, value);
	}
	
	public synchronized Object get(String key) {
		return objects_.get(key);
	}
}
