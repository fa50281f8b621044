package solmelor.datagathering;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The Gson that writes the gathered data as JSON. A Bundle, also one nested in the data, is
 * written as an object of its keys and values.
 */
public class JsonUtils {
	
	private static final Gson gson_ = new GsonBuilder()
			.registerTypeHierarchyAdapter(Bundle.class, new BundleSerializer())
			.create();
	
	public static Gson getGson() {
		return gson_;
	}
	
	private static class BundleSerializer implements JsonSerializer<Bundle> {
		@Override
		public JsonElement serialize(Bundle bundle, Type type, JsonSerializationContext context) {
			JsonObject object = new JsonObject();
			for (String key : bundle.keySet()) {
				object.add(key, context.serialize(bundle.get(key)));
			}
			return object;
		}
	}
}
