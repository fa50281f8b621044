/*
 * Opens the about screen from a freshly launched app through the main menu's about button, then
 * checks that its name and text views show exactly the about_app_name and about_text string
 * resources.
 */
package solmelor.about;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solmelor.StartApp;
import solmelor.main.R;
import solmelor.main.SolmeLorMainMenuTest;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsItsNameAndTheAboutText() throws Exception {
		Activity about = SolmeLorMainMenuTest.open(StartApp.launch(), R.id.about_btn);
		assertEquals(about.getString(R.string.about_app_name), ((TextView) about.findViewById(R.id.app_name)).getText().toString());
		assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}
}
