/*
 * Shows current local weather from an XML observation feed, keeping the last download in a private
 * file as a cache. onCreate parses that file and draws it if the observation is at most 20 minutes
 * old; a missing, stale or unreadable file is replaced by starting a FetchWeather task. That task
 * downloads the feed on a background thread, then on the UI thread writes it to the file and calls
 * drawWeather, which parses the file again and fills the text fields. The weather map is the
 * shared state: parseFile fills it, and both the age check and the drawing read it.
 */
package solmelor.weather;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import solmelor.main.R;
import solmelor.main.SolmeLorMainMenu;
import solmelor.tools.SettingsServicesNMore;

public class WeatherActivity extends Activity {

	public static final String LOGTAG = "Weather";

	// Generated HashMap<String, String> that stores the weather file info.
	private HashMap<String, String> weather;

	// provider codes
	public static final int DEFAULT_WEATHER_PROVIDER_CODE = 1;

	// data stores for various weather providers
	private static final String fileName = "xmlWeather.xml";

	// URL Strings
	// UW weather page
	private static String UW_WEATHER_XML_URL = "http://weather.uwaterloo.ca/waterloo_weather_station_data.xml";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);
		SettingsServicesNMore.scaleHeader(this);
		
		((TextView) this.findViewById(R.id.status)).setText(R.string.weather_loading);
		((TextView) this.findViewById(R.id.app_name)).setText(R.string.weather_app_name);

		// Opening and closing the file first only tests that it exists; a FileNotFoundException
		// skips parsing and goes straight to a download.
		try {
			FileInputStream testFileInputStream = this.openFileInput(fileName);
			testFileInputStream.close();
			// Parsing must come before the age check, which reads the observation fields from
			// weather.
			weather = parseFile();
			checkFileTimestamp();
			drawWeather();
		} catch (FileOutOfDateException e) {
			this.deleteFile(fileName);
			new FetchWeather().execute(UW_WEATHER_XML_URL);
		} catch (FileNotFoundException e) {
			new FetchWeather().execute(UW_WEATHER_XML_URL);
		} catch (SAXException e) {
			// Parsing of the file didn't work, possibly has a partial/corrupt file.
			this.deleteFile(fileName);
			new FetchWeather().execute(UW_WEATHER_XML_URL);
		} catch (Exception e) {
			this.deleteFile(fileName);
			new FetchWeather().execute(UW_WEATHER_XML_URL);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the observation time from the five observation fields with seconds set to zero and
	 * compares it with the device clock in local time. Time counts months from 0, so the feed's
	 * month number is reduced by one, e.g. 3 becomes 2. The limit is 20 * 60 * 1000 = 1,200,000
	 * ms.
	 */
	private void checkFileTimestamp() throws FileOutOfDateException {
		Time currentTime = new Time();
		currentTime.setToNow();
		Time observed = new Time();
		observed.set(0, Integer.parseInt(weather.get("observation_minute")), Integer.parseInt(weather.get("observation_hour")), Integer.parseInt(weather.get("observation_day")), Integer.parseInt(weather.get("observation_month_number")) - 1, Integer.parseInt(weather.get("observation_year")));
		// Out of date once the observation is more than 20 minutes old.
		if (currentTime.toMillis(false) > observed.toMillis(false) + 20 * 60 * 1000) {
			throw new FileOutOfDateException();
		}
	}

	/**
	 * Rereads the file rather than trusting the current map, so after a download it shows what was
	 * just written. Values are shown as the raw feed text joined with fixed labels and units.
	 */
	void drawWeather() throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		weather = this.parseFile();
		if (weather == null) {
			((TextView) this.findViewById(R.id.status)).setText(R.string.weather_not_available);
			((TextView) this.findViewById(R.id.notification)).setText(R.string.weather_not_available_verbose);
			((TextView) this.findViewById(R.id.notification)).setVisibility(View.VISIBLE);
		} else {
			((TextView) this.findViewById(R.id.status)).setText("As of " + weather.get("observation_time"));

			// set current Temperature
			((TextView) this.findViewById(R.id.current_temp)).setText("Currently " + weather.get("temperature_current_C") + " " + this.getString(R.string.weather_dc_symbol));

			// set Max/Min temperatures for the day
			((TextView) this.findViewById(R.id.daily_min_max)).setText("24h High/Low Temp: " + weather.get("temperature_24hrmax_C") + " " + this.getString(R.string.weather_dc_symbol) + " / " + weather.get("temperature_24hrmin_C") + " " + this.getString(R.string.weather_dc_symbol));

			// set Percipitation for the day
			((TextView) this.findViewById(R.id.percipitation)).setText("Percipitation (1h/24h): " + weather.get("precipitation_1hr_mm") + " mm / " + weather.get("precipitation_24hr_mm") + " mm");

			// set online wind speed
			((TextView) this.findViewById(R.id.wind_speed)).setText("Wind Speed: " + weather.get("wind_speed_kph") + " " + weather.get("wind_direction"));

			// set humidity/dewpoint
			((TextView) this.findViewById(R.id.humidity_dewpoint)).setText("Humidity / Dewpoint: " + weather.get("relative_humidity_percent") + "% / " + weather.get("dew_point_C"));

			// set humidex
			((TextView) this.findViewById(R.id.humidex)).setText("Humidex: " + weather.get("humidex_C"));

			// set Barometric pressure
			((TextView) this.findViewById(R.id.pressure)).setText("Barometric Pressure: " + weather.get("pressure_kpa") + " kPa ");
			// Only the exact text "Falling" gives the down arrow; any other value shows the up
			// arrow.
			if (weather.get("pressure_trend").equals("Falling")) {
				((ImageView) this.findViewById(R.id.pressure_differential)).setImageResource(android.R.drawable.arrow_down_float);
			} else {
				((ImageView) this.findViewById(R.id.pressure_differential)).setImageResource(android.R.drawable.arrow_up_float);
			}
			((ImageView) this.findViewById(R.id.pressure_differential)).setVisibility(View.VISIBLE);

			// set location and elevation
			((TextView) this.findViewById(R.id.location)).setText("Location: Waterloo, ON at " + weather.get("elevation"));

			// set source/credit
			((TextView) this.findViewById(R.id.source)).setText("Powered by " + weather.get("credit") + " ( " + weather.get("credit_URL") + " )");
		}
	}

	/**
	 * Maps each child of the first current_observation element to its trimmed text; a later child
	 * with the same name replaces an earlier one, and whitespace between elements arrives as text
	 * nodes under the key #text. The stream is closed in the finally block even when parsing
	 * throws.
	 */
	HashMap<String, String> parseFile() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final FileInputStream in = this.openFileInput(fileName);
		final Document doc;
		try {
			doc = db.parse(in);
		} finally {
			in.close();
		}
		doc.getDocumentElement().normalize();
		final HashMap<String, String> parsedFile = new HashMap<String, String>(32);
		// With no current_observation element, item(0) is null and this line throws, which the
		// callers treat as a bad file.
		final NodeList currentObservationElements = doc.getElementsByTagName("current_observation").item(0).getChildNodes();
		for (int i = 0; i < currentObservationElements.getLength(); i++) {
			parsedFile.put(currentObservationElements.item(i).getNodeName().trim(), currentObservationElements.item(i).getTextContent().trim());
		}
		return parsedFile;
	}

	/**
	 * MODE_PRIVATE replaces any earlier file, and each line gets back the newline that readLine
	 * dropped. On any write error the partial file is deleted and the unavailable message shown.
	 */
	void writeFile(Vector<String> lines) {
		try {
			OutputStreamWriter output = new OutputStreamWriter(this.openFileOutput(fileName, Context.MODE_PRIVATE));
			for (String line : lines) {
				output.write(line + "\n");
			}
			output.flush();
			output.close();
		} catch (Exception e) {
			this.deleteFile(fileName);
			weatherNotAvailable();
			e.printStackTrace();
		}
	}

	/**
	 * Used after a failed download, write or parse.
	 */
	void weatherNotAvailable() {
		((TextView) this.findViewById(R.id.status)).setText(R.string.weather_not_available);
		((TextView) this.findViewById(R.id.notification)).setText(R.string.weather_not_available_verbose);
		((TextView) this.findViewById(R.id.notification)).setVisibility(View.VISIBLE);
	}

	// getting texts from the uwaterloo.ca website (AsynTask).
	private class FetchWeather extends AsyncTask<String, Void, Vector<String>> {
		// params comes from the execute() call: params[0] is the url.
		@Override
		protected Vector<String> doInBackground(String... xmlURI) {
			return getXMLFile(xmlURI[0]);
		}

		/**
		 * Reads the whole response line by line with 20-second connect and read limits. Any
		 * exception, timeout included, returns null rather than a partial list, and onPostExecute
		 * takes null as failure.
		 */
		Vector<String> getXMLFile(String xmlURI) {
			Vector<String> lines = new Vector<String>(30);
			try {
				Log.v(LOGTAG, "Getting new Weather Data");
				URL url = new URL(xmlURI);
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				connection.connect();

				BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = input.readLine();
				while (line != null) {
					lines.add(line);
					line = input.readLine();
				}
				input.close();
			} catch (Exception e) {
				Log.v(LOGTAG, "Error getting new Weather Data (possible timeout)");
				e.printStackTrace();
				return null;
			}
			Log.v(LOGTAG, "Done getting new Weather Data");
			return lines;
		}

		/**
		 * Runs on the UI thread, so it may touch views. The file must be written before
		 * drawWeather, which reads the file and not lines; if writeFile failed it has already
		 * deleted the file, so drawWeather throws and the catch shows the unavailable message.
		 */
		@Override
		protected void onPostExecute(Vector<String> lines) {
			if (lines == null) {
				weatherNotAvailable();
				Log.v(LOGTAG, "Error happened while attemping to get the Weather from the internet. Are you sure you are connected to the internet?");
			} else {
				writeFile(lines);
				try {
					drawWeather();
				} catch (Exception e) {
					WeatherActivity.this.deleteFile(fileName);
					weatherNotAvailable();
					e.printStackTrace();
				}
			}
		}
	}

	// INTERNAL exception objects
	class FileOutOfDateException extends Exception {

		/**
		 * The exception carries no data; checkFileTimestamp throws it only to signal a stale
		 * cache.
		 */
		private static final long serialVersionUID = -6782654039042584965L;
	}
	
	
	// for Settings and doing things
	// Creates menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.weather_menu, menu);
		return true;
	}

	// Handles item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so an unmatched id is also reported as handled.
		switch (item.getItemId()) {
		case R.id.change_provider:
			SolmeLorMainMenu.weatherProviderChooser(this);
			break;
		}
		return true;
	}
}
