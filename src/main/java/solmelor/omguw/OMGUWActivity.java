/*
 * Shows four Atom feeds in tabs, each with its own list view, and lets the user post a short
 * message through a multipart HTTP form. onCreate builds the tabs, mapping each tab tag to a feed,
 * then starts one background load per feed. Each load first fills the list from the model's saved
 * copy and then asks the model for a fresh one, recording loading, success or failure per feed in
 * loadingFeeds_. The status line follows the current tab's entry, and switching to a failed tab
 * starts a new load. Tapping a row opens the comments screen with that item's fields.
 */
package solmelor.omguw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import solmelor.main.R;
import solmelor.tools.AtomFeed;
import solmelor.tools.SettingsServicesNMore;

public class OMGUWActivity extends Activity
{
    /**
     * Parse pattern for ISO-style timestamps with milliseconds and a numeric zone offset; Z
     * accepts forms like -0800.
     */
    private final static String OMG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Output patterns: a time of 14:07 renders as 02:07 PM under TIME_OUTPUT_FORMAT, and the date
     * pattern puts the abbreviated month and the day in front of it.
     */
    private final static String DATE_OUTPUT_FORMAT = "MMM dd hh:mm a";
    private final static String TIME_OUTPUT_FORMAT = "hh:mm a";
    private final static String OMG_SUBMIT_URL = "http://www.emailmeform.com/builder/form/YOUR_FORM_ID";

    /**
     * Per-feed load state. A feed with no entry in loadingFeeds_ has no task yet, and updateStatus
     * then shows a blank status.
     */
    enum STATUS {loading, load_success, load_failed};

    private Map<OMGUWModel.FEED, STATUS> loadingFeeds_;
    /**
     * Maps each tab tag (the lower-cased tab label) to its feed. addTab fills it, and updateStatus
     * and the tab-change listener read it, so tags must be unique.
     */
    private Map<String, OMGUWModel.FEED> tabs_;
    private TabHost tabHost_;
    private OMGUWModel model_;

