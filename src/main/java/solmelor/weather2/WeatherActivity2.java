/*
 * Shows weather read from an XML feed, keeping the download in a private app file as a cache. On
 * creation the activity first tries that cache: parseFile fills the shared weather field,
 * checkFileTimestamp rejects a stale copy, and drawWeather renders it. Any failure deletes the
 * file and starts FetchWeather. FetchWeather downloads the feed's lines off the UI thread, then
 * writeFile stores them and drawWeather parses and draws them. A path that yields no usable data
 * ends in weatherNotAvailable, which swaps the status text for a notice.
 */
package solmelor.weather2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import solmelor.main.R;
import solmelor.main.SolmeLorMainMenu;
import solmelor.tools.FontHolder;
import solmelor.tools.SettingsServicesNMore;
import solmelor.tools.UWaterlooAPI;

public class WeatherActivity2 extends Activity
	{
	public static final String LOGTAG = "Weather2";
	public static final int DEFAULT_WEATHER_PROVIDER_CODE = 0;

	/**
	 * Name of the cache file in the app's private files directory; openFileInput, openFileOutput,
	 * deleteFile and checkFileTimestamp all address the file by this name.
	 */
	private final String fileName = "apiXMLWeather.xml";

	/**
	 * Replaced by every successful parseFile call and null until the first one; drawWeather and
	 * checkWeatherData read it.
	 */
	WeatherModel weather;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		//Layout
		this.setContentView(R.layout.weather2);

		SettingsServicesNMore.scaleHeader(this);

		weather = null;

		((TextView) this.findViewById(R.id.status)).setText(R.string.weather_loading);
		((TextView) this.findViewById(R.id.app_name)).setText(R.string.weather_app_name);

		try
			{

			// Opening and closing the stream only tests whether the cache exists; a missing file
			// throws FileNotFoundException and goes straight to a download, with nothing to
			// delete.
			FileInputStream fis = this.openFileInput(fileName);
			fis.close();
			this.parseFile();
			// The age check runs after parsing but before drawing, so a stale file is never shown,
			// even when it parses cleanly.
			this.checkFileTimestamp();
			this.drawWeather();
			}
		catch (FileOutOfDateException e)
			{
			this.deleteFile(fileName);
			new FetchWeather().execute(UWaterlooAPI.WEATHER_XML_URI);
			}
		catch (FileNotFoundException e)
			{
			new FetchWeather().execute(UWaterlooAPI.WEATHER_XML_URI);
			}
		catch (SAXException e)
			{
			// A file that fails to parse is removed so the next start does not fail on it again.
			this.deleteFile(fileName);
			new FetchWeather().execute(UWaterlooAPI.WEATHER_XML_URI);
			}
		catch (Exception e)
			{
			// Other failures are handled the same way, for example a file with no data element,
			// where item(0) is null and parseFile throws a NullPointerException.
			this.deleteFile(fileName);
			new FetchWeather().execute(UWaterlooAPI.WEATHER_XML_URI);
			e.printStackTrace();
			}
		}

	/**
	 * Thrown only by checkFileTimestamp, to send onCreate into its delete-and-refetch branch.
	 */
	class FileOutOfDateException extends Exception
		{
		private static final long serialVersionUID = -6782654039042584965L;
		}

	// // //
	// // // Data
	// // //

	// Cached file is considered stale after 20 minutes
	private void checkFileTimestamp() throws FileOutOfDateException
		{
		Time currentTime = new Time();
		currentTime.setToNow();
		File f = new File(this.getFilesDir() + "/" + fileName);
		// File.lastModified returns 0 when the file is absent, so a missing file would count as
		// stale here.
		long lastModTime = f.lastModified();

		// 20 * 60 * 1000 = 1,200,000 ms; a file written 19 minutes ago passes, and one written 21
		// minutes ago throws.
		if (lastModTime + 20 * 60 * 1000 < currentTime.toMillis(false))
			{
			throw (new FileOutOfDateException());
			}
		}

	void drawWeather() throws FileNotFoundException, ParserConfigurationException, SAXException, IOException
		{
		// Parses the cache file again, so the view reflects whatever writeFile last stored; parse
		// errors propagate to the caller, which handles them.
		this.parseFile();
		if (weather == null)
			{
			weatherNotAvailable();
			}
		else
			{
			WeatherDay current = weather.getCurrent();
			((TextView) this.findViewById(R.id.status)).setText("As of: " + current.asOf);
			((TextView) this.findViewById(R.id.current_status)).setText("Currently " + current.temp + " " + this.getString(R.string.weather_dc_symbol) + "\n" + current.condition);

			// Determine screen size
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			// For example, a 720 px wide screen gives a 240 px square for the current-conditions
			// image.
			int neededCurrentWeatherImageSize = screenWidth / 3;
			// 3 should yield square image the size of one third of the screen width
			// An icon that cannot be fetched is left out, and the rest of the weather is still shown.
			Bitmap icon = getIcon(weather.getCurrent());
			// createScaledBitmap is given equal width and height, so a non-square icon is
			// stretched to a square.
			Bitmap currentConditionImg = icon == null ? null : Bitmap.createScaledBitmap(icon, neededCurrentWeatherImageSize, neededCurrentWeatherImageSize, true);
			((ImageView) this.findViewById(R.id.current_image)).setImageBitmap(currentConditionImg);
			((TextView) this.findViewById(R.id.high_low)).setText("Range (Windchill): " + current.high + " " + this.getString(R.string.weather_dc_symbol) + " to " + current.low + " " + this.getString(R.string.weather_dc_symbol) + " (" + current.windchill + ")");
			((TextView) this.findViewById(R.id.wind)).setText("Wind: " + current.wind + " km/h " + current.windDir);
			((TextView) this.findViewById(R.id.precip)).setText("Precipitation: " + current.precipitation + " mm with " + current.humidity + "% Humidity");
			((TextView) this.findViewById(R.id.radiation)).setText("Radiation: " + current.radiation + " " + this.getString(R.string.weather_w_per_m_2));

			// Rows are appended to this layout without clearing it first, so rows added by an
			// earlier call stay.
			LinearLayout forecast_scrollView = (LinearLayout) this.findViewById(R.id.listlayout);

			LayoutInflater li = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View detailView;

			for (WeatherDay day : weather.getDays())
				{
				detailView = li.inflate(R.layout.listitem_with_icon, forecast_scrollView, false);
				((ImageView) detailView.findViewById(R.id.listitem_icon)).setImageBitmap(WeatherActivity2.getIcon(day));
				TextView text = (TextView) detailView.findViewById(R.id.listitem_text);
				text.setText(day.day + " - " + day.condition + "\n" + day.high + " " + this.getString(R.string.weather_dc_symbol) + " to " + day.low + " " + this.getString(R.string.weather_dc_symbol));
				text.setTypeface(FontHolder.getInstance().getFontBasic());
				text.setTextColor(Color.BLACK);
				forecast_scrollView.addView(detailView);
				}
			}

		}

	///////////////////////////////////////
	/// Data sanity check for Weather URI
	///////////////////////////////////////

	public boolean checkWeatherData(WeatherDay current)
		{
		// Returns true when the current condition, or any forecast day, holds the placeholder "Not
		// Available" or a day named "None". It reads the weather field, so a model must already be
		// parsed.
		if (current.condition.equals("Not Available"))
			{
			return true;
			}
		else
			for (WeatherDay day : weather.getDays())
				if (day.day.equals("None") || day.condition.equals("Not Available"))
					return true;
		return false;
		}

	/////////////////////////
	/// Image Get From URL
	/////////////////////////

	public static Bitmap getIcon(WeatherDay day)
		{
		Bitmap bitmap;
		// An empty or malformed iconURL makes the URL constructor throw; the catch below turns
		// that, and any other failure, into a null result.
		String src = day.iconURL;

		try
			{
			// URL.getContent yields an InputStream for image content; any other content type fails
			// the cast, which is caught below.
			InputStream is = (InputStream) new URL(src).getContent();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			bitmap = null;
			}

		return bitmap;
		}

	/////////////////////
	/// FILE PARSING
	/////////////////////

	void parseFile() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException
		{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so the downloaded file cannot pull in external entities
		try
			{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
		catch (ParserConfigurationException e)
			{
			// Feature not supported by this parser
			}
		DocumentBuilder db = dbf.newDocumentBuilder();
		FileInputStream in = this.openFileInput(fileName);
		Document doc;
		try
			{
			// The finally block closes the file even when parsing throws.
			doc = db.parse(in);
			}
		finally
			{
			in.close();
			}

		// normalize merges adjacent text nodes. Only the first "data" element's children are read.
		doc.getDocumentElement().normalize();
		// Normalizing the XML Structure

		NodeList observation = doc.getElementsByTagName("data") // The "data" tag
		.item(0).getChildNodes();

		// A new model is built on every parse, so forecast days from an earlier parse never carry
		// over.
		weather = new WeatherModel();

		for (int i = 0; i < observation.getLength(); i++)
			{
			// Whitespace between elements appears as "#text" nodes, which match none of the names
			// checked here and are skipped.
			if (observation.item(i).getNodeName().trim().equals("Date"))
				{
				weather.setDate(observation.item(i).getTextContent().trim());
				}
			int g;

			if (observation.item(i).getNodeName().trim().equals("Current"))
				{
				NodeList current = observation.item(i).getChildNodes();
				for (g = 0; g < current.getLength(); g++)
					{
					// instructs the program to process each information item			   
					String nodeName = current.item(g).getNodeName().trim();
					// Each recognised tag overwrites one field of the current day. Unknown tags
					// are ignored, and absent tags leave the field as "".
					if (nodeName.equals("Day"))
						{
						weather.getCurrent().day = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("AsOf"))
						{
						weather.getCurrent().asOf = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Condition"))
						{
						weather.getCurrent().condition = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Icon"))
						{
						weather.getCurrent().iconURL = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Temp"))
						{
						weather.getCurrent().temp = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Humidity"))
						{
						weather.getCurrent().humidity = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Windchill"))
						{
						weather.getCurrent().windchill = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Max"))
						{
						weather.getCurrent().high = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Min"))
						{
						weather.getCurrent().low = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Wind"))
						{
						weather.getCurrent().wind = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("WindDir"))
						{
						weather.getCurrent().windDir = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Precipitation"))
						{
						weather.getCurrent().precipitation = current.item(g).getTextContent().trim();
						}
					else if (nodeName.equals("Radiation"))
						{
						weather.getCurrent().radiation = current.item(g).getTextContent().trim();
						}
					}
				}

			// Each "result" child of Week becomes one forecast day, added in document order; other
			// children are skipped.
			if (observation.item(i).getNodeName().trim().equals("Week"))
				{
				NodeList week = observation.item(i).getChildNodes();
				for (g = 0; g < week.getLength(); g++)
					{
					// instructs the program to process each information item
					if (week.item(g).getNodeName().trim().equals("result"))
						{
						WeatherDay newDay = new WeatherDay();
						NodeList day = week.item(g).getChildNodes();
						for (int h = 0; h < day.getLength(); h++)
							{
							String nodeName = day.item(h).getNodeName().trim();
							if (nodeName.equals("Day"))
								{
								newDay.day = day.item(h).getTextContent().trim();
								}
							else if (nodeName.equals("Condition"))
								{
								newDay.condition = day.item(h).getTextContent().trim();
								}
							else if (nodeName.equals("Image"))
								{
								// Forecast days take their icon from "Image", while the current
								// block uses "Icon".
								newDay.iconURL = day.item(h).getTextContent().trim();
								}
							else if (nodeName.equals("High"))
								{
								newDay.high = day.item(h).getTextContent().trim();
								}
							else if (nodeName.equals("Low"))
								{
								newDay.low = day.item(h).getTextContent().trim();
								}
							}
						weather.addDay(newDay);
						}
					}
				}
			}
		}

	/////////////////////
	/// WEATHER FETCH
	/////////////////////

	private class FetchWeather extends AsyncTask<String, Void, Vector<String>>
		{

		/**
		 * Downloads the feed on a background thread and returns it line by line, or null on any
		 * error. onPostExecute then runs on the UI thread, where it may touch views.
		 */
		@Override
		protected Vector<String> doInBackground(final String... xmlURI)
			{
			// Only the first URI passed to execute is used.
			return getXMLFile(xmlURI[0]);
			}

		Vector<String> getXMLFile(final String xmlURI)
			{
			Vector<String> lines = new Vector<String>(30);
			try
				{
				Log.v(WeatherActivity2.LOGTAG, "Getting new Weather Data");
				URLConnection con = new URL(xmlURI).openConnection();
				// Connecting and reading may each wait up to 20,000 ms, that is 20 s, before
				// failing.
				con.setConnectTimeout(20000);
				con.setReadTimeout(20000);
				con.connect();
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String s = br.readLine();
				while (s != null)
					{
					lines.add(s);
					s = br.readLine();
					}
				br.close();
				}
			catch (Exception e)
				{
				Log.v(WeatherActivity2.LOGTAG, "Error getting new Weather Data (possible timeout)");
				e.printStackTrace();
				// Null tells onPostExecute the download failed; any lines already read are
				// discarded.
				return null;
				}

			Log.v(WeatherActivity2.LOGTAG, "Done getting new Weather Data");
			return lines;
			}

		@Override
		protected void onPostExecute(Vector<String> v)
			{
			if (v == null)
				{
				WeatherActivity2.this.weatherNotAvailable();
				Log.v(WeatherActivity2.LOGTAG, "Error happened while attemping to get the Weather from the internet. Are you sure you are connected to the internet?");
				}
			else
				{
				// The file must be written first, because drawWeather reads the data back from it.
				// Lines are rejoined with "\n".
				WeatherActivity2.this.writeFile(v);
				try
					{
					WeatherActivity2.this.drawWeather();
					}
				catch (Exception e)
					{
					// A download that cannot be drawn is deleted so the next start fetches again
					// instead of reusing it.
					WeatherActivity2.this.deleteFile(fileName);
					WeatherActivity2.this.weatherNotAvailable();
					e.printStackTrace();
					}
				}
			}

		}

	void writeFile(Vector<String> lines)
		{
		try
			{
			// MODE_PRIVATE replaces any existing file of this name.
			OutputStreamWriter out = new OutputStreamWriter(this.openFileOutput(fileName, MODE_PRIVATE));
			for (String l : lines)
				{
				out.write(l + "\n");
				}
			out.flush();
			out.close();
			}
		catch (Exception e)
			{
			// A partly written file is removed so it is not parsed later.
			this.deleteFile(fileName);
			this.weatherNotAvailable();
			e.printStackTrace();
			}

		}

	/**
	 * Only sets text and visibility, so calling it more than once, as when both writeFile and
	 * drawWeather fail, shows the same notice.
	 */
	void weatherNotAvailable()
		{
		((TextView) this.findViewById(R.id.status)).setText(R.string.weather_not_available);
		((TextView) this.findViewById(R.id.notification)).setText(R.string.weather_not_available_verbose);
		((TextView) this.findViewById(R.id.notification)).setVisibility(View.VISIBLE);
		}

	/////////////////////
	//////MENU CODE//////
	/////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.weather_menu, menu);
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Handle presses on the action bar items
		switch (item.getItemId())
			{
			// Opens the weather provider chooser, passing this activity.
			case R.id.change_provider:
				SolmeLorMainMenu.weatherProviderChooser(this);
				return true;
			default:
				return true;
			}
		}
	}
