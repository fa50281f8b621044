/*
 * Holds one parsed feed: the current conditions, the forecast days in the order added, and the
 * feed's date text. The getters return the live objects, which callers fill in place.
 */
package solmelor.weather2;

import java.util.Vector;

// Model for Weather data based on XML returned fro Waterloo Open Data API 
public class WeatherModel
	{
	protected WeatherDay current;
	protected Vector<WeatherDay> days;
	protected String date;
	
	public WeatherModel(){
		current = new WeatherDay();
		days = new Vector<WeatherDay>(4);
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public WeatherDay getCurrent(){
		return current;
	}
	
	public Vector<WeatherDay> getDays(){
		return days;
	}
	
	public void addDay(WeatherDay newDay){
		days.add(newDay);
	}
	
	@Override
	public String toString(){
		// Each forecast day adds its own "Forcast" block after the current block.
		String ret = "Date: " + this.date + "\n\nCurrent:\n" + this.current.toString();
		for (WeatherDay d : this.days){
			ret += "\n\nForcast:\n"+ d.toString();
		}
		return ret;
		
	}
	}
