package solmelor.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import solmelor.main.R;

/**
 * Holds one event and hands it to the calendar app through an ACTION_EDIT intent. Unset fields
 * stay "" or 0.
 */
public class CalendarEvent {
    private String _title = "";
    private String _description = "";
    private String _link = "";
    private String _eventLocation = "";
    private String _recurrence = "";
    private boolean _allDay = false;

    private long _beginTime = 0;
    private long _endTime = 0;
    
    private static final int DEFAULT_HOUR = 17;
    private static final int DEFAULT_MINUTE = 0;
    private static final String DEFAULT_SCHEDULE_DAY = "MO";
    
    /**
     * Compared against term.charAt(3), the character that marks the first month of the term.
     */
    private static final char WINTER_TERM_START_MONTH	= '1';
    private static final char SPRING_TERM_START_MONTH 	= '5';
    private static final char FALL_TERM_START_MONTH 	= '9';
    
    private static final char SCHEDULE_MONDAY 		= 'M';
    private static final char SCHEDULE_TUESDAY 		= 'T';
    /**
     * Thursday is written "Th". 'h' is only recognised directly after 'T'.
     */
    private static final char SCHEDULE_THURSDAY 	= 'h';
    private static final char SCHEDULE_WEDNESDAY 	= 'W';
    private static final char SCHEDULE_FRIDAY 		= 'F';
    private static final char SCHEDULE_SATURDAY 	= 'S';
    private static final char SCHEDULE_SUNDAY 		= 'U';
    
    private static final String RRULE_SUNDAY	= "SU";
    private static final String RRULE_MONDAY	= "MO";
    private static final String RRULE_TUESDAY	= "TU";
    private static final String RRULE_WEDNESDAY	= "WE";
    private static final String RRULE_THURSDAY	= "TH";
    private static final String RRULE_FRIDAY	= "FR";
    private static final String RRULE_SATURDAY	= "SA";

    /**
     * Occurrences start on day 2 of the term's first month, and the recurrence runs until day 6 of
     * its last month.
     */
    private static final int TERM_START_DAY_OF_MONTH 	= 2;
    private static final int TERM_END_DAY_OF_MONTH 		= 6;
    
    private static final int SCHEDULE_TERM_START_MONTH_INDEX = 3;
    
    private static final String SCHEDULE_TIME_FORMAT = "H:m";
    private static final String RECURRENCE_END_DATE_FORMAT = "yyyyMMdd'T000000Z'";
    
    private static final String RECURRENCE_RULE_WEEKLY = "FREQ=WEEKLY;UNTIL=@END_DATE;WKST=SU;BYDAY=@DAYS";
    private static final String END_DATE_PATTERN = "@END_DATE";
    private static final String DAYS_PATTERN = "@DAYS";
    
