/*
 * Drives the main menu under Robolectric. One test checks the version label, that the about
 * button's layout is padded from the left by a third of the display width, that the wifi button is
 * visible, that each of the eight buttons starts its own screen's activity, and that the settings
 * item shows the study-disabled toast. The other test sends a boot-completed broadcast. It checks
 * that the menu is started in a new task and closes itself during setup, unless the bundle under
 * EXTRA_INTENT names another mode. Other screens' tests use open to reach their screen from the
 * menu.
 */
package solmelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import solmelor.StartApp;

@RunWith(RobolectricTestRunner.class)
public class SolmeLorMainMenuTest {

	/** Presses a button of the menu and starts the screen it asks for. */
	public static Activity open(Activity menu, int button) throws Exception {
		// performClick returns true only when a click listener ran, so a button with no listener
		// fails here instead of later.
		assertTrue(menu.findViewById(button).performClick());
		Intent next = shadowOf(menu).getNextStartedActivity();
		// The screen is built with the menu's own intent, so it gets the extras the menu put in
		// it. setup takes it through create, start and resume.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	@Test
	public void showsVersionButtonsAndOpensEachScreen() throws Exception {
		Activity menu = StartApp.launch();
		assertEquals("v 1.0", ((TextView) menu.findViewById(R.id.status)).getText().toString());
		// This is integer division, so a 480-pixel-wide display gives a padding of 160.
		int third = menu.getWindowManager().getDefaultDisplay().getWidth() / 3;
		assertEquals(third, menu.findViewById(R.id.about_btn_layout).getPaddingLeft());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.wifi_btn_layout).getVisibility());
		int[] buttons = {R.id.map_btn, R.id.us_btn, R.id.ce_btn, R.id.weather_btn, R.id.wc_btn, R.id.omg_uw_btn, R.id.about_btn,
				R.id.wifi_btn};
		String[] screens = {"campusmap.CampusMapActivity", "undergradschedule.UndergradScheduleActivity",
				"currentevents.CurrentEventsActivity", "weather2.WeatherActivity2", "watscookin.WatsCookinActivity",
				"omguw.OMGUWActivity", "about.AboutActivity", "wifilocation.WifiLocationActivity"};
		// buttons and screens are parallel arrays: entry i of one pairs with entry i of the other,
		// so both must keep the same order and length.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals("solmelor." + screens[i], shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(shadowOf(menu).clickMenuItem(R.id.main_settings));
		assertEquals(menu.getString(R.string.study_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootStartsTheMenuSilently() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is handled on the main looper, which must be drained before the started
		// activity can be read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SolmeLorMainMenu.class.getName(), start.getComponent().getClassName());
		// Starting an activity from outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(Robolectric.buildActivity(SolmeLorMainMenu.class, start).setup().get().isFinishing());
		// another mode in the bundle is an ordinary start
		Bundle other = new Bundle();
		other.putString("mode", "loud");
		start.putExtra(Intent.EXTRA_INTENT, other);
		assertFalse(Robolectric.buildActivity(SolmeLorMainMenu.class, start).setup().get().isFinishing());
	}
}
