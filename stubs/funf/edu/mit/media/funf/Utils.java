// Stand-in for edu.mit.media.funf.Utils (funf sensing framework): a Bundle's values as plain Java objects.
package edu.mit.media.funf;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Utils {
	private Utils() {
	}

	/** Nested Bundles become Maps, also inside lists; other values stay as they are. */
	public static Map<String, Object> getValues(Bundle bundle) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (String key : bundle.keySet()) {
			values.put(key, plain(bundle.get(key)));
		}
		return values;
	}

	private static Object plain(Object value) {
		if (value instanceof Bundle) {
			return getValues((Bundle) value);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object element : (Collection<?>) value) {
				list.add(plain(element));
			}
			return list;
		}
		return value;
	}
}
