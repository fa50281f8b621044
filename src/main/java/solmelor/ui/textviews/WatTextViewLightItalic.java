/*
 * A TextView in the shared FontHolder's light italic typeface with black text by default; the XML
 * constructor leaves the colour alone whenever the layout tag sets android:textColor itself.
 */
package solmelor.ui.textviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import solmelor.tools.FontHolder;

public class WatTextViewLightItalic extends TextView {
	public WatTextViewLightItalic(Context context){
		super(context);
		this.setTypeface(FontHolder.getInstance().getFontLightItalic());
		this.setTextColor(Color.parseColor("#000000"));
	}
	
	public WatTextViewLightItalic(Context context, AttributeSet attrs){
		super(context,attrs);
		this.setTypeface(FontHolder.getInstance().getFontLightItalic());
		
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textColor") == null) {
			this.setTextColor(Color.parseColor("#000000"));
		}
	}
}
