package solmelor.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter that makes the text appear in the preferred font.
 * Only use this class for android's built-in array adapters, not
 * our custom ones.
 */
public class FontArrayAdapter<Type> {
	
	/**
	 * Gets the generic ArrayAdapter, but with the specified font and 
	 * text color for all of its items.
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 * @param font
	 * @param textColor
	 * @return
	 */
    public ArrayAdapter<Type> getFontArrayAdapter(Context context, int textViewResourceId, final Type[] objects, final Typeface font, final int textColor) {
    	// Create with the item type, e.g. new FontArrayAdapter<String>(). The casts require the
    	// row layout's root to be a TextView, as in Android's built-in simple layouts; any other
    	// root throws ClassCastException.
    	return new ArrayAdapter<Type>(context, textViewResourceId, objects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super may return a recycled convertView, so the font and colour are set on every
				// call, not only on new views.
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(font);
				((TextView) v).setTextColor(textColor);
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setTypeface(font);
				((TextView) v).setTextColor(textColor);
				return v;
			}
    	};
    }

    /**
     * Gets the generic ArrayAdapter, but with the specified font and 
     * text color for all of its items. (Provided for List options).
     * 
     * @param context
     * @param textViewResourceId
     * @param objects
     * @param font
     * @param textColor
     * @return
     */
    public ArrayAdapter<Type> getFontArrayAdapter(Context context, int textViewResourceId, final List<Type> objects, final Typeface font, final int textColor) {
    	// toArray returns a new Object[], and the unchecked cast passes because Type is erased.
    	// Later changes to the list do not reach the adapter.
    	return getFontArrayAdapter(context, textViewResourceId, (Type[]) objects.toArray(), font, textColor);
    }

    /**
     * Gets the generic ArrayAdapter, but with the specified font and 
     * black text for all of its items.
     * 
     * @param context
     * @param textViewResourceId
     * @param objects
     * @param font
     * @return
     */
    public ArrayAdapter<Type> getFontArrayAdapter(Context context, int textViewResourceId, final Type[] objects, final Typeface font) {
    	// Black text is the default when no colour is given.
    	return getFontArrayAdapter(context, textViewResourceId, objects, font, Color.BLACK);
    }

    /**
     * Gets the generic ArrayAdapter, but with the specified font and 
     * black text for all of its items. (Provided for List options).
     * 
     * @param context
     * @param textViewResourceId
     * @param objects
     * @param font
     * @return
     */
    public ArrayAdapter<Type> getFontArrayAdapter(Context context, int textViewResourceId, final List<Type> objects, final Typeface font) {
    	return getFontArrayAdapter(context, textViewResourceId, (Type[]) objects.toArray(), font, Color.BLACK);
    }
}