    public void add(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", _title);
		intent.putExtra("description", _description + "\n\nMore Information: " + _link);
		intent.putExtra("eventLocation", _eventLocation);
		intent.putExtra("allDay", _allDay);
		intent.putExtra("beginTime", _beginTime);
		intent.putExtra("endTime", _endTime);
		
		// An empty _recurrence means a single event, and no rrule is sent.
		if (!_recurrence.equals(""))
			intent.putExtra("rrule", _recurrence);
		
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity.getApplicationContext(), R.string.cal_not_found, Toast.LENGTH_SHORT).show();
		}
    }

	public void setAllDay(boolean _allDay) {
		this._allDay = _allDay;
	}

	public void setBeginTime(long _beginTime) {
		this._beginTime = _beginTime;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}

	public void setEndTime(long _endTime) {
		this._endTime = _endTime;
	}

	public void setEventLocation(String _eventLocation) {
		this._eventLocation = _eventLocation;
	}

	public void setLink(String _link) {
		this._link = _link;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}
	
	/**
	 * Sets recurrence, beginTime, and endTime based on raw
	 * data.
	 * @param startDate Event start time from data feed.
	 * @param endDate Event end time from data feed.
	 * @param term Event term from data feed.
	 * @param scheduleDays Event schedule days from data feed.
	 */
    public void setRecurrence(String startDate, String endDate, String term, String scheduleDays) {
    	// Get start and end times as Calendar objects
    	Calendar scheduleStart = calendarFromTimeString(startDate);
    	// Only the hour and minute matter here. Month, day and year are overwritten below, and
    	// timeSpan is the clock difference, e.g. "10:30" to "11:20" gives 3,000,000 ms.
    	Calendar scheduleEnd = calendarFromTimeString(endDate);
    	
    	// Duration of each occurrence
    	long timeSpan = scheduleEnd.getTimeInMillis() - scheduleStart.getTimeInMillis();
    	
    	// Parse the term string
    	int century = Integer.parseInt(term.substring(0, 1));
    	// The first digit is added to 19 to give the century. For term "1125": (1 + 19) * 100 + 12
    	// = 2012, and the character '5' selects May to August.
    	int year = Integer.parseInt(term.substring(1, 3)) + ((century + 19) * 100);
    	
    	// Any other month character leaves both months unchanged.
    	switch (term.charAt(SCHEDULE_TERM_START_MONTH_INDEX)) {
			case WINTER_TERM_START_MONTH:
				scheduleStart.set(Calendar.MONTH, Calendar.JANUARY);
				scheduleEnd.set(Calendar.MONTH, Calendar.APRIL);
				break;
			case SPRING_TERM_START_MONTH:
				scheduleStart.set(Calendar.MONTH, Calendar.MAY);
				scheduleEnd.set(Calendar.MONTH, Calendar.AUGUST);
				break;
			case FALL_TERM_START_MONTH:
				scheduleStart.set(Calendar.MONTH, Calendar.SEPTEMBER);
				scheduleEnd.set(Calendar.MONTH, Calendar.DECEMBER);
				break;
    	}
    	
    	// Set term dates
    	scheduleStart.set(Calendar.DAY_OF_MONTH, TERM_START_DAY_OF_MONTH);
    	scheduleStart.set(Calendar.YEAR, year);
    	scheduleEnd.set(Calendar.DAY_OF_MONTH, TERM_END_DAY_OF_MONTH);
    	scheduleEnd.set(Calendar.YEAR, year);
    	
    	// Set begin and end times
		setBeginTime(scheduleStart.getTimeInMillis());
		// The end is start plus timeSpan, so the first occurrence keeps its original length after
		// both calendars are moved.
		setEndTime(scheduleStart.getTimeInMillis() + timeSpan);
    	
		// Generate recurrence rule
    	DateFormat formatter = new SimpleDateFormat(RECURRENCE_END_DATE_FORMAT);
    	String formattedEndDate = formatter.format(scheduleEnd.getTime());
    	
    	// Get days
    	String days = parseScheduleFormatDays(scheduleDays);
    	
    	// If the day string is blank or null, give it a default value
    	if (days == null || days.equals(""))
    		days = DEFAULT_SCHEDULE_DAY;
		
		// replaceFirst takes a regex. The placeholders and replacements hold only letters and
		// digits, so no escaping is needed.
		_recurrence = RECURRENCE_RULE_WEEKLY
			.replaceFirst(END_DATE_PATTERN, formattedEndDate)
			.replaceFirst(DAYS_PATTERN, days);
    }
    
    /**
     * Parses the schedule day letters into a BYDAY= compatible form.
     * 
     * @param scheduleFormatDays Schedule days as letters (U=Sunday, M=Monday, T=Tuesday, W=Wednesday, Th=Thursday, F=Friday, S=Saturday)
     * @return BYDAY= compatible days: SU,MO,TU,WE,TH,FR,SA with no spaces, or null on an unknown letter
     */
    private String parseScheduleFormatDays(String scheduleFormatDays) {
    	// For example, "MWF" gives "MO,WE,FR" and "TTh" gives "TU,TH". A comma goes before every
    	// day after the first.
    	String result = "";
    	
    	// Go through string and parse the schedule characters
    	for (int i = 0; i < scheduleFormatDays.length(); i++) {
    		if (i > 0)
    			result += ",";
    		
    		switch (scheduleFormatDays.charAt(i)) {
    		case SCHEDULE_SUNDAY:
    			result += RRULE_SUNDAY;
    			break;
    		case SCHEDULE_MONDAY:
    			result += RRULE_MONDAY;
    			break;
    		case SCHEDULE_TUESDAY:
    			if ((i + 1 < scheduleFormatDays.length()) && scheduleFormatDays.charAt(i + 1) == SCHEDULE_THURSDAY) {
    				result += RRULE_THURSDAY;
    				i++;
    			}
    			else {
    				result += RRULE_TUESDAY;
    			}
    			break;
    		case SCHEDULE_WEDNESDAY:
    			result += RRULE_WEDNESDAY;
    			break;
    		case SCHEDULE_FRIDAY:
    			result += RRULE_FRIDAY;
    			break;
    		case SCHEDULE_SATURDAY:
    			result += RRULE_SATURDAY;
    			break;
    		default:
    			// Any other character, including a lowercase letter or a space, makes the whole
    			// result null.
    			return null;
    		}
    	}
    	
    	return result;
    }
	
    /**
     * Generates a time Calendar object based on a time string from the data feed.
     * 
     * @param scheduleTime The time string (format=H:m).
     * @return The Calendar object for the time string, or the default value for that time string
     * if it cannot be parsed, in this case: 5:00pm.
     */
	@SuppressLint("SimpleDateFormat")
	private Calendar calendarFromTimeString(String scheduleTime) {
		DateFormat formatter = new SimpleDateFormat(SCHEDULE_TIME_FORMAT);
		Calendar c = Calendar.getInstance();
		
		try {
			c.setTime(formatter.parse(scheduleTime));
		} catch (ParseException e) {
			// On a parse failure the time is 17:00 on the date a parsed time takes (1 January
			// 1970), so the span to the other time stays within the day.
			c.clear();
			c.set(Calendar.HOUR_OF_DAY, DEFAULT_HOUR);
			c.set(Calendar.MINUTE, DEFAULT_MINUTE);
			e.printStackTrace();
		}
		
    	return c;
	}
}
