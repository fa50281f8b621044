/*
 * A WatTextViewBasic drawn on the red_square_object background with white text, replacing the
 * parent's black default; from XML, white is set only when the tag has no android:textColor of its
 * own.
 */
package solmelor.ui.textviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import solmelor.main.R;

public class WatRedTextViewBasic extends WatTextViewBasic {
	public WatRedTextViewBasic(Context context){
		super(context);
		
		setBackgroundResource(R.drawable.red_square_object);
		this.setTextColor(Color.parseColor("#FFFFFF"));
	}
	
	public WatRedTextViewBasic(Context context, AttributeSet attrs){
		super(context,attrs);
		
		setBackgroundResource(R.drawable.red_square_object);
		
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textColor") == null) {
			this.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}
}
