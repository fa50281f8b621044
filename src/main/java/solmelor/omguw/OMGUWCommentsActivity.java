/*
 * Shows one post with its comment feed and sends new comments off to a browser page. onCreate
 * reads the post's fields and URLs from the bundle stored under Intent.EXTRA_INTENT, then starts
 * FeedFetcher on the RSS form of the comment feed. FeedFetcher downloads on a background thread,
 * then on the UI thread turns each item into an OMGUWComment, adds it to feedItems and calls
 * displayFeed, which inflates one numbered row per comment. The submit button shows a progress
 * dialog and runs SubmitComment, which opens the external comment URL with the typed text
 * attached.
 */
package solmelor.omguw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tinymission.rss.Feed;
import com.tinymission.rss.Item;
import com.tinymission.rss.Reader;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import solmelor.main.R;
import solmelor.tools.SettingsServicesNMore;

public class OMGUWCommentsActivity extends Activity {
    
	/**
	 * Pattern for the date in each row's "Posted by" line.
	 */
	private static final String OMG_COMMENTS_DATE_FORMAT = "d MMM yyyy HH:mm:ss z";
    /**
     * Holds comments in display order; addFeedItem puts each new one at the front, so the feed's
     * order ends up reversed.
     */
    private LinkedList<OMGUWComment> feedItems = null;
    private Bundle bundle;
    private String commentsUrl, commentsExternalUrl, postID;
	public String LOGTAG = "OMGUWCommentsActivity";
	/**
	 * Sent as the max-results query parameter, so at most 500 comments are requested.
	 */
	private int  maxResultsFetched = 500;
	ProgressDialog submitCommentDialog = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.omg_uw_comments);
		SettingsServicesNMore.scaleHeader(this);
		TextView appName = (TextView)findViewById(R.id.app_name);
		appName.setText(R.string.omg_uw_comments_app_name);
		
		// getBundleExtra returns null when the extra is absent, and the getString calls below
		// would then throw, so callers must always supply this bundle.
		bundle = getIntent().getBundleExtra(Intent.EXTRA_INTENT);
		((TextView)findViewById(R.id.omgItemTitle)).setText(bundle.getString("title"));
		((TextView)findViewById(R.id.omgItemContent)).setText(bundle.getString("content"));
		((TextView)findViewById(R.id.omgItemComments)).setText(bundle.getString("num_comments"));
		
		commentsUrl = bundle.getString("comments");
		commentsExternalUrl = bundle.getString("comments_external");
		postID = bundle.getString("id");
		feedItems = new LinkedList<OMGUWComment>();

		((TextView)findViewById(R.id.status)).setText(R.string.omg_uw_loading);
		// For example, commentsUrl ".../comments/default" becomes
		// ".../comments/default?alt=rss&max-results=500", which assumes commentsUrl carries no
		// query string of its own.
		new FeedFetcher().execute(commentsUrl + "?alt=rss&max-results=" + maxResultsFetched);
	}
	
	private void addFeedItem(OMGUWComment item) {
		Log.d(LOGTAG,"New Feed Entry:\n" + item.toString());
		// Inserting at index 0 reverses the order: feed items A, B, C are stored as C, B, A, so
		// the last feed item is shown as #1.
		feedItems.add(0, item);	
	}

	@SuppressLint("ParserError")
	private void displayFeed() {
		// With no comments the container is left as it was.
		if (feedItems.size() != 0) {
			LinearLayout container = (LinearLayout)findViewById(R.id.omg_uw_comments_view);
			//clear any previous items
			container.removeAllViews();
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
			// Only the first row hides its spacer, so there is no gap above the top comment.
			boolean ignoreFirstSpacer = true;
			// Starts at -1 and is incremented before use, so the first row gets index 0 and is
			// labelled "#1".
			int i = -1;
			for (Iterator<OMGUWComment> iter = feedItems.iterator(); iter.hasNext();) {
				i++;
				OMGUWComment currItem = iter.next();
				View v  = layoutInflater.inflate(R.layout.omg_uw_comment, container, false);
				
	           	if(ignoreFirstSpacer){
	           		ignoreFirstSpacer = false;
	           		v.findViewById(R.id.omgSpacer).setVisibility(View.GONE);
	           	}
	           	
	           	TextView  commentContent = (TextView)v.findViewById(R.id.omgCommentContent);
	           	commentContent.setText(currItem.getContent());
	           	commentContent.setTextColor(Color.BLACK);
	           	
				TextView commentSays = (TextView)v.findViewById(R.id.omgCommentSays);
	           	commentSays.setText("Posted by: " + currItem.getAuthor() + ", " +
	           			OMGUWActivity.formatOmgDate(currItem.getPublishedDate(), OMG_COMMENTS_DATE_FORMAT));
	        	commentSays.setTextColor(Color.BLACK);
	        	
	        	TextView commentNumber = (TextView)v.findViewById(R.id.omgCommentNumber);
	        	commentNumber.setText("#" + (i + 1));
	        	commentNumber.setTextColor(Color.GRAY);
		         
	        	container.addView(v);
			}
		}
	}
	
	/**
	 * Submit the typed comment through the blogger comment page
	 */
	public void submitComment() {
		// Kept in a field so that SubmitComment.onPostExecute can close it.
		submitCommentDialog = new ProgressDialog(this);
		submitCommentDialog.setCancelable(true);
		submitCommentDialog.setMessage(getString(R.string.omg_uw_submitting_comment));
		submitCommentDialog.show();
		// The text is read here on the UI thread and handed to the task, because views must not be
		// touched from doInBackground.
		new SubmitComment(commentsExternalUrl, postID, ((EditText)findViewById(R.id.omg_uw_comment_edittext)).getText().toString()).execute();
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.submit_button:
				submitComment();
				break;
		}
	}
	
	private class SubmitComment extends AsyncTask<Void, Void, Boolean> {
		
		String commentsExternalUrl;
		String postID;
		String commentText;

		public SubmitComment(String commentsExternalUrl, String postID, String commentText) {
			this.commentsExternalUrl = commentsExternalUrl;
			this.postID = postID;
			this.commentText = commentText;
			Log.d(LOGTAG,"Submit Comment - URL: " + commentsExternalUrl + " || Post ID: " + postID + " || Text: " + commentText);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return submitCommentVIABlogger();
		}
		
		/**
		 * Use another activity to post comments.  
		 * The external URL comes pre-loaded with the URL required to do so as a hack.
		 */
		private boolean submitCommentVIABlogger() {
			// The post body is added with "&postBody=", so commentsExternalUrl must already hold a
			// query string. The text is percent-encoded and followed by two encoded carriage
			// returns and a signature, so "hi there" gives "&postBody=hi%20there%0D%0D-- Posted
			// from SolmeLor".
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(commentsExternalUrl + "&postBody=" + Uri.encode(commentText) + "%0D%0D-- Posted from SolmeLor"));
			OMGUWCommentsActivity.this.startActivity(browserIntent);
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean status) {
			//hide the progress bar
			submitCommentDialog.hide();
			submitCommentDialog.dismiss();
			// On success the edit box is cleared so that the same text is not sent twice.
			if (status) {
				// successful
				Toast.makeText(getApplicationContext(),R.string.omg_uw_moving_to_comment_page, Toast.LENGTH_LONG).show();
				((EditText)findViewById(R.id.omg_uw_comment_edittext)).setText(R.string.blank);
			} else {
				//failure
				Toast.makeText(getApplicationContext(),R.string.omg_uw_comment_failed, Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Private class to retrieve data about a feed's comments
	 */
	class FeedFetcher extends AsyncTask<String, OMGUWComment, Void> {
		/**
		 * The downloaded feed
		 */
		Feed feed = null;

		@Override
		protected Void doInBackground(String... url) {
			// Any failure, such as a bad URL or a network or parse error, is only logged, and feed
			// stays null for onPostExecute.
			try {
				Log.d(LOGTAG,"Loading comments from URL: " + url[0]);
				URL feedUrl = new URL(url[0]);
				Reader reader = new Reader(feedUrl.toString());
				feed = reader.fetchFeed();
			} catch (Exception e) {
				Log.d("CommentFeed", String.valueOf(e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void a) {
			// A null feed means the download failed, so the activity shows a message and closes
			// instead of rendering.
			if (feed != null) {
				//convert feed item to OMG comment
				for (Iterator<Item> iterator = feed.getItems().listIterator(); iterator.hasNext();) {
					Item entry = iterator.next();
					// The author is taken between the first "(" and the first ")", so "a (b)"
					// gives "b". An author without ")" runs to its end, so a plain name stays whole.
					OMGUWComment newComment = new OMGUWComment(Html.fromHtml(entry.getTitle()).toString(),
							entry.getPubDate(),
							entry.getAuthor().substring(entry.getAuthor().indexOf("(")+1,
									(entry.getAuthor() + ")").indexOf(")")),
							Html.fromHtml(entry.getDescription()).toString());
					addFeedItem(newComment);
				}
				TextView updateTime = (TextView)findViewById(R.id.status);
				// The status line shows the date of this load, formatted in the default locale,
				// with no time.
				DateFormat formatter = DateFormat.getDateInstance();
				updateTime.setText(formatter.format(new Date()));
				// An empty feed turns the loading text into a "no comments" message; otherwise the
				// loading view is hidden.
				if(feedItems.size() == 0){
					((TextView)findViewById(R.id.omg_uw_comments_loading)).setText(R.string.omg_uw_no_comments);
				} else {
					findViewById(R.id.omg_uw_comments_loading).setVisibility(View.GONE);
				}
				// Runs only after feedItems is filled, so the rows reflect the whole download.
				displayFeed();
			} else {
				Toast.makeText(OMGUWCommentsActivity.this,"There was an error getting the feed. Please try again later.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
