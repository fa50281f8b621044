/*
 * Robolectric tests of the weather screen that opens when the saved provider setting is 1; the
 * @Before writes that value so the main menu's weather button leads here. The tests reuse open,
 * text and tag from the second weather screen's test. They check the nine text lines in LINES and
 * the pressure arrow, first after a real fetch and then from cache files written with chosen
 * observation times and trends.
 */
package solmelor.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static solmelor.weather2.WeatherActivity2Test.open;
import static solmelor.weather2.WeatherActivity2Test.tag;
import static solmelor.weather2.WeatherActivity2Test.text;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solmelor.main.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	static final int[] LINES = {R.id.current_temp, R.id.daily_min_max, R.id.percipitation, R.id.wind_speed,
			R.id.humidity_dewpoint, R.id.humidex, R.id.pressure, R.id.location, R.id.source};

	@Before
	public void stationIsTheProvider() {
		// commit stores the value synchronously, so it is in place before open presses the menu
		// button.
		RuntimeEnvironment.getApplication().getSharedPreferences("weather.settings", 0).edit()
				.putInt("defaultWeatherProvider", 1).commit();
	}

	static int arrow(Activity w) {
		// The arrow is identified by the resource its drawable was created from, which
		// Robolectric's shadow records.
		return shadowOf(((ImageView) w.findViewById(R.id.pressure_differential)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fetchesCachesAndDrawsEveryLine() throws Exception {
		Activity w = open();
		String xml = Files.readString(new File(w.getFilesDir(), "xmlWeather.xml").toPath());
		assertEquals("As of " + tag(xml, "observation_time"), text(w, R.id.status));
		assertEquals("Currently " + tag(xml, "temperature_current_C") + " °C", text(w, R.id.current_temp));
		// No line may contain the text null, which is what a string built from a missing value
		// would show.
		for (int line : LINES) assertFalse(text(w, line), text(w, line).contains("null"));
		// Only Falling gives the down arrow; any other trend gives the up arrow.
		assertEquals(tag(xml, "pressure_trend").equals("Falling") ? android.R.drawable.arrow_down_float
				: android.R.drawable.arrow_up_float, arrow(w));
	}

	@Test
	public void drawsAFreshCacheWithTheArrowOfItsTrendAndFetchesAnOldOne() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 5); // five past the hour: ten to the hour is in the hour before, yet fresh
		long now = c.getTimeInMillis();
		SystemClock.setCurrentTimeMillis(now); // Robolectric's clock starts in 1970
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xmlWeather.xml");
		for (String trend : new String[] {"Falling", "Steady", "ten to the hour", "an hour old"}) {
			// Falling and Steady are stamped now, ten to the hour 900000 ms (15 minutes) earlier,
			// which is :50 of the hour before, and an hour old 3600000 ms earlier. The file itself
			// is always just written, so freshness has to come from the observation time inside
			// it.
			c.setTimeInMillis(trend.equals("an hour old") ? now - 3600000 : trend.equals("ten to the hour") ? now - 900000 : now);
			// %1$tb %1$te, %1$tH:%1$tM give the abbreviated month, unpadded day and 24-hour time.
			// Calendar.MONTH counts from 0, hence the + 1, and the loop's label doubles as the
			// pressure trend text.
			Files.writeString(cache.toPath(), String.format("<current_observation><observation_time>%1$tb %1$te, %1$tH:%1$tM</observation_time>"
					+ "<observation_year>%1$tY</observation_year><observation_month_number>%2$d</observation_month_number>"
					+ "<observation_day>%1$te</observation_day><observation_hour>%1$tk</observation_hour><observation_minute>%1$tM</observation_minute>"
					+ "<temperature_current_C>21.5</temperature_current_C><temperature_24hrmax_C>25</temperature_24hrmax_C>"
					+ "<temperature_24hrmin_C>12</temperature_24hrmin_C><precipitation_1hr_mm>0.2</precipitation_1hr_mm>"
					+ "<precipitation_24hr_mm>3.1</precipitation_24hr_mm><wind_speed_kph>9</wind_speed_kph><wind_direction>SE</wind_direction>"
					+ "<relative_humidity_percent>40</relative_humidity_percent><dew_point_C>7.4</dew_point_C><humidex_C>24</humidex_C>"
					+ "<pressure_kpa>101.2</pressure_kpa><pressure_trend>%3$s</pressure_trend><elevation>334 m</elevation>"
					+ "<credit>UW Weather Station</credit><credit_URL>http://weather.uwaterloo.ca/</credit_URL></current_observation>",
					c, c.get(Calendar.MONTH) + 1, trend));
			// The status the screen must show when it draws this cache.
			String mine = String.format("As of %1$tb %1$te, %1$tH:%1$tM", c);
			Activity w = open();
			// An hour-old cache is fetched again, so neither its time nor its temperature appears;
			// break ends the loop since this is the last case.
			if (trend.equals("an hour old")) {
				assertNotEquals(mine, text(w, R.id.status));
				assertNotEquals("Currently 21.5 °C", text(w, R.id.current_temp));
				break;
			}
			assertEquals(mine, text(w, R.id.status));
			String[] shown = {"Currently 21.5 °C", "24h High/Low Temp: 25 °C / 12 °C", "Percipitation (1h/24h): 0.2 mm / 3.1 mm",
					"Wind Speed: 9 SE", "Humidity / Dewpoint: 40% / 7.4", "Humidex: 24", "Barometric Pressure: 101.2 kPa ",
					"Location: Waterloo, ON at 334 m", "Powered by UW Weather Station ( http://weather.uwaterloo.ca/ )"};
			for (int i = 0; i < LINES.length; i++) assertEquals(shown[i], text(w, LINES[i]));
			// Steady and "ten to the hour" are not Falling, so both get the up arrow.
			assertEquals(trend.equals("Falling") ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float, arrow(w));
		}
	}
}
