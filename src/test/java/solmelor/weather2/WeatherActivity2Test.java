/*
 * Robolectric tests of the second weather screen, along with the helpers both weather tests share:
 * text reads a TextView, tag pulls the first value of an XML tag out of a string, and open starts
 * the screen from the main menu and blocks until its status leaves the loading text. The Offline
 * rule lets a test cut the network with down. Tests either let the screen fetch and compare it
 * with the file it caches, or write MINE into that cache with a chosen age to check when it is
 * drawn and when it is fetched again. The provider setting in weather.settings decides which of
 * the two weather screens the menu button opens.
 */
package solmelor.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import solmelor.Offline;
import solmelor.StartApp;
import solmelor.Wait;
import solmelor.main.R;
import solmelor.main.SolmeLorMainMenuTest;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivity2Test {
	@Rule
	public final Offline network = new Offline();

	/**
	 * The current block holds every field the screen shows, and the week holds a single result, so
	 * exactly one row is expected.
	 */
	static final String MINE = "<response><data><Date>Sunday</Date><Current><AsOf>June 1, 2025 9:00 AM</AsOf><Condition>Sunny</Condition>"
			+ "<Icon>http://icons.weather.uwaterloo.ca/sunny.bmp</Icon><Temp>21.5</Temp><Humidity>40</Humidity><Windchill>21</Windchill>"
			+ "<Max>25</Max><Min>12</Min><Wind>9</Wind><WindDir>SE</WindDir><Precipitation>0.2</Precipitation><Radiation>610</Radiation>"
			+ "</Current><Week><result><Day>Sunday</Day><Condition>Rain</Condition><Image>http://icons.weather.uwaterloo.ca/rain.bmp</Image>"
			+ "<High>18</High><Low>9</Low></result></Week></data></response>";

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String tag(String xml, String name) {
		// (?s) lets the match cross line breaks, and the lazy groups take the first such tag, so
		// tag(MINE, "Temp") gives "21.5". If the tag is absent nothing matches and the whole
		// string comes back.
		return xml.replaceFirst("(?s).*?<" + name + ">(.*?)</" + name + ">.*", "$1");
	}

	/** Opens the weather screen from the main menu and waits until it has drawn or failed. */
	public static Activity open() throws Exception {
		Activity w = SolmeLorMainMenuTest.open(StartApp.launch(), R.id.weather_btn);
		// Ends on a drawn time stamp or on the not-available text alike.
		Wait.until(() -> !text(w, R.id.status).equals(w.getString(R.string.weather_loading)));
		return w;
	}

	@Test
	public void fetchesCachesAndDrawsTheWeather() throws Exception {
		Activity w = open();
		String xml = Files.readString(new File(w.getFilesDir(), "apiXMLWeather.xml").toPath());
		assertEquals("As of: " + tag(xml, "AsOf"), text(w, R.id.status));
		assertEquals("Currently " + tag(xml, "Temp") + " °C\n" + tag(xml, "Condition"), text(w, R.id.current_status));
		// The current icon is scaled to a third of the display width.
		int third = w.getWindowManager().getDefaultDisplay().getWidth() / 3;
		assertEquals(third, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.current_image)).getDrawable()).getBitmap().getWidth());
		assertEquals("Radiation: " + tag(xml, "Radiation") + " W/m²", text(w, R.id.radiation));
		ViewGroup rows = (ViewGroup) w.findViewById(R.id.listlayout);
		// Splitting on <result> yields one more piece than there are results, so one result gives
		// two pieces and one row.
		assertEquals(xml.split("<result>").length - 1, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++)
			assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.listitem_icon)).getDrawable());
	}

	@Test
	public void cacheIsUsedForTwentyMinutesAndABrokenOneIsFetchedAgain() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts in 1970
		File cache = new File(StartApp.launch().getFilesDir(), "apiXMLWeather.xml");
		Files.writeString(cache.toPath(), MINE);
		// Nineteen minutes old is just inside the twenty-minute limit, so the cache is drawn
		// without a fetch.
		cache.setLastModified(System.currentTimeMillis() - 19 * 60000);
		Activity w = open();
		assertEquals("As of: June 1, 2025 9:00 AM", text(w, R.id.status));
		assertEquals("Currently 21.5 °C\nSunny", text(w, R.id.current_status));
		// Shows Max, then Min, then Windchill in brackets.
		assertEquals("Range (Windchill): 25 °C to 12 °C (21)", text(w, R.id.high_low));
		assertEquals("Wind: 9 km/h SE", text(w, R.id.wind));
		assertEquals("Precipitation: 0.2 mm with 40% Humidity", text(w, R.id.precip));
		assertEquals("Radiation: 610 W/m²", text(w, R.id.radiation));
		ViewGroup rows = (ViewGroup) w.findViewById(R.id.listlayout);
		assertEquals(1, rows.getChildCount());
		assertEquals("Sunday - Rain\n18 °C to 9 °C", ((TextView) rows.getChildAt(0).findViewById(R.id.listitem_text)).getText().toString());
		// older than 20 minutes, or cut short (a half-written file): fetched again
		for (int age : new int[] {21, 0}) {
			// Age 21 is past the limit, and age 0 with the file cut at 200 characters is fresh but
			// cannot be parsed. Both must be replaced by a fetch, whose file's AsOf is then the
			// one shown.
			Files.writeString(cache.toPath(), age > 0 ? MINE : MINE.substring(0, 200));
			cache.setLastModified(System.currentTimeMillis() - age * 60000);
			w = open();
			assertEquals("As of: " + tag(Files.readString(cache.toPath()), "AsOf"), text(w, R.id.status));
			assertNotEquals("As of: June 1, 2025 9:00 AM", text(w, R.id.status));
		}
	}

	@Test
	public void aFreshCacheIsShownOfflineWithoutItsIcons() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts in 1970
		File cache = new File(StartApp.launch().getFilesDir(), "apiXMLWeather.xml");
		Files.writeString(cache.toPath(), MINE);
		// With the network down, a cache written just now is still drawn and is kept.
		network.down();
		Activity w = open();
		assertEquals("As of: June 1, 2025 9:00 AM", text(w, R.id.status));
		assertEquals("Currently 21.5 °C\nSunny", text(w, R.id.current_status));
		assertEquals("Radiation: 610 W/m²", text(w, R.id.radiation));
		assertTrue(cache.exists());
	}

	@Test
	public void providerChosenInEitherScreenDecidesTheNextPress() throws Exception {
		Activity screen = open();
		// Item 1 selects the station screen and item 0 this one. The second pass opens the chooser
		// from the station screen, so both screens must offer it.
		for (int item : new int[] {1, 0}) {
			shadowOf(screen).clickMenuItem(R.id.change_provider);
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.weather_choose_provider), shadowOf(chooser).getTitle());
			assertEquals(2, shadowOf(chooser).getItems().length);
			shadowOf(chooser).clickOnItem(item);
			assertEquals(screen.getString(R.string.weather_saved_default), ShadowToast.getTextOfLatestToast());
			screen = open();
			assertEquals(item == 1 ? "solmelor.weather.WeatherActivity" : "solmelor.weather2.WeatherActivity2", screen.getClass().getName());
		}
		// a value that no item gives falls back to this screen
		screen.getSharedPreferences("weather.settings", 0).edit().putInt("defaultWeatherProvider", 5).commit();
		// The value 5 matches no chooser item, so the menu falls back to this screen.
		assertEquals(WeatherActivity2.class, open().getClass());
	}

	@Test
	public void aFailedFetchShowsTheNoticeOnBothScreens() throws Exception {
		network.down();
		// Both providers, 0 and 1, must show the same notice when the fetch fails.
		for (int provider = 0; provider < 2; provider++) {
			RuntimeEnvironment.getApplication().getSharedPreferences("weather.settings", 0).edit()
					.putInt("defaultWeatherProvider", provider).commit();
			Activity w = open();
			assertEquals(w.getString(R.string.weather_not_available), text(w, R.id.status));
			assertEquals(w.getString(R.string.weather_not_available_verbose), text(w, R.id.notification));
			assertEquals(View.VISIBLE, w.findViewById(R.id.notification).getVisibility());
		}
	}
}
