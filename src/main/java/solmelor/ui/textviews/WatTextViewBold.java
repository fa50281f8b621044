/*
 * A TextView in the shared FontHolder's bold typeface, black by default; when it is inflated from
 * XML, the black is applied only if the layout tag sets no android:textColor of its own.
 */
package solmelor.ui.textviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import solmelor.tools.FontHolder;

public class WatTextViewBold extends TextView {
	public WatTextViewBold(Context context){
		super(context);
		this.setTypeface(FontHolder.getInstance().getFontBold());
		this.setTextColor(Color.parseColor("#000000"));
	}
	
	public WatTextViewBold(Context context, AttributeSet attrs){
		super(context,attrs);
		this.setTypeface(FontHolder.getInstance().getFontBold());
		
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textColor") == null) {
			this.setTextColor(Color.parseColor("#000000"));
		}
	}
}
