package solmelor.watscookin;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import solmelor.main.R;
import solmelor.tools.MapLocation;
import solmelor.tools.SettingsServicesNMore;
import solmelor.tools.UWaterlooAPI;
import solmelor.ui.textviews.WatTextViewBasic;
import solmelor.ui.textviews.WatTextViewBoldItalic;
import solmelor.ui.viewpagerindicator.TitlePageIndicator;

public class WatsCookinMenuView extends Activity {
	
	
	///////////////////////////////////////////////////////
	/////////////////// INITILIZATIONS ////////////////////
	///////////////////////////////////////////////////////
	
	public static final String LOGTAG = "WatsCooking";
	
	public static final String dailyMenuXMLUrl="http://menus.example/wc_daily_menu.xml";
	
	private SpecialsMenu specialsMenu;
	private boolean dailyMenuPrinted = false;
	private String restaurant_code;
	private String restaurant;
	
	private static final String specialsFileName = "xmlMenu.xml";
	private static final String dailyFileName = "dailyXmlMenu.xml";
	
	private enum RESTAURANTS {bon_appetit, browsers, brubakers, ceit, eye_opener, festival_fare, liquid_assets,
		ml, mudies, pas_lounge, pastry_plus, revelation, subway, tim_hortons, university_club, williams, ERROR} 
	
	
	///////////////////////////////////////////////////////
	//////////////////// UI CREATION //////////////////////
	///////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.wc_menu_view);
			
		SettingsServicesNMore.scaleHeader(this);
		
