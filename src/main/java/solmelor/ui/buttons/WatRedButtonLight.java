/*
 * A WatButtonLight with the red_square_button drawable as its background, set after the parent
 * constructor has applied the light font and white text.
 */
package solmelor.ui.buttons;

import android.content.Context;
import android.util.AttributeSet;

import solmelor.main.R;

public class WatRedButtonLight extends WatButtonLight {
	
	public WatRedButtonLight(Context context){
		super(context);
		setBackgroundResource(R.drawable.red_square_button);
	}
	
	public WatRedButtonLight(Context context, AttributeSet attr) {
		super(context, attr);
		setBackgroundResource(R.drawable.red_square_button);
	}
	
}
