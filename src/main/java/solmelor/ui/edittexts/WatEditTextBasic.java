/*
 * An EditText whose typeface comes from the shared FontHolder's basic font in both the code and
 * XML constructors; the text colour is left to the platform and the layout.
 */
package solmelor.ui.edittexts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import solmelor.tools.FontHolder;

public class WatEditTextBasic extends EditText {
	public WatEditTextBasic(Context context){
		super(context);
		this.setTypeface(FontHolder.getInstance().getFontBasic());
	}

	public WatEditTextBasic(Context context, AttributeSet attrs){
		super(context, attrs);
		this.setTypeface(FontHolder.getInstance().getFontBasic());
	}

}