    /**
     * Parses date with format_str and compares year and day-of-year with the device clock in the
     * default time zone. A same-day post yields something like "Today at 02:07 PM", and any other
     * day gives the month-day-time form. On a parse failure the stack trace is printed and an
     * empty string is returned.
     */
    public static String formatOmgDate(String date, String format_str) {
        DateFormat format = new SimpleDateFormat(format_str);
        DateFormat time_format = new SimpleDateFormat(TIME_OUTPUT_FORMAT);
        DateFormat date_format = new SimpleDateFormat(DATE_OUTPUT_FORMAT);

        // Store current date in today
        Calendar today = new GregorianCalendar();
        today.setTime(new Date());

        // Store date parameter in postDate
        Calendar postDate = new GregorianCalendar();
        String out = "";
        try {
            postDate.setTime(format.parse(date));
            // Check if post was today
            if (today.get(Calendar.YEAR) == postDate.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == postDate.get(Calendar.DAY_OF_YEAR)) {
                out = "Today at " + time_format.format(postDate.getTime());
            } 
            else {
                out = date_format.format(postDate.getTime());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return out;
    }

    public OMGUWActivity() {
        super();
        model_ = OMGUWModel.getInstance(this);

        // Both maps are wrapped synchronized. loadingFeeds_ starts empty, so every feed reads as
        // not yet loading.
        loadingFeeds_ = Collections.synchronizedMap(new EnumMap<OMGUWModel.FEED, STATUS>(OMGUWModel.FEED.class));
        tabs_ = Collections.synchronizedMap(new HashMap<String, OMGUWModel.FEED>());
    }

    /**
     * Turns the current tab's feed state into a status string. Loading shows the loading text;
     * success or no record shows blank; failure shows server-unavailable, which putStatusMessage
     * also turns into a visible notification.
     */
    private void updateStatus() {
        // check the loading status of the current tab's feed
        OMGUWModel.FEED key = tabs_.get(tabHost_.getCurrentTabTag());
        STATUS s = null;
        if (key != null) {
            s = loadingFeeds_.get(key);
        }
        
        if (s != null) {
            switch (loadingFeeds_.get(key)) { 
            case loading:
                putStatusMessage(R.string.loading);
                break;
            case load_success:
                putStatusMessage(R.string.blank);
                break;
            case load_failed:
                putStatusMessage(R.string.server_unavailable);
                break;
            }
        } else {
            putStatusMessage(R.string.blank);
        }
    }
    
    /**
     * Rebinds the feed's list view to a new adapter over the model's current items. If the model
     * has no feed yet, the list is left as it is. The switch picks the ListView declared as that
     * feed's tab content.
     */
    private void populateList(OMGUWModel.FEED key) {
        AtomFeed feed = model_.getFeed(key);
        int listViewResId = -1;
        
        switch (key) {
        case omgs:
            listViewResId = R.id.omgs;
            break;
        case mcs:
            listViewResId = R.id.mcs;
            break;
        case overheards:
            listViewResId = R.id.overheards;
            break;
        case ask:
            listViewResId = R.id.ask;
            break;
        }
        
        if (feed != null) {
            AtomFeedItemAdapter adapter = new AtomFeedItemAdapter(this, R.layout.omg_uw_item, model_.getFeed(key).getItems());
            ((ListView) findViewById(listViewResId)).setAdapter(adapter);
        }        
    }

    @Override public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omg_uw);

        //scale the header to the device
        SettingsServicesNMore.scaleHeader(this);
        
        ((TextView) findViewById(R.id.app_name)).setText(R.string.omg_uw_app_name);
        buildTabbedView();

        EditText submissionBox = (EditText) findViewById(R.id.submit_omg_editText);
        submissionBox.setOnFocusChangeListener(new SubmitFocusListener());
        submissionBox.setOnEditorActionListener(new SubmitEditorActionListener());
        // The four loads run as separate tasks, and each one updates only its own feed's state and
        // list.
        new OMGLoadingTask().execute(OMGUWModel.FEED.omgs);
        new OMGLoadingTask().execute(OMGUWModel.FEED.mcs);
        new OMGLoadingTask().execute(OMGUWModel.FEED.overheards);
        new OMGLoadingTask().execute(OMGUWModel.FEED.ask);
    }

