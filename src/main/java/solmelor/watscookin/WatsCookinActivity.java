/*
 * Shows a screen of food outlets, each with its location and, for most, opening hours, and opens a
 * menu screen for the outlet the user taps. onCreate sets the layout and header text and then
 * fills every info field; these steps must follow setContentView, because findViewById only finds
 * views once the layout is set. imageClick turns the tapped view's id into a restaurant key and
 * hands it to WatsCookinMenuView as an extra.
 */
package solmelor.watscookin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import solmelor.main.R;
import solmelor.tools.SettingsServicesNMore;

public class WatsCookinActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById call below, which would otherwise find nothing.
        setContentView(R.layout.wc);
        
        SettingsServicesNMore.scaleHeader(this);

        ((TextView) this.findViewById(R.id.app_name)).setText(R.string.wc_app_name);
        ((TextView) this.findViewById(R.id.notification)).setText(R.string.wc_top_info);
        ((TextView) this.findViewById(R.id.notification)).setVisibility(View.VISIBLE);
        
        // Called last so all the info TextViews from the layout already exist.
        setInfoText();
    }
    
    /**
     * Only forwards to the superclass, so nothing on this screen reacts to the new configuration
     * itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Each outlet's text is its location string, a blank line, then its hours string; the two
     * fields set from a location string alone show no hours.
     */
    private void setInfoText() {
    	((TextView) this.findViewById(R.id.wc_bon_appetit_info)).setText(getString(R.string.wc_bon_appetit_loc) + "\n\n" + getString(R.string.wc_bon_appetit_hours));
    	((TextView) this.findViewById(R.id.wc_browsers_info)).setText(getString(R.string.wc_browsers_loc) + "\n\n" + getString(R.string.wc_browsers_hours));
    	((TextView) this.findViewById(R.id.wc_brubakers_info)).setText(getString(R.string.wc_brubakers_loc) + "\n\n" + getString(R.string.wc_brubakers_hours));
    	((TextView) this.findViewById(R.id.wc_ceit_info)).setText(getString(R.string.wc_ceit_loc) + "\n\n" + getString(R.string.wc_ceit_hours));
    	((TextView) this.findViewById(R.id.wc_eye_opener_info)).setText(getString(R.string.wc_eye_opener_loc) + "\n\n" + getString(R.string.wc_eye_opener_hours));
    	((TextView) this.findViewById(R.id.wc_festival_fare_info)).setText(getString(R.string.wc_festival_fare_loc) + "\n\n" + getString(R.string.wc_festival_fare_hours));
    	((TextView) this.findViewById(R.id.wc_liquid_assets_info)).setText(getString(R.string.wc_liquid_assets_loc) + "\n\n" + getString(R.string.wc_liquid_assets_hours));
    	((TextView) this.findViewById(R.id.wc_ml_info)).setText(getString(R.string.wc_ml_loc) + "\n\n" + getString(R.string.wc_ml_hours));
    	((TextView) this.findViewById(R.id.wc_mudies_info)).setText(getString(R.string.wc_mudies_loc) + "\n\n" + getString(R.string.wc_mudies_hours));
    	((TextView) this.findViewById(R.id.wc_pas_lounge_info)).setText(getString(R.string.wc_pas_lounge_loc) + "\n\n" + getString(R.string.wc_pas_lounge_hours));
    	((TextView) this.findViewById(R.id.wc_pastry_plus_info)).setText(getString(R.string.wc_pastry_plus_loc));
    	((TextView) this.findViewById(R.id.wc_revelation_info)).setText(getString(R.string.wc_revelation_loc) + "\n\n" + getString(R.string.wc_revelation_hours));
    	((TextView) this.findViewById(R.id.wc_subway_info)).setText(getString(R.string.wc_subway_loc) + "\n\n" + getString(R.string.wc_subway_hours));
    	((TextView) this.findViewById(R.id.wc_tim_hortons_info)).setText(getString(R.string.wc_tim_hortons_loc));
    	((TextView) this.findViewById(R.id.wc_university_club_info)).setText(getString(R.string.wc_university_club_loc) + "\n\n" + getString(R.string.wc_university_club_hours));
    	((TextView) this.findViewById(R.id.wc_williams_info)).setText(getString(R.string.wc_williams_loc) + "\n\n" + getString(R.string.wc_williams_hours));
    }
 
    /**
     * The tapped view's id picks the key, and each key string matches its id name, e.g. a tap on
     * R.id.ml sends "ml". An id with no case leaves the bundle empty, and the menu screen is still
     * started, just without a restaurant extra.
     */
    public void imageClick(View view) {
		Bundle params = new Bundle();
		// The target screen is the same for every outlet; only the extra placed in params differs.
		Intent window = new Intent(view.getContext(), WatsCookinMenuView.class);

    	switch(view.getId()) {
    	case R.id.bon_appetit: {
    		params.putString("restaurant", "bon_appetit");
    		break;
    	}
    	case R.id.browsers: {
    		params.putString("restaurant", "browsers");
    		break;
    	}
    	case R.id.brubakers: {
    		params.putString("restaurant", "brubakers");
    		break;
    	}
    	case R.id.ceit: {
    		params.putString("restaurant", "ceit");
    		break;
    	}
    	case R.id.eye_opener: {
    		params.putString("restaurant", "eye_opener");
    		break;
    	}
    	case R.id.festival_fare: {
    		params.putString("restaurant", "festival_fare");
    		break;
    	}
    	case R.id.liquid_assets: {
    		params.putString("restaurant", "liquid_assets");
    		break;
    	}
    	case R.id.ml: {
    		params.putString("restaurant", "ml");
    		break;
    	}
    	case R.id.mudies: {
    		params.putString("restaurant", "mudies");
    		break;
    	}
    	case R.id.pas_lounge: {
    		params.putString("restaurant", "pas_lounge");
    		break;
    	}
    	case R.id.pastry_plus: {
    		params.putString("restaurant", "pastry_plus");
    		break;
    	}
    	case R.id.revelation: {
    		params.putString("restaurant", "revelation");
    		break;
    	}
    	case R.id.subway: {
    		params.putString("restaurant", "subway");
    		break;
    	}
    	case R.id.tim_hortons: {
    		params.putString("restaurant", "tim_hortons");
    		break;
    	}
    	case R.id.university_club: {
    		params.putString("restaurant", "university_club");
    		break;
    	}
    	case R.id.williams: {
    		params.putString("restaurant", "williams");
    		break;
    	}
    	}
    	
		// Extras are attached only after the switch has filled the bundle, so the started screen
		// receives the chosen key under "restaurant".
		window.putExtras(params);
		startActivity(window);
    }
}