		restaurant_code = this.getIntent().getExtras().getString("restaurant");
		switch(RESTAURANTS.valueOf(restaurant_code)){
			case bon_appetit:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_bon_appetit_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_bon_appetit_description);
				restaurant = "BonAppetit";
				break;
			case browsers:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_browsers_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_browsers_description);
				restaurant = "Browsers";
				break;
			case brubakers:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_brubakers_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_brubakers_description);
				restaurant = "Brubakers";
				break;
			case ceit:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_ceit_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_ceit_description);
				restaurant = "CEIT";
				break;
			case eye_opener:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_eye_opener_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_eye_opener_description);
				restaurant = "EyeOpener";
				break;
			case festival_fare:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_festival_fare_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_festival_fare_description);
				restaurant = "FestivalFare";
				break;
			case liquid_assets:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_liquid_assets_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_liquid_assets_description);
				restaurant = "LiquidAssets";
				break;
			case ml:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_ml_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_ml_description);
				restaurant = "ML";
				break;
			case mudies:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_mudies_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_mudies_description);
				restaurant = "Mudies";
				break;
			case pas_lounge:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_pas_lounge_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_pas_lounge_description);
				restaurant = "PASLounge";
				break;
			case pastry_plus:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_pastry_plus_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(getString(R.string.wc_pastry_plus_description) + 
																			"\n\nLocations:\n\n" + 
																			getString(R.string.wc_pastry_plus_hours));
				restaurant = "PastryPlus";
				break;
			case revelation:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_revelation_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_revelation_description);
				restaurant = "REVelation";
				break;
			case subway:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_subway_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_subway_description);
				restaurant = "Subway";
				break;
			case tim_hortons:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_tim_hortons_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(getString(R.string.wc_tim_hortons_description) + 
																			"\n\nLocations:\n\n" + 
																			getString(R.string.wc_tim_hortons_hours));
				restaurant = "TimHortons";
				break;
			case university_club:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_university_club_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_university_club_description);
				restaurant = "UniversityClub";
				break;
			case williams:
				((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_williams_ex);
				((TextView) this.findViewById(R.id.wc_more_info)).setText(R.string.wc_williams_description);
				restaurant = "Williams";
				break;
		}
		
		try {
			FileInputStream checkSpecialsFile = openFileInput(specialsFileName);
			checkSpecialsFile.close();
			
			FileInputStream checkDailyFile = openFileInput(dailyFileName);
			checkDailyFile.close();
			
			checkMenuDate();
			
			specialsMenu = parseSpecialsXML();
			printSpecialsMenu();
			printDailyMenu();
		} catch (FileOutOfDateException fode) {
			deleteFile(specialsFileName);
			deleteFile(dailyFileName);
			((TextView) this.findViewById(R.id.status)).setText(R.string.wc_fetching_menu);
			new FetchMenus().execute(UWaterlooAPI.UW_API_FOODMENU_XML_URL, dailyMenuXMLUrl);
		} catch (FileNotFoundException fnfe) {
			((TextView) this.findViewById(R.id.status)).setText(R.string.wc_fetching_menu);
			new FetchMenus().execute(UWaterlooAPI.UW_API_FOODMENU_XML_URL, dailyMenuXMLUrl);
		} catch (SAXException saxe) {
			deleteFile(specialsFileName);
			deleteFile(dailyFileName);
			((TextView) this.findViewById(R.id.status)).setText(R.string.wc_fetching_menu);
			new FetchMenus().execute(UWaterlooAPI.UW_API_FOODMENU_XML_URL, dailyMenuXMLUrl);
		} catch (RestaurantNotFoundException rnfe){			
			try {
				printSpecialsMenu();
				printDailyMenu();
			} catch (Exception e) {
				deleteFile(specialsFileName);
				deleteFile(dailyFileName);
				((TextView) this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
				Log.v(LOGTAG, "Error getting menu");
				e.printStackTrace();
			}
		} catch (Exception e) {
			deleteFile(specialsFileName);
			deleteFile(dailyFileName);
			((TextView) this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
			Log.v(LOGTAG, "Error getting menu"); 
			e.printStackTrace();
		}
		
		setupTabs(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		this.getMenuInflater().inflate(R.menu.wc_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.wc_view_location:
	    		viewLocation();
		        break;
	    }
	    return true;
	}
	
	void setupTabs(Bundle savedInstanceState){
		final TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				SettingsServicesNMore.setTabColor(tabHost);
			}
			
		});
        LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);
		
		// Create specs
        TabSpec info = tabHost.newTabSpec(getString(R.string.wc_more_info));
        info.setIndicator(getString(R.string.wc_more_info), getResources().getDrawable(android.R.drawable.ic_dialog_info));
        info.setContent(R.id.wc_more_info_layout);
        
        TabSpec special = tabHost.newTabSpec(getString(R.string.wc_specials));
        special.setIndicator(getString(R.string.wc_specials), getResources().getDrawable(android.R.drawable.btn_star_big_off));
        special.setContent(R.id.wc_specials_layout);
		
		TabSpec menu = tabHost.newTabSpec(getString(R.string.wc_daily_menu));
		menu.setIndicator(getString(R.string.wc_daily_menu), getResources().getDrawable(android.R.drawable.ic_menu_today));
		menu.setContent(R.id.wc_daily_menu_layout_scroll);
       
		// Add specs
        tabHost.addTab(info);
        tabHost.addTab(special);
		tabHost.addTab(menu);
		tabHost.setCurrentTab(2);
	
	}
	
	///////////////////////////////////////////////////////
	///////////////////// UI METHODS //////////////////////
	///////////////////////////////////////////////////////
	
	void checkMenuDate() throws Exception{
		try{
			if(specialsMenuOutOfDate() || dailyMenuOutOfDate()){
				throw new FileOutOfDateException();
			}
		} catch (Exception e){
			throw e;
		}
	}
	
	// Parses the menu for the week that the menu covers
	String getSpecialsWeeks() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		String weekDates = "";
		Document doc = db.parse(openFileInput(specialsFileName));
	
		doc.getDocumentElement().normalize();
		NodeList startElements = doc.getElementsByTagName("Start");
		NodeList endElements = doc.getElementsByTagName("End");
		
		//parse start date
		String startDate = startElements.item(0).getChildNodes().item(0).getTextContent().trim(); //gets dates in the form '[Month]-[day]-[year]'
		String[] startDateVals = startDate.split("-"); // splits the dates into values: [Month] [day] [year]
		weekDates += (XML_MONTHES.valueOf(startDateVals[0]).ordinal() + 1) + "/" + Integer.parseInt(startDateVals[1]);
		
		weekDates += " - ";
		
		//parse end date
		String endDate = endElements.item(0).getChildNodes().item(0).getTextContent().trim();
		String[] endDateVals = endDate.split("-");
		weekDates += (XML_MONTHES.valueOf(endDateVals[0]).ordinal() + 1) + "/" + Integer.parseInt(endDateVals[1]);
		
		//return start and end values
		return weekDates;
	}
	
	//Parses and prints out the menu for the week that the menu covers
	void printSpecialsMenu() throws Exception{
		// Parse week dates and print to top of page
		try{
			((TextView) this.findViewById(R.id.status)).setText(getTime() + "\n" + getSpecialsWeeks());
		} catch (Exception e){
			throw e;
		}
		
		// menu creation
		if(specialsMenu == null){
			((TextView) this.findViewById(R.id.wc_specials_notification)).setVisibility(View.VISIBLE);
		} else {
			ViewPagerAdapter adapter = new ViewPagerAdapter(this, specialsMenu);
			ViewPager pager = (ViewPager)findViewById(R.id.wc_viewpager);
			TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.wc_indicator);
			pager.setAdapter(adapter);
	    	indicator.setViewPager(pager);
			Time currentTime = new Time();
			currentTime.setToNow();
			pager.setCurrentItem(currentTime.weekDay);
	    	if(specialsMenu.noSpecials()){
	    		((TextView) this.findViewById(R.id.wc_specials_notification)).setVisibility(View.VISIBLE);
	    		pager.setVisibility(View.GONE);
	    		indicator.setVisibility(View.GONE);
	    	}
		}
	}
	
	String getTime(){
		Time time = new Time();
		time.setToNow();
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		
		if(time.hour <= 11)
			return (time.hour == 0 ? 12 : time.hour) + ":" + nf.format(time.minute) + " AM";
		else if (time.hour == 12)
			return time.hour + ":" + nf.format(time.minute) + " PM";
		else
			return time.hour%12 + ":" + nf.format(time.minute) + " PM";
	}
	
	// writes the menu XML to a file
	void writeMenu(String filename, Vector<String> xml) {
		OutputStreamWriter xmlFileWriter = null;
		try{
			xmlFileWriter = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE));
			// readLine dropped each line's break, so it is written back
			for(String line : xml) xmlFileWriter.write(line + "\n");
			
			xmlFileWriter.flush();
			xmlFileWriter.close();	
		} catch (Exception e){
			try{ if(xmlFileWriter != null) xmlFileWriter.close(); } catch (IOException ce){}
			deleteFile(filename);
			((TextView) this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
			Log.v(LOGTAG, "Error happened while attemping to write the menu. Try to reload this page to see if that fixes the problem.");
			e.printStackTrace();
		}
	}
	
	boolean specialsMenuOutOfDate() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(openFileInput(specialsFileName));
	
		doc.getDocumentElement().normalize();
		NodeList endElements = doc.getElementsByTagName("End");
		Time currentTime = new Time();
		currentTime.setToNow();
		
		//parse end date
		String endDate = endElements.item(0).getChildNodes().item(0).getTextContent().trim();
		String[] dateVals = endDate.split("-");
		// compare year, then month, then day against the end date
		int endYear = Integer.parseInt(dateVals[2]);
		if(currentTime.year != endYear) return currentTime.year > endYear;
		int endMonth = XML_MONTHES.valueOf(dateVals[0]).ordinal();
		if(currentTime.month != endMonth) return currentTime.month > endMonth;
		return currentTime.monthDay > Integer.parseInt(dateVals[1]);
	}
	
	boolean dailyMenuOutOfDate(){
		int milliDay = 86400000;
		Time currentTime = new Time();
		currentTime.setToNow();
		File path = new File(this.getFilesDir()+"/"+dailyFileName);
		long lastModifiedInMillis = path.lastModified();
		if(milliDay + lastModifiedInMillis < currentTime.toMillis(false)){ //if milliDay + last modified was b4 currentTime
			return true;
		} else {
			return false;
		}
	}
	
	/** Reads from the XML file of the daily menu (instead of from the internet)
	 * 	Prints the menu to a LinearLayout in the Daily Menu Tab of the UI    **/
	void printDailyMenu() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException{
		Log.d(LOGTAG, "Entering Daily Menu Print");
		if(!dailyMenuPrinted){
			
			
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.wc_daily_menu_layout);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(openFileInput(dailyFileName));
		
			doc.getDocumentElement().normalize();
			// a daily menu without this restaurant leaves its tab empty
			if(doc.getElementsByTagName(this.restaurant).getLength() == 0) return;
			NodeList restaurants = doc.getElementsByTagName(this.restaurant).item(0).getChildNodes();
			
			
			for(int i = 0; i < restaurants.getLength(); i++){
				if(restaurants.item(i).getNodeName().trim().equals("Menu")){
					
					Log.d(LOGTAG, "Parsing Menu");
					
					NodeList mainChildren = restaurants.item(i).getChildNodes();
					
					for(int g = 0; g < mainChildren.getLength(); g++){
						if(mainChildren.item(g).getNodeName().trim().equals("SubRestaurant")){
							
							Log.d(LOGTAG, "Found Sub Restaurant");
							NodeList subChildren = mainChildren.item(g).getChildNodes();
							
							LinearLayout subLayout = new LinearLayout(this);
							subLayout.setOrientation(LinearLayout.VERTICAL);
							
							for(int h = 0; h < subChildren.getLength(); h++){
								if(subChildren.item(h).getNodeName().trim().equals("Name")){
									Log.d(LOGTAG, "\tName: " + subChildren.item(h).getTextContent());
									WatTextViewBoldItalic name = new WatTextViewBoldItalic(this);
									name.setText(subChildren.item(h).getTextContent());
									subLayout.addView(name);
								} else if (subChildren.item(h).getNodeName().trim().equals("Item")){
									Log.d(LOGTAG, "\tItem: " + subChildren.item(h).getTextContent());
									WatTextViewBasic item = new WatTextViewBasic(this);
									item.setText("-"+subChildren.item(h).getTextContent());
									subLayout.addView(item);
								}
							}
							Log.d(LOGTAG, "End Sub Restaurant");
							layout.addView(subLayout);
							
							View sep = new View(this);
							sep.setLayoutParams(new TableLayout.LayoutParams(1, 20));
							
							layout.addView(sep);
							
							
						} else if(mainChildren.item(g).getNodeName().trim().equals("Item")){
							
							Log.d(LOGTAG, "Item: " + mainChildren.item(g).getTextContent());
							
							WatTextViewBasic item = new WatTextViewBasic(this);
							item.setText(mainChildren.item(g).getTextContent());
							layout.addView(item);
							
						}
					}
				}	
			}
			dailyMenuPrinted = true;
			layout.invalidate();
		}
	}
	
	SpecialsMenu parseSpecialsXML () 
			throws FileNotFoundException, ParserConfigurationException, IOException, SAXException, FileOutOfDateException, RestaurantNotFoundException {
		
		//Set up XML reader for files
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(openFileInput(specialsFileName));
		doc.getDocumentElement().normalize();
		
		//Initialize SpecialsMenu
		SpecialsMenu menu = new SpecialsMenu();
		
		//Reading the prepared XML
		//restaurants: e.g. RestaurantName
		//daysOfTheWeek: e.g. Sunday, Monday, etc
		//day: e.g Lunch, Dinner
		NodeList restaurants, daysOfTheWeek, day;
		String[] items; 
		
		// Get restaurant node
		try {
			restaurants = doc.getElementsByTagName(this.restaurant).item(0).getChildNodes();
		} catch (NullPointerException e) {
			throw new RestaurantNotFoundException();
		}
		
		for(int i = 0; i < restaurants.getLength(); i++){
			if(restaurants.item(i).getNodeName().trim().equals("Menu")){
				daysOfTheWeek = restaurants.item(i).getChildNodes();
				for(int g = 0; g < daysOfTheWeek.getLength(); g++){
					if(!daysOfTheWeek.item(g).getNodeName().trim().equals("#text")){
						day = daysOfTheWeek.item(g).getChildNodes();
						switch(XML_DAYS_OF_WEEK.valueOf(daysOfTheWeek.item(g).getNodeName().trim())){
							case Sunday: //add an entry to the menu for the Sunday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.SUNDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Monday: //add an entry to the menu for the Monday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.MONDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Tuesday: //add an entry to the menu for the Tuesday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.TUESDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Wednesday: //add an entry to the menu for the Wednesday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.WEDNESDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Thursday: //add an entry to the menu for the Thursday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.THURSDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Friday: //add an entry to the menu for the Friday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.FRIDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
							case Saturday: //add an entry to the menu for the Saturday column
								for(int t = 0; t < day.getLength(); t++){
									SpecialsMenu.MEAL lunchOrDinner = null; //flag for whether it is for lunch or dinner
									
									//figure out whether it is a lunch or dinner item
									if(day.item(t).getNodeName().trim().equals("Lunch")){
										lunchOrDinner = SpecialsMenu.MEAL.LUNCH;
									} else if(day.item(t).getNodeName().trim().equals("Dinner")){
										lunchOrDinner = SpecialsMenu.MEAL.DINNER;
									}
									
									//Split up the items by tab and newline
									items = day.item(t).getTextContent().trim().split("\n|\t");
									
									for(String item : items){
										//If the item is an empty string, ignore it
										if(item.trim().length() == 0){
											continue;
										} else {
											//Now that we have a lunch or dinner item, add the item to the menu object
											menu.addFoodItem(SpecialsMenu.DAYS_OF_WEEK.SATURDAY, lunchOrDinner, item.trim().replace("\\'", "\'"));
										}
									}
								}
								break;
						}
					}
				}
			}
		}
		//Finish constructing the SpecialsMenu
		return menu;
	}
	
	class FileOutOfDateException extends Exception {
		private static final long serialVersionUID = -6782654039042584965L;
	}
	
	class RestaurantNotFoundException extends Exception {
		private static final long serialVersionUID = 5167892251790649932L;
	}
	
	private enum XML_DAYS_OF_WEEK {
		Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday
	} 
	
	private enum XML_MONTHES {
		January, February, March, April, May, June, July, August, September, October, November, December
	}

	private void viewLocation(){
		switch(RESTAURANTS.valueOf(restaurant_code)){
		case bon_appetit: { MapLocation.goToCampusBuildingLocation("DC", this.restaurant, getString(R.string.wc_bon_appetit_description),this); break;}
		case browsers: { MapLocation.goToCoordinateLocation(43469668, -80542094, this.restaurant, getString(R.string.wc_browsers_description),this); break;}
		case brubakers: { MapLocation.goToCampusBuildingLocation("SLC", this.restaurant, getString(R.string.wc_brubakers_description),this); break;}
		case ceit: { MapLocation.goToCoordinateLocation(43471501, -80542041, this.restaurant, getString(R.string.wc_ceit_description),this); break;}
		case eye_opener: { MapLocation.goToCoordinateLocation(43475758, -80545536, this.restaurant, getString(R.string.wc_eye_opener_description),this); break;}
		case festival_fare: { MapLocation.goToCoordinateLocation(43469187, -80540461, this.restaurant, getString(R.string.wc_festival_fare_description),this); break;}
		case liquid_assets: { MapLocation.goToCoordinateLocation(43467875, -80541501, this.restaurant, getString(R.string.wc_liquid_assets_description),this); break;}
		case ml: { MapLocation.goToCoordinateLocation(43468817, -80542609, this.restaurant, getString(R.string.wc_ml_description),this); break;}
		case mudies: { MapLocation.goToCampusBuildingLocation("V1", this.restaurant, getString(R.string.wc_mudies_description),this); break;}
		case pas_lounge: { MapLocation.goToCoordinateLocation(43467238, -80542223, this.restaurant, getString(R.string.wc_pas_lounge_description),this); break;}
		case revelation: { MapLocation.goToCoordinateLocation(43470291, -80554194, this.restaurant, getString(R.string.wc_revelation_description),this); break;}
		case subway: { MapLocation.goToCoordinateLocation(43472126, -80545224, this.restaurant, getString(R.string.wc_subway_description),this); break;}
		case university_club: { MapLocation.goToCoordinateLocation(43472331, -80547376, this.restaurant, getString(R.string.wc_university_club_description),this); break;}
		case williams: { MapLocation.goToCoordinateLocation(43468091, -80543317, this.restaurant, getString(R.string.wc_williams_description),this); break;}
		default: Toast.makeText(WatsCookinMenuView.this, getString(R.string.wc_no_location_information_available), Toast.LENGTH_LONG).show();
		}
	}
	
	
	///////////////////////////////////////////////////////////
	///////////////////// ASYNC METHODS ///////////////////////
	///////////////////////////////////////////////////////////
	
	
	private class FetchMenus extends AsyncTask<String, Void, Boolean> {	
		
        // downloads both menus off the UI thread
		@Override
		protected Boolean doInBackground(String... args) {
			try{
				writeMenu(specialsFileName, getXML(args[0]));
				writeMenu(dailyFileName, getXML(args[1]));
			} catch(Exception e){
				Log.v(LOGTAG, "Error getting new Menu");
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// gets the requested file line by line
		Vector<String> getXML(String XMLURI) throws Exception {
			Vector<String> xml = new Vector<String>(50);
			URLConnection connection;
			BufferedReader input;
			
			Log.v(LOGTAG, "Getting new Menu");
						
			connection = new URL(XMLURI).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.connect();
				
			input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			try {
				for (String line = input.readLine(); line != null; line = input.readLine()) {
					xml.add(line);
				}
			} finally {
				input.close();
			}
				
			Log.v(LOGTAG, "Done getting new Menu");
			return xml;
		}
		
		// reads in the downloaded files and prints the menus on the UI thread
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				((TextView) WatsCookinMenuView.this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
				Log.v(LOGTAG, "Error happened while attemping to get the menu from the internet. Are you sure you are connected to the internet?");
				((TextView) WatsCookinMenuView.this.findViewById(R.id.notification)).setText(R.string.wc_error_specials_menu_verbose);
				((TextView) WatsCookinMenuView.this.findViewById(R.id.notification)).setVisibility(View.VISIBLE);
			} else {
				try{
					specialsMenu = parseSpecialsXML();
					printSpecialsMenu();
					printDailyMenu();
				} catch (RestaurantNotFoundException rnfe){
					try{
						printSpecialsMenu();
						printDailyMenu();
					} catch (Exception e) {
						deleteFile(specialsFileName);
						deleteFile(dailyFileName);
						((TextView) WatsCookinMenuView.this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
						Log.v(LOGTAG, "Error getting menu");
						e.printStackTrace();
					}
				} catch (Exception e) {
					deleteFile(specialsFileName);
					deleteFile(dailyFileName);
					((TextView) WatsCookinMenuView.this.findViewById(R.id.status)).setText(R.string.wc_error_specials_menu);
					Log.v(LOGTAG, "Error happened while attemping to read the menu. Try to reload this page to see if that fixes the problem.");
					e.printStackTrace();
				}
			}
		}
	}
	

}
