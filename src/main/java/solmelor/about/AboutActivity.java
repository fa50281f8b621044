package solmelor.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import solmelor.main.R;
import solmelor.tools.SettingsServicesNMore;

/**
 * The About screen, opened from the main menu.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the layout view and scale the header
		setContentView(R.layout.about);
		SettingsServicesNMore.scaleHeader(this);
		
		((TextView) findViewById(R.id.app_name)).setText(R.string.about_app_name);
		((TextView) findViewById(R.id.about_text)).setText(R.string.about_text);
	}
}
