package solmelor.ui.alertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import solmelor.main.R;

/**
 * Builder whose content is an inflated custom layout. Title and message go into that layout's text
 * views, not into the dialog's own title and message areas.
 */
public class WatAlertDialogBuilder extends AlertDialog.Builder {
	
	View mainView_;
		
	/**
	 * 
	 * @param context
	 * @param layoutResId - R.layout.your_custom_layout - must have both an alert_info_textview and an alert_title_textview
	 * for setTitle and setMessage to work properly
	 */
	public WatAlertDialogBuilder(Context context, int layoutResId){
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflated without a parent, so layout_ attributes on the layout's root are not applied.
		mainView_ = inflater.inflate(layoutResId,null);
		
		setView(mainView_);
		
		setInverseBackgroundForced(true);
	}

	/**
	 * set the alert's info message
	 * @param message - CharSequence to be displayed
	 * @return alert builder
	 */
	@Override
	public AlertDialog.Builder setMessage(CharSequence message){
		
		TextView info = (TextView) mainView_.findViewById(R.id.alert_info_textview);
		// If the layout lacks this id the call does nothing. Returning this keeps calls chainable.
		if(info != null){
			info.setText(message);
		}
		
		return this;
	}
	/**
	 * set the alert's message title.
	 * @param title - CharSequence to be displayed as the title of the alert.
	 * @return alert builder
	 */
	@Override
	public AlertDialog.Builder setTitle(CharSequence title){
		
		TextView titleView = (TextView) mainView_.findViewById(R.id.alert_title_textview);
		if(titleView != null){
			titleView.setText(title);
		}
		
		return this;
	}
}
