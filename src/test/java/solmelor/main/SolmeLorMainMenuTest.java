package solmelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solmelor.StartApp;

@RunWith(RobolectricTestRunner.class)
public class SolmeLorMainMenuTest {

	@Test
	public void showsVersionAndOpensAbout() throws Exception {
		Activity menu = StartApp.launch();
		assertEquals("v 1.0", ((TextView) menu.findViewById(R.id.status)).getText().toString());
		assertTrue(menu.findViewById(R.id.about_btn).performClick());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals("solmelor.about.AboutActivity", next.getComponent().getClassName());
	}
}
