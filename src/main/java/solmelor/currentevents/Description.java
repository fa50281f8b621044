/*
 * Shows one current event handed over by the list screen and can add it to the device calendar.
 * onCreate reads a Bundle stored under the launching Intent's EXTRA_INTENT key, with "title",
 * "description" and "link" entries, turns the description's headings into inline labels and
 * appends the link. addEvent reads the same Bundle later to build a CalendarEvent, taking the
 * location from the Location heading and the times from the description's first line. The options
 * menu is the only path into addEvent.
 */
package solmelor.currentevents;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import solmelor.main.R;
import solmelor.tools.CalendarEvent;
import solmelor.tools.SettingsServicesNMore;

/**
 * A class to handle viewing descriptions of current events also from the 
 * University of Waterloo front menu.
 *
 */
public class Description extends Activity 
{
	/**
	 * Set in onCreate from the launching Intent and read again by addEvent, so it carries the
	 * event between the two.
	 */
	private Bundle bundle;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// set the layout view and scale the header
		setContentView(R.layout.ce_description);

		SettingsServicesNMore.scaleHeader(this);
		
		// set the header title
		((TextView)findViewById(R.id.app_name)).setText(R.string.ce_event_details);

		Intent startingIntent = getIntent();
		if(startingIntent != null)
		{
			bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if(bundle == null)
				((TextView)findViewById(R.id.title)).setText(R.string.ce_no_extra_info);
			else
			{
				((TextView)findViewById(R.id.status)).setText(DateFormat.getDateInstance().format(new Date()));
				((TextView)findViewById(R.id.title)).setText(bundle.getString("title"));
				
				String descriptionString = bundle.getString("description");
				
				if (descriptionString.contains("\n\nHost\ufffd\n\n"))
				{
					descriptionString = descriptionString.replace("Host\ufffd\n\n", "Host: ");
				}
				if (descriptionString.contains("\n\nEvent website\ufffd\n\n"))
				{
					descriptionString = descriptionString.replace("Event website\ufffd\n\n", "Event Website: ");
				}
				if (descriptionString.contains("\n\nLocation\ufffd\n\n"))
				{
					descriptionString = descriptionString.replace("Location\ufffd\n\n", "Location: ");
					// Text before the Location label is kept; after it, blank lines shrink to
					// single newlines so the address lines stay together, e.g. "Location:
					// Hall\n\nRoom 1" becomes "Location: Hall\nRoom 1".
					descriptionString = 
						descriptionString.substring(0, descriptionString.indexOf("Location: "))+
						descriptionString.substring(descriptionString.indexOf("Location: ")).replace("\n\n", "\n");
				}
				// strip a trailing newline
				if (descriptionString.length() > 0 && descriptionString.substring(descriptionString.length()-1).contains("\n"))
				{
					// Only one trailing character is removed, so a description ending in two
					// newlines keeps one.
					descriptionString = descriptionString.substring(0, descriptionString.length()-1);
				}
				
				
				((TextView)findViewById(R.id.description)).setText(descriptionString+"\n\nMore Information: "+bundle.getString("link"));
			}
		}
		else
			((TextView)findViewById(R.id.title)).setText(R.string.ce_no_extra_info);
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
	 * A function to add an event to the calendar
	 */
	private void addEvent()
	{
		CalendarEvent calendarEvent = new CalendarEvent();
		calendarEvent.setTitle(bundle.getString("title"));
		String locationString = "University of Waterloo";
		String descriptionString = bundle.getString("description");
		
		// Everything up to the first blank line is dropped, removing the opening paragraph whose
		// first line is parsed for the times below.
		descriptionString = 
			descriptionString.substring(descriptionString.indexOf("\n\n")+2);
		
		// Single newlines match the heading whether or not blank lines surround it; ix+1 starts
		// the substring at the heading itself.
		int ix = bundle.getString("description").indexOf("\nLocation\ufffd\n");
		if (ix != -1)
		{
			locationString = bundle.getString("description").
			substring(ix+1).replaceFirst("Location\ufffd\n\n?", "");
			
			locationString = locationString.replaceAll(" \n\n", "\n");
			locationString = locationString.replaceAll("\n\n", "\n");
			// The last character is dropped on the expectation that the address ends with a
			// newline.
			locationString = locationString.substring(0, locationString.length()-1);
			
			// From the newlines before the heading to the end; a heading in the dropped first
			// paragraph leaves the text as it is.
			descriptionString = descriptionString.replaceFirst("\n*\nLocation\ufffd\n[\\s\\S]*$", "");
		}
		
		calendarEvent.setEventLocation(
			locationString
			);

		if (descriptionString.contains("\n\nHost\ufffd\n\n"))
		{
			descriptionString = descriptionString.replace("Host\ufffd\n\n", "Host: ");
		}
		if (descriptionString.contains("\n\nEvent website\ufffd\n\n"))
		{
			descriptionString = descriptionString.replace("Event website\ufffd\n\n", "Event Website: ");
		}
		calendarEvent.setDescription(descriptionString);
		calendarEvent.setLink(bundle.getString("link"));
		calendarEvent.setAllDay(false);

		DateFormat formatter;

		// Matches a first line such as "Mon, Mar 05, 2012 - 07:00 PM".
		formatter = new SimpleDateFormat("E, MMM dd, yyyy - hh:mm aa");

		// The current time stays the start if parsing fails, and the catch block reuses it.
		long beginTime = Calendar.getInstance().getTimeInMillis();
		
		// Without a newline the whole description is its first line.
		int firstLineEnd = bundle.getString("description").indexOf("\n");
		if (firstLineEnd == -1)
			firstLineEnd = bundle.getString("description").length();
		
		try
		{
			String startTimeString;
			if (bundle.
				getString("description").
				substring(0, firstLineEnd).
				contains(" to "))
			{
				startTimeString = bundle.
				getString("description").
				substring(0, bundle.
					getString("description").indexOf(" to "));
			}
			else
			{
				startTimeString = bundle.
				getString("description");
			}
	
			// DateFormat.parse reads from the start and ignores trailing text, so the whole
			// description works when there is no " to ".
			beginTime = formatter.parse(startTimeString).getTime();
			
			calendarEvent.setBeginTime(beginTime);

			// without an end time, the event lasts one hour
			if (!bundle.
				getString("description").
				substring(0, firstLineEnd).
				contains(" to "))
			{
				// 3600000 ms is one hour.
				calendarEvent.setEndTime(beginTime+3600000L);
			}
			else if (
				bundle.getString("description").
				substring(bundle.getString("description").indexOf(" to ")+3, 
				firstLineEnd).length() < 10)
			{
				// the end is only a time, so take the date from the start
				String endTimeString =
					startTimeString.substring(0, startTimeString.indexOf("-") + 1) +
					bundle.getString("description").
					substring(bundle.getString("description").indexOf(" to ")+3, 
						firstLineEnd);

				// End text shorter than 10 characters is only a time: for "Mon, Mar 05, 2012 -
				// 7:00 PM to 9:00 PM" the end text is " 9:00 PM", joined to "Mon, Mar 05, 2012 -"
				// to give a parsable "Mon, Mar 05, 2012 - 9:00 PM".
				long endTime = formatter.parse(endTimeString).getTime();
				calendarEvent.setEndTime(endTime);
			}
			else
			{
				// An end of 10 or more characters is a full date; the offset of 4 skips all of "
				// to ".
				String endTimeString = bundle.
				getString("description").
				substring(bundle.getString("description").indexOf(" to ")+4, 
					firstLineEnd);

				long endTime = formatter.parse(endTimeString).getTime();
				calendarEvent.setEndTime(endTime);
			}
		}
		catch(ParseException e)
		{
			// Any unparsable start or end turns the event into an all-day event at the current
			// time, replacing a start set before the failure.
			calendarEvent.setAllDay(true);
			calendarEvent.setBeginTime(beginTime);
			calendarEvent.setEndTime(beginTime);
		}
		
		calendarEvent.add(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.ce_description_menu, menu);

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			// the menu button for adding an event to the calendar
			case R.id.add_to_calendar_icontext:
				addEvent();
				break;
			default:
				break;
		}

		// True is returned for every item, handled or not.
		return true;
	}
}
