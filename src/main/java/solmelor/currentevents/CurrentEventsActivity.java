package solmelor.currentevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tinymission.rss.Feed;
import com.tinymission.rss.Item;
import com.tinymission.rss.Reader;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import solmelor.main.R;
import solmelor.tools.FontArrayAdapter;
import solmelor.tools.FontHolder;
import solmelor.tools.SettingsServicesNMore;

/**
 * A class to handle fetching and displaying current events from the 
 * University of Waterloo front menu.
 *
 */
public class CurrentEventsActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * An exception for an RSS item that is out of date.
	 *
	 */
	class EntryOutOfDateException extends Exception
	{

		private static final long serialVersionUID = -6782654039042584965L;
		
	}

	/**
	 * A class to get data from the University of Waterloo RSS Feed
	 *
	 */
	class FeedFetcher extends AsyncTask<Void, RSSItem, Void> 
	{
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... v) 
		{
			Reader r;
			try 
			{
				r = new Reader(new URL(UW_CE_FEED_URL));

				Feed f = r.fetchFeed();
				
				// Each item is sent to the UI thread on its own; if the fetch fails partway, the
				// items already published stay in the list.
				for(Item i : f.getItems())
					publishProgress(new RSSItem(i.getTitle(),
							i.getDescription(),
							i.getLink(),
							i.getCategory(),
							i.getPubDate()));
			} catch (Exception e) {
				// Silently ignore exceptions fetching the RSS feed
				
				// log message
				Log.w(LOGTAG, "Silently suppressed exception at FeedFetcher.doInBackground: " + e.getMessage());
			}
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(RSSItem... item)
		{
			// publishProgress always passes exactly one item, so only the first element is read.
			addFeedItem(item[0]);
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void v)
		{
			// feedItems holds both stored and fetched items, so the error shows only when both are
			// empty; otherwise today's date is shown and the whole list is saved.
			TextView feedpubdate = (TextView) findViewById(R.id.status);
			
			// check if no feeds were found
			if (feedItems.size() == 0)
			{
				// set date text to an error message
				feedpubdate.setText(R.string.ce_unavailable);
				
				// set the notification to an error message and make it visible
				((TextView)findViewById(R.id.notification)).setText(R.string.ce_not_available);
				((TextView)findViewById(R.id.notification)).setVisibility(View.VISIBLE);
			}
			
			// if we update, set date to current date
			else
			{
				feedpubdate.setText(DateFormat.getDateInstance().format(new Date()));
				storeEvents();
			}
		}
	}
	
	// the url of the UW current events, XML formatted
	private final String UW_CE_FEED_URL = "https://uwaterloo.ca/events/events/events.xml"; 

	// an object to hold the rss item's feed
	private Vector<RSSItem> feedItems = null;

	// log tag
	public final String LOGTAG = "CurrentEvents";
	
	// name of our configuration file for storing events
	private final String fileName = "currentEvents.dat";
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The steps below run in order: stored items are loaded, those older than a day are
		// dropped, a background fetch starts, and the list is shown at once from storage while new
		// items are added as they arrive.
		super.onCreate(savedInstanceState);
		
		// set the layout view and scale the header
		setContentView(R.layout.ce);
		
		SettingsServicesNMore.scaleHeader(this);
		
		// set the header title
		((TextView)findViewById(R.id.app_name)).setText(R.string.ce_app_name);

		// set the status message to loading
		((TextView)findViewById(R.id.status)).setText(R.string.ce_loading);

		// create new feeds list
		feedItems = new Vector<RSSItem>(10);

		// fetch feeds from storage
		readStoredEvents();
		
		// make sure stored data is fresh
		checkStoredDates();

		// get the most recent RSS feeds
		(new FeedFetcher()).execute();
		
		// display the current rss feed
		displayFeed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gets data stored in events externally
	 */
	@SuppressWarnings("unchecked")
	private void readStoredEvents()
	{
		// Any failure, including a missing file on first run, leaves feedItems as it was.
		FileInputStream file = null;
		try
		{
			// open the file
			file = openFileInput(fileName);
			ObjectInputStream mapInFile =  new ObjectInputStream(file);
			
			// read in as a vector
			Vector<RSSItem> storedItems = (Vector<RSSItem>)mapInFile.readObject();

			// check that something was read from the file
			if (storedItems != null)
			{
				// overwrite feedItems
				feedItems = (Vector<RSSItem>)storedItems.clone();
			}

			// close the file
			mapInFile.close();
		}
		catch (Exception e)
		{
			// log and otherwise ignore this error; an empty file's exception has no message
			Log.d(LOGTAG, String.valueOf(e.getMessage()));
			try { if (file != null) file.close(); } catch (Exception ce) {}
		}
	}
	
	/**
	 * stores events externally 
	 */
	private void storeEvents()
	{
		// only if the events exist
		if (feedItems != null)
		{
			// A failed write deletes the file so a partial file is not read on the next start.
			try
			{
				// open the file
				ObjectOutputStream mapOutFile =  new ObjectOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));

				// write the vector to the file
				mapOutFile.writeObject(feedItems);

				// and close the file
				mapOutFile.close();
			}
			catch (Exception e)
			{
				// remove the file b/c it's messed up
				deleteFile(fileName);
				Log.v(LOGTAG, "Error writing to file "+fileName);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Check the stored rss dates are that they are not too old
	 */
	@SuppressWarnings("unchecked")
	private void checkStoredDates()
	{
		// Iterates over a copy because removing from the vector inside a for-each over it would
		// throw ConcurrentModificationException. 86400000 ms is 24 hours, counted from when each
		// item was first fetched.
		Vector<RSSItem> clone = (Vector<RSSItem>)feedItems.clone();
		
		// remove any item retrieved more than one day ago
		for(RSSItem i : clone)
			if (i.getRetrievedTime() + 86400000L < System.currentTimeMillis())
				feedItems.remove(i);
	}
	
	/**
	 * A function to add a new feed item
	 * 
	 * @param item
	 */
	private void addFeedItem(RSSItem item)
	{
		// log this new entry
		Log.d(LOGTAG, "New Feed Entry:\n"+item.toString());
		
		// if not in feed, add
		if(!feedItems.contains(item))
		{
			// add the new item
			feedItems.add(item);
			displayFeed();
		}
	}

	/**
	 * A method to display and format the current rss feed.
	 */
	private void displayFeed()
	{
		ListView itemlist = (ListView)findViewById(R.id.itemlist);

		
		// With no items, no adapter is set and the list is left as it was.
		if(feedItems.size() != 0)
		{
			// The adapter is backed by feedItems, so list positions are vector indices, which
			// onItemClick relies on.
			final ArrayAdapter<RSSItem> adapter = new FontArrayAdapter<RSSItem>().getFontArrayAdapter
							(
									this,						// context
									android.R.layout.simple_list_item_1,		// layout
									feedItems,							// items to show
									FontHolder.getInstance().getFontBasic(),	// basic font
									Color.BLACK									// text color
							);

			itemlist.setAdapter(adapter);
			itemlist.setOnItemClickListener(this);
			itemlist.setSelection(0);
			itemlist.setBackgroundColor(Color.WHITE);
		}
		
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		Intent description = new Intent(this, Description.class);
		
		Bundle bundle = new Bundle();
		
		// These keys and the EXTRA_INTENT bundle key must match what Description reads.
		bundle.putString("title", feedItems.elementAt(pos).getTitle());
		bundle.putString("description", feedItems.elementAt(pos).getDescription());
		bundle.putString("link", feedItems.elementAt(pos).getLink());
		bundle.putString("pubdate", feedItems.elementAt(pos).getPubDate());
		description.putExtra(Intent.EXTRA_INTENT, bundle);
		
		startActivity(description);
	}

}
