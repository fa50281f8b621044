/*
 * A Button that draws its text in the shared FontHolder's light typeface and defaults it to white.
 */
package solmelor.ui.buttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import solmelor.tools.FontHolder;

public class WatButtonLight extends Button {
	public WatButtonLight(Context context){
		super(context);
		this.setTypeface(FontHolder.getInstance().getFontLight());
		this.setTextColor(Color.parseColor("#FFFFFF"));
	}

	public WatButtonLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(FontHolder.getInstance().getFontLight());
		
		// Only an android:textColor written on the layout tag itself is seen here, so a colour
		// that comes from a style is replaced by white.
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textColor") == null) {
			this.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}
}
