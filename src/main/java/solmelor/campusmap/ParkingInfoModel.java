/*
 * Polls a parking-lot feed every five minutes on a background task and turns each lot in the JSON
 * array into a LotInfo keyed by lot name. After each poll, doInBackground looks up every
 * registered OverlayItemObserver by its getID value in that map and hands it a text summary of
 * occupied and vacant spaces. The lot map is swapped in whole after a complete parse, so a parse
 * that fails partway never reaches observers.
 */
package solmelor.campusmap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;

public class ParkingInfoModel extends JSONDataFetcher<Void, String, List<JSONObject>>
{
	/**
	 * Receives the count text for one lot; getID must return the lot's name, because the map is
	 * keyed by name and not by the numeric id.
	 */
	public interface OverlayItemObserver
	{
		String getID();
		void updateInfo(String countInfo);
	}

	/**
	 * This is 86,400,000 ms; a poll younger than this shows only a clock time.
	 */
	private static final long DAY_IN_MILLIS = 60 * 60 * 24 * 1000;
	private static final long MINUTE_IN_MILLIS = 60 * 1000;
	private static final String PARKING_INFO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DISPLAY_TIME_FORMAT = "h:mm a";
	private static final String PARKING_INFO_REQUEST = "http://opendata.uwaterloo.ca/parking/api/lots";
	private static final String CAPACITY = "capacity";
	private static final String CAR_COUNT = "car_count";
	private static final String TIME_POLLED = "time_polled";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String LATEST_COUNT = "latest_count";
	
	@Override
	protected String requestURL()
	{
		return PARKING_INFO_REQUEST;
	}

	@Override
	protected void emptyModel()
	{
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException
	{
		JSONArray jsonData = new JSONArray(jsonString);
		// The map is built aside and assigned at the end, so a missing key that makes getString or
		// getInt throw leaves the previous map in place. A lot whose name repeats overwrites the
		// earlier entry.
		Map<String, LotInfo> updatedLotInfo = new HashMap<String, LotInfo>();
		for (int i = 0; i < jsonData.length(); i++)
		{
			JSONObject o = jsonData.getJSONObject(i);
			String name = o.getString(NAME);
			int id = o.getInt(ID);
			int capacity = o.getInt(CAPACITY);
			int latestCount = o.getJSONObject(LATEST_COUNT).getInt(CAR_COUNT);
			DateFormat formatter = new SimpleDateFormat(PARKING_INFO_DATE_FORMAT);
			Date pollTime;
			String dateString = o.getJSONObject(LATEST_COUNT).getString(TIME_POLLED);
			try
			{
				pollTime = formatter.parse(dateString);
			}
			catch (ParseException e)
			{
				// An unparseable timestamp falls back to the current time, so the display shows
				// the fetch time instead.
				pollTime = new Date();
				e.printStackTrace();
			}
			LotInfo info = new LotInfo(name, id, capacity, latestCount, pollTime);
			updatedLotInfo.put(name, info);
		}
		lotInfo_ = updatedLotInfo;
		return true;
	}

	@Override
	protected List<JSONObject> doInBackground(Void... params)
	{
		// This loop runs until the task is cancelled; cancel(true) also cuts the current sleep short.
		while (!isCancelled())
		{
			try
			{
				fireRequestForData();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// An observer with no matching lot name is skipped and keeps its old text.
			for (OverlayItemObserver o: observers_)
			{
				LotInfo info = lotInfo_.get(o.getID());
				if (info != null)
					o.updateInfo(info.displayInfo());
			}
			try
			{
				Thread.sleep(MINUTE_IN_MILLIS * 5);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	
	public void registerObserver(OverlayItemObserver observer)
	{
		observers_.add(observer);
	}
	
	private Set<OverlayItemObserver> observers_ = new HashSet<OverlayItemObserver>();
	
	private Map<String, LotInfo> lotInfo_ = new HashMap<String, LotInfo>();
	
	private class LotInfo
	{
		public LotInfo(String name, int id, int capacity, int latestCount,
				Date pollTime)
		{
			super();
			this.name_ = name;
			this.id_ = id;
			this.capacity_ = capacity;
			this.latestCount_ = latestCount;
			this.pollTime_ = pollTime;
		}

		public String name_;
		public int id_;
		public int capacity_;
		public int latestCount_;
		public Date pollTime_;
		
		public String displayInfo()
		{
			String date = pollTime_.toLocaleString();
			long timeMillis = (new Date()).getTime() - pollTime_.getTime();
			if (timeMillis < DAY_IN_MILLIS)
			{
				DateFormat formatter = new SimpleDateFormat(DISPLAY_TIME_FORMAT);
				date = formatter.format(pollTime_);
			}
			// Example: capacity 120, count 45 and a poll at 14:05 within the last day give Count
			// as of 2:05 PM, then 45 occupied, then 75 vacant, each on its own line.
			return "Count as of " + date + ":\n" + latestCount_ + " occupied\n" + (capacity_ - latestCount_) + " vacant";
		}
	}
}
