/*
 * A non-cancelable ProgressDialog that shows the loading string. Its key listener swallows the
 * search key and, when a back-key listener was passed in, turns each back press into one
 * backKeyPressed call. With a null listener the back key goes to the dialog, which does not close
 * because it is not cancelable.
 */
package solmelor.ui.progressdialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import solmelor.main.R;

public class WatProgressDialog extends ProgressDialog {

	public static abstract class OnKeyBackListener {
		public abstract void backKeyPressed();
	}

	OnKeyBackListener backKeyListener_;

	public WatProgressDialog(Context context, OnKeyBackListener backKeyListener) {
		super(context);
		backKeyListener_ = backKeyListener;

		setCancelable(false);
		setMessage(context.getString(R.string.loading));

		setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
							return true; // consume the search key
						}

						// Repeats from a held key are skipped, and both the down and the up of the
						// first press are consumed, so the dialog itself never handles back while
						// a listener is set.
						if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
							if(backKeyListener_ != null){
								// One press sends a key down and a key up; the listener runs on the up.
								if(event.getAction() == KeyEvent.ACTION_UP)
									backKeyListener_.backKeyPressed();
								return true;
							}
						}

						// Any other key, or back with no listener, gets the dialog's default
						// handling.
						return false;
					}
				}
		);

	}	
}
