package solmelor.tools;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import solmelor.main.R;

/**
 * Screen helpers shared by the app's activities.
 */
public class SettingsServicesNMore {
	
	/**
	 * The header's text sizes are laid out for a screen whose short side is this wide.
	 */
	private static final float BASE_SCREEN_DP = 320f;
	
	private static final int TAB_SELECTED_COLOR = Color.parseColor("#C62828");
	private static final int TAB_UNSELECTED_COLOR = Color.parseColor("#424242");
	
	/**
	 * Scales the shared header's texts (app_name, status and notification) with the screen's
	 * short side, so the header fills the same share of any screen. Call after setContentView.
	 */
	public static void scaleHeader(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float scale = Math.min(dm.widthPixels, dm.heightPixels) / (BASE_SCREEN_DP * dm.density);
		scaleText(activity.findViewById(R.id.app_name), scale);
		scaleText(activity.findViewById(R.id.status), scale);
		scaleText(activity.findViewById(R.id.notification), scale);
	}
	
	private static void scaleText(View view, float scale) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
		}
	}
	
	/**
	 * Colours the current tab apart from the others.
	 */
	public static void setTabColor(TabHost tabHost) {
		TabWidget tabs = tabHost.getTabWidget();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(
					i == tabHost.getCurrentTab() ? TAB_SELECTED_COLOR : TAB_UNSELECTED_COLOR);
		}
	}
}
