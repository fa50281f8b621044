package solmelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import solmelor.tools.Settings;

/** Plays Android's part for the services the app starts and stops; sets up a device taking part in the study. */
public final class Services {
	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static int startId;

	private Services() {}

	/** Battery at level percent and discharging, Wi-Fi connected, and the study's settings of a participant. */
	public static Settings participating(int level) {
		Application a = RuntimeEnvironment.getApplication();
		a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Settings settings = new Settings(a);
		settings.edit().putBoolean("allowDataCollection", true).putString("email", "jdoe" + System.nanoTime() + "@uwaterloo.ca")
				.putString("optInCode", "ABC").putLong("optInDate", 1000L).commit();
		return settings;
	}

	/** Forgets the services of an earlier test's application. */
	private static void reset() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			running.clear();
		}
	}

	/** The running instance of a service, created when first needed. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> type) {
		reset();
		return (T) running.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create()).get();
	}

	/** Delivers every started service intent (waiting for an IntentService's work), then stops every stopped service, until none is left. */
	public static void deliver() throws ClassNotFoundException {
		reset();
		for (boolean more = true; more;) {
			more = false;
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; more = true) {
				get(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class));
				running.get(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
				for (Looper l : ShadowLooper.getAllLoopers()) {
					if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
				}
			}
			for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; more = true) {
				ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
				if (c != null) c.destroy();
			}
		}
	}

	/** Whether the stand-in study server stored a POST to /<script>.py with this body. */
	public static boolean received(String script, String body) throws IOException {
		Path dir = Path.of("target/study-uploads", script);
		try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (Files.readString(f).equals(body)) return true;
			}
		}
		return false;
	}
}
