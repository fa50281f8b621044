/*
 * An Android list screen lets the user pick a term from a spinner, type a course search and browse
 * matching courses, with the data held in shared models. On creation it starts a term-list request
 * only when the term model has no readable terms, and it fills the spinner at once either way; the
 * request fills it again when it finishes. A search cleans up the typed text, stores it with the
 * chosen term in the schedule model, and runs a schedule request. When that request finishes, a
 * single result opens the detail screen directly and several results fill the list. Both request
 * tasks share requestBegun and requestFinished, which toggle the search button, a reused progress
 * dialog and the status text, and which read the jsonParseError_ flag that the background step
 * sets.
 */
package solmelor.undergradschedule;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.main.R;
import solmelor.tools.FontArrayAdapter;
import solmelor.tools.FontHolder;
import solmelor.tools.SettingsServicesNMore;
import solmelor.ui.progressdialog.WatProgressDialog;

public class UndergradScheduleActivity extends ListActivity {
	public final static int NO_NOTIFICATION = 0;
	public final static int DIALOG_UNABLE_TO_CONNECT_ID = 0;
	/**
	 * Spinner index picked by default when there are at least two entries. A single placeholder
	 * entry keeps the spinner's own default.
	 */
	public static final int DEFAULT_TERM_SELECTION = 1;
	private ScheduleResultsModel scheduleModel_;
	private TermListModel termsListModel_;
	/**
	 * True from the term task's pre-execute step until its post-execute step, so populateSpinner
	 * can tell a fetch still in progress from one that failed.
	 */
	private boolean termRequestLoading_;
	private ProgressDialog progressDialogue_;
	/**
	 * Set by either task's background step when parsing throws; requestFinished reports it and
	 * then clears it, so the next request starts without it.
	 */
	private boolean jsonParseError_;
	/**
	 * Sent to the detail screen, and becomes true after the first time that screen is opened.
	 */
	private boolean seenSwipeMessage_;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.us);
		SettingsServicesNMore.scaleHeader(this);

		((TextView) findViewById(R.id.app_name))
				.setText(R.string.us_app_name);

		seenSwipeMessage_ = false;
		scheduleModel_ = ScheduleResultsModel.getInstance();
		termsListModel_ = TermListModel.getInstance(this);

		// If the model already holds terms, no request runs. Otherwise populateSpinner below shows
		// a loading placeholder until TermListRequest calls it again.
		if (termsListModel_.getReadableTermsList() == null) {
			new TermListRequest().execute();
		}

		populateSpinner();
	}

	@Override
	public void onDestroy() {
		// requestFinished only hides the reused dialog, so it is dismissed here.
		if (progressDialogue_ != null)
			progressDialogue_.dismiss();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void populateSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.term_spinner);
		List<String> terms = termsListModel_.getReadableTermsList();
		// Without terms the spinner shows one placeholder. If no request is loading, the fetch
		// failed, so search is disabled and a notice is shown.
		if (terms == null) {
			terms = new ArrayList<String>();
			if (termRequestLoading_)
				terms.add(getString(R.string.loading));
			else {
				terms.add(getString(R.string.us_na));
				findViewById(R.id.search_button).setEnabled(false);
				((TextView) findViewById(R.id.notification))
						.setText(R.string.us_unable_to_get_terms);
				((TextView) findViewById(R.id.notification))
						.setVisibility(TextView.VISIBLE);
			}
		}

		ArrayAdapter<String> adapter = new FontArrayAdapter<String>()
				.getFontArrayAdapter(this,
						android.R.layout.simple_spinner_item, terms, FontHolder
								.getInstance().getFontLight());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// For example, with terms {A, B, C} index 1 (B) is selected. With one placeholder, 1 < 1
		// fails and the selection is left alone.
		if (DEFAULT_TERM_SELECTION < terms.size())
			spinner.setSelection(DEFAULT_TERM_SELECTION);
	}

	public void search(View view) {
		Spinner spinner = (Spinner) findViewById(R.id.term_spinner);
		EditText et = (EditText) findViewById(R.id.course_code_editText);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		// parseSearch returns null for invalid input and has already set the status and
		// notification messages.
		String search = parseSearch(et.getText().toString());
		if (search != null) {
			// The spinner position, taken from the readable list, indexes getTermsList, so both
			// lists must be in the same order.
			scheduleModel_.setRequestValues(search, termsListModel_
					.getTermsList().get(spinner.getSelectedItemPosition()));
			ScheduleRequest currentRequest_ = new ScheduleRequest();
			scheduleModel_.setAsyncTask(currentRequest_);
			currentRequest_.execute();
		} else {
			putStatusMessage(R.string.us_no_results);
		}

	}

	/**
	 * Keeps letters and whitespace, puts a space between a letter and a digit that follows it, and
	 * rejects anything else. For example, "cs135" gives "cs 135" and "cs 135" stays the same.
	 * "135" gives null, because the first digit arrives while the result is still empty, and
	 * "cs-135" gives null at the '-'. Empty input returns "" rather than null.
	 */
	private String parseSearch(String rawSearchString) {
		char c;
		String result = "";
		for (int i = 0; i < rawSearchString.length(); i++) {
			c = rawSearchString.charAt(i);
			if (Character.isLetter(c) || Character.isWhitespace(c)) {
				result += c;
			}
			// Digits must follow some text; a space separates letters from digits
			else if (Character.isDigit(c) && result.length() > 0) {
				char prevChar = result.charAt(result.length() - 1);
				if (Character.isLetter(prevChar))
					result += " ";
				result += c;
			} else {
				putStatusMessage(R.string.us_no_results);
				putNotificationMessage(R.string.us_invalid_string);
				return null;
			}
		}
		return result;
	}

	public void populateScheduleResultsList() {
		List<String> scheduleResults = scheduleModel_.getCourseCodeResults();
		// Null results show a notification. Exactly one result skips the list and opens its
		// details at index 0. Any other count, zero included, is put in the list.
		if (scheduleResults == null) {
			putNotificationMessage(R.string.us_no_results);
		} else {
			if (scheduleResults.size() == 1) {
				openClassScheduleView(0);
			} else {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.us_schedulelist_item, scheduleResults);
				setListAdapter(adapter);
			}
		}
	}

	/**
	 * Runs the schedule fetch off the UI thread. parsingUpdate publishes progress so the parsing
	 * status is set on the UI thread, and completion updates the controls before showing the
	 * results.
	 */
	private class ScheduleRequest extends AsyncTask<Void, Integer, Boolean>
			implements JSONDataFetcher.AsyncRequestTask {

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressUpdated();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			requestBegun();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			try {
				result = scheduleModel_.fireRequestForData();
			} catch (JSONException e) {
				// Only a flag is set here because this step does not run on the UI thread;
				// requestFinished turns it into a message.
				jsonParseError_ = true;
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			// Results are filled in even after a failure; whatever the model holds decides what is
			// shown.
			requestFinished(complete);
			populateScheduleResultsList();
		}

		@Override
		public void parsingUpdate() {
			publishProgress(0);
		}
	}

	/**
	 * Same flow as ScheduleRequest, except that it also drives termRequestLoading_ and fills the
	 * spinner instead of the list.
	 */
	private class TermListRequest extends AsyncTask<Void, Integer, Boolean>
			implements JSONDataFetcher.AsyncRequestTask {

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressUpdated();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			termRequestLoading_ = true;
			requestBegun();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			try {
				result = termsListModel_.open();
			} catch (JSONException e) {
				jsonParseError_ = true;
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			// Cleared before populateSpinner, so a failed fetch shows the "not available"
			// placeholder instead of "loading".
			termRequestLoading_ = false;
			requestFinished(complete);
			// Runs after requestFinished has enabled search, so a failed term fetch can disable it
			// again.
			populateSpinner();
		}

		@Override
		public void parsingUpdate() {
			publishProgress(0);
		}
	}

	public void putStatusMessage(int rID) {
		((TextView) findViewById(R.id.status)).setText(rID);
	}

	/**
	 * NO_NOTIFICATION (0) blanks and hides the notification; any other value is used as a string
	 * resource id.
	 */
	public void putNotificationMessage(int notification) {
		if (notification != NO_NOTIFICATION) {
			((TextView) findViewById(R.id.notification)).setText(notification);
			((TextView) findViewById(R.id.notification)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.notification)).setText(R.string.blank);
			((TextView) findViewById(R.id.notification)).setVisibility(View.GONE);
		}
	}

	private void progressUpdated() {
		putStatusMessage(R.string.parsing);
	}

	/**
	 * The dialog is built on the first request and reused after that.
	 */
	private void requestBegun() {
		findViewById(R.id.search_button).setEnabled(false);
		if (progressDialogue_ == null)
			buildProgressDialogue();
		progressDialogue_.setMessage(this.getString(R.string.loading));
		progressDialogue_.show();
		putStatusMessage(R.string.loading);
		putNotificationMessage(NO_NOTIFICATION);
	}

	/**
	 * A parse error overrides the server-unavailable message, and the flag is then cleared. A
	 * completed request without an error leaves the status blank.
	 */
	private void requestFinished(boolean complete) {
		findViewById(R.id.search_button).setEnabled(true);
		progressDialogue_.hide();
		putStatusMessage(R.string.blank);
		if (jsonParseError_) {
			putStatusMessage(R.string.us_no_results);
			jsonParseError_ = false;
		} else if (!complete) {
			putStatusMessage(R.string.server_unavailable);
		}
	}

	/**
	 * Pressing back while the dialog is showing finishes the whole screen.
	 */
	private void buildProgressDialogue() {
		progressDialogue_ = new WatProgressDialog(this,
				new WatProgressDialog.OnKeyBackListener() {
					public void backKeyPressed() {
						UndergradScheduleActivity.this.finish();
					}
				});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		openClassScheduleView(position);
	}

	/**
	 * Passes the result index and the swipe flag in a bundle under the intent extra key. The flag
	 * turns true afterwards, so only the first detail screen receives false.
	 */
	private void openClassScheduleView(int courseCodeIndex) {
		Intent details = new Intent(this, ClassScheduleView.class);
		Bundle bundle = new Bundle();
		bundle.putInt("courseCodeIndex", courseCodeIndex);
		bundle.putBoolean("seenSwipeMessage", seenSwipeMessage_);
		details.putExtra("android.intent.extra.INTENT", bundle);
		startActivity(details);
		seenSwipeMessage_ = true;
	}

	@Override
	public void onBackPressed() {
		// When results are showing, back clears them and returns to the search form; a second
		// press leaves the screen.
		if (getListAdapter() != null && !getListAdapter().isEmpty()) {
			setListAdapter(null);
		} else {
			super.onBackPressed();
		}
	}
}
