/*
 * Holds one day's weather as strings copied directly from the feed. Every field starts as "", so a
 * tag that is absent shows as empty text rather than null.
 */
package solmelor.weather2;

public class WeatherDay {
    public String day = "";
    public String asOf = "";
    public String condition = "";
    public String iconURL = "";
    public String temp = "";
    public String humidity = "";
    public String windchill = "";
    public String high = "";
    public String low = "";
    public String wind = "";
    public String windDir = "";
    public String precipitation = "";
    public String radiation = "";
    
    public WeatherDay(){
    	
    }
    
    @Override
    public String toString(){
    	// One "Label: value" line per field, with no newline after the final one.
    	String ret = 	"Day: "		 + this.day 			+ "\n" +
						"AsOf: "		 + this.asOf 			+ "\n" +
						"Condition: "	 + this.condition 		+ "\n" +
						"IconURL: "		 + this.iconURL 		+ "\n" +
						"Temp: "		 + this.temp 			+ "\n" +
						"Humidity: "	 + this.humidity 		+ "\n" +
						"Windchill: "	 + this.windchill 		+ "\n" +
						"High: "		 + this.high 			+ "\n" +
						"Low: "			 + this.low 			+ "\n" +
						"Wind: "		 + this.wind 			+ "\n" +
						"WindDIR: "		 + this.windDir 		+ "\n" +
						"Precipitation: " + this.precipitation	+ "\n" +
						"Radiation: "	 + this.radiation 		;
    	
    	return ret;
    }
    
}