    private void buildTabbedView() {
        tabHost_ = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is needed before addTab on a TabHost looked up by id rather than hosted in a
        // TabActivity.
        tabHost_.setup();
        // Tabs are added in getFeedIndex order, so a tab's position equals its feed index.
        // SubmitFocusListener relies on this when it indexes the initial-text array by current
        // tab.
        addTab(tabHost_, R.id.omgs, OMGUWModel.FEED.omgs);
        addTab(tabHost_, R.id.mcs, OMGUWModel.FEED.mcs);
        addTab(tabHost_, R.id.overheards, OMGUWModel.FEED.overheards);
        addTab(tabHost_, R.id.ask, OMGUWModel.FEED.ask);

        tabHost_.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                OMGUWModel.FEED key = tabs_.get(tabId);
                TextView title = (TextView) findViewById(R.id.app_name);
                EditText submissionBox = (EditText) findViewById(R.id.submit_omg_editText);  
                // Any draft is dropped on a tab change, and the hint and header title come from
                // their arrays at the feed's index.
                submissionBox.setText("");
                submissionBox.setHint(getResources().getStringArray(R.array.omg_uw_submit_hints)[getFeedIndex(key)]);
                title.setText(getResources().getStringArray(R.array.omg_uw_feed_titles)[getFeedIndex(key)]);

                updateStatus();
                
                // Only a failed feed is retried here; a feed that is still loading or already
                // loaded is left alone.
                if (loadingFeeds_.get(key) == STATUS.load_failed) {
                    new OMGLoadingTask().execute(key);
                }
            }
        });
    }    

    /**
     * Gives the index into the tab-label, submit-hint, feed-title and initial-text string arrays,
     * so those arrays must list feeds in this order.
     */
    private int getFeedIndex(OMGUWModel.FEED key) {
        switch (key) {
        case omgs:
            return 0;
        case mcs:
            return 1;
        case overheards:
            return 2;
        case ask:
            return 3;
        }
        
        return 4;
    }
    
    public void addTab(TabHost tabHost, int stackId, OMGUWModel.FEED key) {
        // Make label
        String title = getResources().getStringArray(R.array.omg_uw_tabs)[getFeedIndex(key)];

        // Make View
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated layout becomes the tab's indicator, and the label goes into its text view.
        View tabIndView = inflater.inflate(R.layout.omg_uw_tabs_bg, null);
        ((TextView) tabIndView.findViewById(R.id.tabsText)).setText(title);

        // The lower-cased label is the tab tag, so a label such as "Ask" gives the tag "ask". This
        // tag is passed to onTabChanged and looked up in tabs_.
        String tag = title.toLowerCase();

        tabs_.put(tag, key);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabIndView).setContent(stackId));
    }

    private void putStatusMessage(int rID) {
        ((TextView) findViewById(R.id.status)).setText(rID);

        // Only the failure message also reveals the notification view; other messages just set the
        // status text.
        if (rID == R.string.server_unavailable) {
            ((TextView) findViewById(R.id.notification)).setText(R.string.omg_uw_failed_to_load);
            ((TextView) findViewById(R.id.notification)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds feed items to rows of the given layout and keeps its own reference to the list for
     * position lookups.
     */
    private class AtomFeedItemAdapter extends ArrayAdapter<AtomFeed.AtomFeedItem> {
        List<AtomFeed.AtomFeedItem> objects_;
        int itemViewResourceId_;

        public AtomFeedItemAdapter(Context context, 
                int textViewResourceId, List<AtomFeed.AtomFeedItem> objects) {
            super(context, textViewResourceId, objects);
            this.objects_ = objects;
            this.itemViewResourceId_ = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final AtomFeed.AtomFeedItem item;

            // Reuses convertView when one is given and inflates a row only when the list has none
            // to recycle.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(itemViewResourceId_, null);
            }

            TextView titleText = (TextView) v.findViewById(R.id.omgItemTitle);
            TextView contentText = (TextView) v.findViewById(R.id.omgItemContent);
            TextView commentsText = (TextView) v.findViewById(R.id.omgItemComments);

            item = objects_.get(position);

            if (item != null) {
                titleText.setText(item.title);
                contentText.setText(getOmgHtmlContent(item.content));
                commentsText.setText(item.num_comments);                
            }

            // The listener is replaced on each bind, so a recycled row opens the item it now
            // shows, captured in the final local item.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent comments = new Intent(getApplicationContext(), OMGUWCommentsActivity.class);
                    Bundle bundle = new Bundle();

                    bundle.putString("title", item.title);
                    bundle.putString("content", getOmgHtmlContent(item.content));
                    bundle.putString("comments", item.comments);
                    bundle.putString("comments_external", item.comments_external);
                    bundle.putString("id", item.id);
                    bundle.putString("num_comments", item.num_comments);

                    // All fields travel in one Bundle under Intent.EXTRA_INTENT, the key the
                    // comments screen reads them from. Content is sent already stripped to plain
                    // text.
                    comments.putExtra(Intent.EXTRA_INTENT, bundle);
                    startActivity(comments);
                }
            });
            return v;
        }

        private String getOmgHtmlContent(String content) {
            // Removes each div element non-greedily, from "<div" to the first "/div>" on the same
            // line (. does not match newlines), then converts the remaining HTML to plain text;
            // "a<div>x</div><b>b</b>" becomes "ab".
            return Html.fromHtml(content.replaceAll("<div.*?/div>", "")).toString();
        }
    }

    /**
     * Loads the one feed passed as the first execute argument and records its outcome in
     * loadingFeeds_.
     */
    private class OMGLoadingTask extends AsyncTask<OMGUWModel.FEED, Void, Boolean> {
        private OMGUWModel.FEED key_;
        
        @Override protected Boolean doInBackground(OMGUWModel.FEED... params) {
            key_ = params[0];
            // The first progress report marks the feed loading and shows whatever the model
            // already holds, before the file is read.
            publishProgress();
            boolean complete = model_.loadFeedFromFile(0L, key_);
            // The second report shows the items just read from the file while the network request
            // runs.
            publishProgress();
            // The |= assignment always evaluates requestNewFeed, so a fresh request is made even
            // after a cache hit. The task succeeds if either source returned true.
            complete |= model_.requestNewFeed(key_);
            return complete;
        }
        
        @Override protected void onProgressUpdate(Void... values) {
            // Each progress report resets the state to loading, so the feed stays loading until
            // onPostExecute records the result.
            loadingFeeds_.put(key_, STATUS.loading);
            updateStatus();
            populateList(key_);
            super.onProgressUpdate(values);
        }
        
        @Override protected void onPostExecute(Boolean complete) {
            // Update the internal record
            if (complete) {
                loadingFeeds_.put(key_, STATUS.load_success);
            } else {
                loadingFeeds_.put(key_, STATUS.load_failed);
            }
            
            // Reflect the status change
            updateStatus();
            
            // Refresh the displayed list
            populateList(key_);
            
            super.onPostExecute(complete);
        }
    }

    /**
     * The form post is sent in the background, and its outcome is shown when it returns. An empty
     * box does nothing.
     */
    public void submit(View view) {
        EditText submissionBox = (EditText) findViewById(R.id.submit_omg_editText);
        String message = submissionBox.getText().toString();

        if (message.length() > 0) {
            final HttpClient httpclient = new DefaultHttpClient();
            final HttpPost post = new HttpPost(OMG_SUBMIT_URL);

            MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
                // element_0 carries the message text and element_counts a field count of one. If
                // StringBody rejects its charset, the trace is printed and the post is still sent
                // with whatever parts were added.
                reqEntity.addPart("element_0", new StringBody(message));
                reqEntity.addPart("element_counts", new StringBody("1"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            post.setEntity(reqEntity);
            
            // The post runs off the UI thread with a client created for this one request. The
            // finally block shuts that client down whether the request succeeds or throws, and
            // only HTTP 200 counts as success.
            new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        HttpResponse response = httpclient.execute(post);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            success = true;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        success = false;
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                    return success;
                }

                @Override protected void onPostExecute(Boolean success) {
                    if (success) {
                        Toast.makeText(OMGUWActivity.this, getText(R.string.omg_uw_submission_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(OMGUWActivity.this, getText(R.string.omg_uw_submission_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
            
            // The box is cleared and unfocused right away, without waiting for the result.
            // Clearing focus also hides the submit button through SubmitFocusListener.
            submissionBox.setText("");
            submissionBox.clearFocus();
            
            // Close the keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(submissionBox.getWindowToken(), 0);
        }
    }

    private class SubmitFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {            
            TextView tv = (TextView) v;
            
            if (hasFocus) {                
                // An empty box is prefilled with the current tab's initial text plus a newline;
                // existing text is kept.
                if (tv.getText().length() == 0) {
                    int selectedTab = tabHost_.getCurrentTab();
                    tv.append(getResources().getStringArray(R.array.omg_uw_initial_text)[selectedTab] + "\n");
                }
                findViewById(R.id.omg_submit_button).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.omg_submit_button).setVisibility(View.GONE);
            }
        }
    }
    
    private class SubmitEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            
            // Send from the keyboard goes through the submit button's click, so both paths run the
            // same handler. Other actions return false and get the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                findViewById(R.id.omg_submit_button).performClick();
                handled = true;
            }
            
            return handled;
        }
    }
}
