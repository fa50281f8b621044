/*
 * Robolectric tests of the food screens: the places list opened from the main menu, the per-place
 * menu view built from the intent a place's button sends, and that view's map action. open clicks
 * a place and builds the menu view itself, and waitForMenus blocks until the view's status leaves
 * the fetching text. cache writes the two menu files the view reads from the app's files
 * directory, so a test can make the view use a cache, reject it or fetch anew. Several tests point
 * the static menu URL elsewhere and restore it in a finally block, because every later test shares
 * it.
 */
package solmelor.watscookin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import solmelor.StartApp;
import solmelor.Wait;
import solmelor.main.R;
import solmelor.main.SolmeLorMainMenuTest;
import solmelor.tools.UWaterlooAPI;

/** Wat's Cookin': the places list, a place's menu view (fetched or cached) and its location on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatsCookinTest.RealTabHost.class, WatsCookinTest.RealTabSpec.class})
public class WatsCookinTest {
	/** Robolectric's own TabHost shadow draws no tab indicators; these let the framework's TabHost run. */
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	// An @Implements class with no methods replaces none of TabHost.TabSpec's behaviour, so the
	// framework's own code builds each tab.
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

	// Each name is a button id on the list and also the middle part of its wc_<name>_info view id
	// and wc_<name>_loc string.
	static final String[] PLACES = {"bon_appetit", "browsers", "brubakers", "ceit", "eye_opener", "festival_fare", "liquid_assets",
			"ml", "mudies", "pas_lounge", "pastry_plus", "revelation", "subway", "tim_hortons", "university_club", "williams"};
	// Taken once when the class loads; every cached date and every expected weekday in these tests
	// is built from it.
	static final LocalDate TODAY = LocalDate.now();

	@Before
	public void deviceClockReadsToday() {
		// Setting Robolectric's SystemClock to the real time now makes the app's idea of today
		// match TODAY.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	static Activity list() throws Exception {
		return SolmeLorMainMenuTest.open(StartApp.launch(), R.id.wc_btn);
	}

	static int id(Activity a, String name, String type) {
		// Resolves a resource by name at run time, since ids like wc_mudies_info are built from
		// place names; Android returns 0 when no such resource exists.
		return a.getResources().getIdentifier(name, type, a.getPackageName());
	}

	static Activity open(Activity list, String place) {
		// performClick returns true only when a click listener ran, so a place button without one
		// fails here rather than later.
		assertTrue(list.findViewById(id(list, place, "id")).performClick());
		// The list only records the started intent; the menu view is then built from it and taken
		// through its lifecycle by setup.
		return Robolectric.buildActivity(WatsCookinMenuView.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String mdy(LocalDate d) {
		// Joins the full English month name, the unpadded day and the year with hyphens, so the
		// 5th of March becomes "March-5-" followed by the year.
		return d.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + "-" + d.getDayOfMonth() + "-" + d.getYear();
	}

	/** Writes both menu caches as a fetch would: Mudies' specials for today and one daily item. */
	static void cache(Activity a, LocalDate end, String day) throws Exception {
		// Start is yesterday and End is the given day, with one Lunch entry under the given
		// weekday tag. The tab separates two items, and the backslash before the apostrophe has to
		// be dropped on display, as the expected "-Cached soup\n-Chef's bread\n" shows.
		String specials = "<menus><Start>" + mdy(TODAY.minusDays(1)) + "</Start><End>" + mdy(end) + "</End><Mudies><Menu><" + day
				+ "><Lunch>Cached soup\tChef\\'s bread</Lunch></" + day + "></Menu></Mudies></menus>";
		String daily = "<DailyMenu><Mudies><Menu><Item>Cached item</Item></Menu></Mudies></DailyMenu>";
		// Mode 0 is private and overwrites, so each call replaces both caches; these are the two
		// files a successful fetch leaves behind.
		try (FileOutputStream s = a.openFileOutput("xmlMenu.xml", 0); FileOutputStream d = a.openFileOutput("dailyXmlMenu.xml", 0)) {
			s.write(specials.getBytes("UTF-8"));
			d.write(daily.getBytes("UTF-8"));
		}
	}

	static String today() {
		// The full weekday name, such as Friday, which is the tag the specials use for that day.
		return TODAY.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
	}

	static void waitForMenus(Activity mv) {
		// Ends once the status shows anything but the fetching text, whether that is a time stamp
		// or an error.
		Wait.until(() -> !text(mv.findViewById(R.id.status)).equals(mv.getString(R.string.wc_fetching_menu)));
	}

	static int tabColor(TabHost tabs, int i) {
		// Tab backgrounds are plain colours, so comparing them shows which tab carries the
		// selected mark.
		return ((ColorDrawable) tabs.getTabWidget().getChildTabViewAt(i).getBackground()).getColor();
	}

	/** The pager's page on screen: its lunch header, lunch, dinner header and dinner. */
	static ViewGroup shownPage(ViewPager pager) {
		// Until it is measured and laid out, every page has a left edge of 0. After layout the
		// pages sit side by side, and the page whose left edge equals the scroll offset is the one
		// on screen.
		pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 300, 400);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// That page's first child holds the four views named above, so index 1 is lunch and
			// index 3 is dinner.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ViewGroup) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
		}
		return null;
	}

	/** The name of the daily menu's first sub-restaurant. */
	static String dailyTop(Activity mv) {
		// The daily layout holds one group per sub-restaurant, and the first child of each group
		// is its name.
		return text(((ViewGroup) ((ViewGroup) mv.findViewById(R.id.wc_daily_menu_layout)).getChildAt(0)).getChildAt(0));
	}

	@Test
	public void listShowsEveryPlaceAndOpensItsMenu() throws Exception {
		Activity list = list();
		assertEquals(list.getString(R.string.wc_top_info), text(list.findViewById(R.id.notification)));
		assertEquals(View.VISIBLE, list.findViewById(R.id.notification).getVisibility());
		for (String place : PLACES) {
			String info = text(list.findViewById(id(list, "wc_" + place + "_info", "id")));
			assertTrue(place, info.startsWith(list.getString(id(list, "wc_" + place + "_loc", "string"))));
			// Every place except Pastry Plus and Tim Hortons adds a blank line and more text after
			// its location.
			assertEquals(place, !place.equals("pastry_plus") && !place.equals("tim_hortons"), info.contains("\n\n"));
			assertTrue(list.findViewById(id(list, place, "id")).performClick());
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(WatsCookinMenuView.class.getName(), next.getComponent().getClassName());
			assertEquals(place, next.getStringExtra("restaurant"));
		}
	}

	@Test
	public void menuViewFetchesSpecialsAndDailyMenu() throws Exception {
		Activity mv = open(list(), "mudies");
		assertEquals(mv.getString(R.string.wc_mudies_ex), text(mv.findViewById(R.id.app_name)));
		assertEquals(mv.getString(R.string.wc_mudies_description), text(mv.findViewById(R.id.wc_more_info)));
		waitForMenus(mv);
		// A time such as 9:05 AM, then a line break, then the specials' start and end as
		// month/day.
		assertTrue(text(mv.findViewById(R.id.status)).matches("\\d{1,2}:\\d\\d [AP]M\n\\d+/\\d+ - \\d+/\\d+"));
		// A successful fetch leaves both caches behind for later views to read.
		assertTrue(mv.getFileStreamPath("xmlMenu.xml").exists() && mv.getFileStreamPath("dailyXmlMenu.xml").exists());

		TabHost tabs = (TabHost) mv.findViewById(R.id.tab_host);
		// There are three tabs and the daily menu is selected first. Its tab, index 2, has a
		// colour the others lack, and that colour moves to tab 1 once tab 1 is selected.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals(mv.getString(R.string.wc_daily_menu), tabs.getCurrentTabTag());
		int marked = tabColor(tabs, 2);
		assertNotEquals(marked, tabColor(tabs, 0));
		tabs.setCurrentTab(1);
		assertEquals(marked, tabColor(tabs, 1));
		assertNotEquals(marked, tabColor(tabs, 2));

		ViewPager pager = (ViewPager) mv.findViewById(R.id.wc_viewpager);
		assertEquals(7, pager.getAdapter().getCount());
		// Pages run Sunday to Saturday: getValue gives Monday 1 through Sunday 7, and % 7 maps
		// Sunday to 0, so a Wednesday opens on page 3.
		assertEquals(TODAY.getDayOfWeek().getValue() % 7, pager.getCurrentItem());
		TextView indicator = (TextView) mv.findViewById(R.id.wc_indicator);
		assertEquals(((ViewPagerAdapter) pager.getAdapter()).getTitle(pager.getCurrentItem()), text(indicator));
		// Wraps from Saturday's page 6 to Sunday's page 0, and the indicator follows the page
		// either way.
		pager.setCurrentItem((pager.getCurrentItem() + 1) % 7);
		assertEquals(((ViewPagerAdapter) pager.getAdapter()).getTitle(pager.getCurrentItem()), text(indicator));
		// Mudies has specials, so the no-specials notice stays hidden.
		assertEquals(View.GONE, mv.findViewById(R.id.wc_specials_notification).getVisibility());

		ViewGroup daily = (ViewGroup) mv.findViewById(R.id.wc_daily_menu_layout);
		assertEquals("Grill", dailyTop(mv));
		// Items under a sub-restaurant's name start with a dash.
		assertTrue(text(((ViewGroup) daily.getChildAt(0)).getChildAt(1)).startsWith("-"));
		assertEquals("Pizza", text(((ViewGroup) daily.getChildAt(2)).getChildAt(0)));
	}

	@Test
	public void viewLocationShowsPlaceOnMapOrSaysThereIsNone() throws Exception {
		Activity list = list();
		Activity mv = open(list, "mudies");
		shadowOf(mv).clickMenuItem(R.id.wc_view_location);
		Intent map = shadowOf(mv).getNextStartedActivity();
		// The map activity is named by string, and the place travels in a bundle under
		// EXTRA_INTENT.
		assertEquals("solmelor.campusmap.CampusMapActivity", map.getComponent().getClassName());
		Bundle where = map.getBundleExtra(Intent.EXTRA_INTENT);
		assertEquals("V1", where.getString("building"));
		assertEquals("Mudies", where.getString("title"));

		// Each screen's fetch is waited out before the next screen opens, so fetches from two
		// screens do not overlap.
		waitForMenus(mv);
		mv = open(list, "browsers");
		shadowOf(mv).clickMenuItem(R.id.wc_view_location);
		where = shadowOf(mv).getNextStartedActivity().getBundleExtra(Intent.EXTRA_INTENT);
		// Browsers has no building code and is placed by coordinates given as whole numbers
		// instead.
		assertEquals(43469668, where.getInt("latitude"));
		assertEquals(-80542094, where.getInt("longitude"));
		assertNull(where.getString("building"));

		// Pastry Plus has outlets all over campus and no single place to show.
		waitForMenus(mv);
		mv = open(list, "pastry_plus");
		shadowOf(mv).clickMenuItem(R.id.wc_view_location);
		assertNull(shadowOf(mv).getNextStartedActivity());
		assertEquals(mv.getString(R.string.wc_no_location_information_available), ShadowToast.getTextOfLatestToast());
		waitForMenus(mv);
	}

	@Test
	public void cachedMenusAreUsedUntilTheyExpire() throws Exception {
		Activity list = list();
		cache(list, TODAY, today());
		// There is no wait here: with a valid cache the view fills at once, without fetching.
		Activity mv = open(list, "mudies");
		// Yesterday to today as month/day, for example "3/4 - 3/5", matching the Start and End
		// written into the cache.
		String weeks = (TODAY.minusDays(1).getMonthValue()) + "/" + TODAY.minusDays(1).getDayOfMonth() + " - "
				+ TODAY.getMonthValue() + "/" + TODAY.getDayOfMonth();
		assertTrue(text(mv.findViewById(R.id.status)).endsWith("\n" + weeks));
		ViewGroup page = shownPage((ViewPager) mv.findViewById(R.id.wc_viewpager));
		assertEquals("-Cached soup\n-Chef's bread\n", text(page.getChildAt(1)));
		// The cache holds lunch only, so dinner shows the no-specials text.
		assertEquals(mv.getString(R.string.wc_no_specials_small), text(page.getChildAt(3)));
		assertEquals("Cached item", text(((ViewGroup) mv.findViewById(R.id.wc_daily_menu_layout)).getChildAt(0)));

		// The daily menu is kept for one day only; then both menus are fetched again.
		assertTrue(mv.getFileStreamPath("dailyXmlMenu.xml").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		mv = open(list, "mudies");
		waitForMenus(mv);
		assertEquals("Grill", dailyTop(mv));

		// Specials are kept until their End date.
		cache(list, TODAY.minusDays(1), today());
		// The cache call above rewrote both files, so the daily cache is fresh again, and only the
		// End of yesterday can cause this new fetch.
		mv = open(list, "mudies");
		waitForMenus(mv);
		assertEquals("Grill", dailyTop(mv));
	}

	@Test
	public void failuresAndPlacesWithoutSpecials() throws Exception {
		Activity list = list();
		// Browsers lists no specials: the notice shows, the daily menu still does.
		Activity mv = open(list, "browsers");
		waitForMenus(mv);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.wc_specials_notification).getVisibility());
		assertTrue(((ViewGroup) mv.findViewById(R.id.wc_daily_menu_layout)).getChildCount() > 0);

		// A cached menu that cannot be read is dropped.
		cache(list, TODAY, "Thursdy");
		// Thursdy is no weekday name, so the cached specials cannot be read. The view reports the
		// error at once and deletes both caches.
		mv = open(list, "mudies");
		assertEquals(mv.getString(R.string.wc_error_specials_menu), text(mv.findViewById(R.id.status)));
		assertFalse(mv.getFileStreamPath("xmlMenu.xml").exists() || mv.getFileStreamPath("dailyXmlMenu.xml").exists());

		// A fetch the menu service refuses (wrong key) shows the error and its notice.
		String url = UWaterlooAPI.UW_API_FOODMENU_XML_URL;
		try {
			// Swaps the API key inside the URL for another value; the finally block restores the
			// URL even if opening fails.
			UWaterlooAPI.UW_API_FOODMENU_XML_URL = url.replace(list.getString(R.string.uw_api_key), "0000");
			mv = open(list, "mudies");
			waitForMenus(mv);
		} finally {
			UWaterlooAPI.UW_API_FOODMENU_XML_URL = url;
		}
		assertEquals(mv.getString(R.string.wc_error_specials_menu), text(mv.findViewById(R.id.status)));
		assertEquals(mv.getString(R.string.wc_error_specials_menu_verbose), text(mv.findViewById(R.id.notification)));
		assertEquals(View.VISIBLE, mv.findViewById(R.id.notification).getVisibility());
	}

	@Test
	public void specialsListedOnSeparateLinesAndDailyMenuWithoutThePlace() throws Exception {
		Activity list = list();
		// Pointing the menu URL at a local file lets the fetch read exactly this feed.
		Path specials = Files.createTempFile("specials", ".xml");
		// Here the Lunch items sit on their own lines between blank lines instead of being
		// tab-separated, and they must still give one dashed item per line.
		Files.writeString(specials, "<menus>\n<Start>" + mdy(TODAY.minusDays(1)) + "</Start><End>" + mdy(TODAY) + "</End>\n<Mudies><Menu><" + today()
				+ "><Lunch>\nSoup\nBread\n</Lunch></" + today() + "></Menu></Mudies>\n</menus>\n");
		String url = UWaterlooAPI.UW_API_FOODMENU_XML_URL;
		Activity mv;
		try {
			UWaterlooAPI.UW_API_FOODMENU_XML_URL = specials.toUri().toString();
			mv = open(list, "mudies");
			waitForMenus(mv);
		} finally {
			UWaterlooAPI.UW_API_FOODMENU_XML_URL = url;
		}
		assertEquals("-Soup\n-Bread\n", text(shownPage((ViewPager) mv.findViewById(R.id.wc_viewpager)).getChildAt(1)));

		cache(list, TODAY, today());
		// Overwrites the daily cache with one that lists only Browsers.
		try (FileOutputStream d = list.openFileOutput("dailyXmlMenu.xml", 0)) {
			d.write("<DailyMenu><Browsers><Menu><Item>Soup</Item></Menu></Browsers></DailyMenu>".getBytes("UTF-8"));
		}
		mv = open(list, "mudies");
		assertNotEquals(mv.getString(R.string.wc_error_specials_menu), text(mv.findViewById(R.id.status)));
		assertEquals("-Cached soup\n-Chef's bread\n", text(shownPage((ViewPager) mv.findViewById(R.id.wc_viewpager)).getChildAt(1)));
		// Mudies is absent from the daily cache, which leaves its daily layout empty but counts as
		// no error, and both files stay.
		assertEquals(0, ((ViewGroup) mv.findViewById(R.id.wc_daily_menu_layout)).getChildCount());
		assertTrue(mv.getFileStreamPath("xmlMenu.xml").exists() && mv.getFileStreamPath("dailyXmlMenu.xml").exists());
	}
}
