/*
 * Tests the OMG UW screens, with network access switched by the Offline rule. It covers the tabbed
 * feed lists, with their status line and failure notice, reloading on a tab change, and serving a
 * list from cache when offline. It also covers posting from the text box, the comments screen and
 * its hand-off of a comment to the browser, and AtomFeedReader on hand-written feeds that lack
 * optional parts. Each screen is reached from the main menu through SolmeLorMainMenuTest.open. The
 * row helper waits until a list shows a given post before returning its view.
 */
package solmelor.omguw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import solmelor.Offline;
import solmelor.StartApp;
import solmelor.Wait;
import solmelor.main.R;
import solmelor.main.SolmeLorMainMenuTest;
import solmelor.tools.AtomFeed;
import solmelor.tools.AtomFeedReader;

@RunWith(RobolectricTestRunner.class)
public class OMGUWTest {
	/**
	 * network.down and network.up switch access within a test. showsFeedsAndSwitchesTabs relies on
	 * the network being reachable without calling up.
	 */
	@Rule
	public final Offline network = new Offline();

	private static Activity openFromMenu() throws Exception {
		// Launches the app, presses the OMG UW button and returns the feed screen built from the
		// intent that button started.
		return SolmeLorMainMenuTest.open(StartApp.launch(), R.id.omg_uw_btn);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * As these tests use them, tab 1 holds the mcs list, tab 2 another feed and tab 3 the ask
	 * list.
	 */
	private static void tab(Activity a, int index) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
	}

	/** The row of the post with this title, once the list shows it. */
	private static View row(Activity a, int list, String title) {
		ListView l = a.findViewById(list);
		// A one-element array lets the lambda hand the view out, because a captured local must be
		// effectively final.
		View[] found = new View[1];
		Wait.until(() -> {
			ListAdapter items = l.getAdapter();
			// The adapter may still be null or hold an earlier load, so it is read again on every
			// check. If several items share the title, the last one found is kept.
			for (int k = 0; items != null && k < items.getCount(); k++)
				if (((AtomFeed.AtomFeedItem) items.getItem(k)).title.equals(title)) found[0] = items.getView(k, null, l);
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void showsFeedsAndSwitchesTabs() throws Exception {
		Activity omg = openFromMenu();
		View post = row(omg, R.id.omgs, "OMG #2040");
		assertEquals("OMG the geese outside MC have started charging at people again.", text(post, R.id.omgItemContent));
		assertEquals("1 comment", text(post, R.id.omgItemComments));
		// An empty status line means that loading has finished without an error.
		Wait.until(() -> text(omg.getWindow().getDecorView(), R.id.status).isEmpty());

		// Switching to tab 3 changes the header title and the box's hint as well as the list.
		tab(omg, 3);
		assertEquals("OMG UW Ask", text(omg.getWindow().getDecorView(), R.id.app_name));
		assertEquals("Ask a question", ((EditText) omg.findViewById(R.id.submit_omg_editText)).getHint().toString());
		assertEquals("3 comments", text(row(omg, R.id.ask, "Ask #301"), R.id.omgItemComments));
	}

	@Test
	public void failedLoadShowsErrorReloadsOnTabChangeAndCacheServesOffline() throws Exception {
		// Starting offline makes the first load fail. The tab-3 list then shows the
		// server-unavailable status and the failed-to-load notice.
		network.down();
		Activity omg = openFromMenu();
		View screen = omg.getWindow().getDecorView();
		String failed = omg.getString(R.string.server_unavailable);
		tab(omg, 3);
		Wait.until(() -> text(screen, R.id.status).equals(failed));
		assertEquals(omg.getString(R.string.omg_uw_failed_to_load), text(screen, R.id.notification));
		assertEquals(View.VISIBLE, omg.findViewById(R.id.notification).getVisibility());

		network.up();
		tab(omg, 1);
		// Bringing the network back does not clear the error by itself. Right after the tab change
		// the status still holds the failure text, and it clears only when the reload finishes.
		assertEquals(failed, text(screen, R.id.status));
		Wait.until(() -> text(screen, R.id.status).isEmpty());
		row(omg, R.id.mcs, "MC #512");

		network.down();
		// A fresh screen opened offline fails on tab 2, yet tab 1 shows an empty status. The mcs
		// list loaded before is served from cache.
		Activity cached = openFromMenu();
		tab(cached, 2);
		Wait.until(() -> text(cached.getWindow().getDecorView(), R.id.status).equals(failed));
		tab(cached, 1);
		assertEquals("", text(cached.getWindow().getDecorView(), R.id.status));
	}

	@Test
	public void submitsAPostFromTheBoxAndIgnoresAnEmptyOne() throws Exception {
		Activity omg = openFromMenu();
		EditText box = omg.findViewById(R.id.submit_omg_editText);
		// Sending from the untouched box must do nothing, which is seen as no toast at all.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertNull(ShadowToast.getTextOfLatestToast());

		// Focus fills the box with the OMG: prefix and a line break, and shows the submit button.
		box.requestFocus();
		assertEquals("OMG:\n", box.getText().toString());
		assertEquals(View.VISIBLE, omg.findViewById(R.id.omg_submit_button).getVisibility());
		// nanoTime makes the message unique, so the later feed search cannot match a post from an
		// earlier run.
		String message = "a goose took my lunch at " + System.nanoTime();
		box.append(message);
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Wait.until(() -> omg.getString(R.string.omg_uw_submission_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", box.getText().toString());

		// A fresh screen reloads the feed. The wait ends only once some item's content equals the
		// sent text exactly.
		Activity again = openFromMenu();
		ListView list = again.findViewById(R.id.omgs);
		Wait.until(() -> {
			for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++)
				if (((AtomFeed.AtomFeedItem) list.getAdapter().getItem(k)).content.equals(message)) return true;
			return false;
		});
	}

	@Test
	public void rejectedPostShowsFailure() throws Exception {
		Activity omg = openFromMenu();
		EditText box = omg.findViewById(R.id.submit_omg_editText);
		// Unlike the untouched box, a box holding only spaces is still sent by the button. It ends
		// in the failure toast, and the box is cleared anyway.
		box.setText("   ");
		omg.findViewById(R.id.omg_submit_button).performClick();
		Wait.until(() -> omg.getString(R.string.omg_uw_submission_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", box.getText().toString());
	}

	@Test
	public void showsCommentsAndSendsOneToTheBrowser() throws Exception {
		Activity omg = openFromMenu();
		row(omg, R.id.omgs, "OMG #2041").performClick();
		// The comments screen is built from the intent that the row click started, which carries
		// the chosen post.
		Activity c = Robolectric.buildActivity(OMGUWCommentsActivity.class, shadowOf(omg).getNextStartedActivity()).setup().get();
		View screen = c.getWindow().getDecorView();
		assertEquals("OMG #2041", text(screen, R.id.omgItemTitle));
		assertEquals("2 comments", text(screen, R.id.omgItemComments));
		LinearLayout comments = c.findViewById(R.id.omg_uw_comments_view);
		// Comments load after the screen appears, so both rows must exist before they are read.
		Wait.until(() -> comments.getChildCount() == 2);
		assertEquals("#1", text(comments.getChildAt(0), R.id.omgCommentNumber));
		assertEquals("I was in that line, 25 minutes for a double-double.", text(comments.getChildAt(0), R.id.omgCommentContent));
		assertTrue(text(comments.getChildAt(0), R.id.omgCommentSays).startsWith("Posted by: Matt, "));
		assertEquals("#2", text(comments.getChildAt(1), R.id.omgCommentNumber));

		EditText box = c.findViewById(R.id.omg_uw_comment_edittext);
		box.setText("Same here & worse");
		c.findViewById(R.id.submit_button).performClick();
		Wait.until(() -> c.getString(R.string.omg_uw_moving_to_comment_page).equals(ShadowToast.getTextOfLatestToast()));
		Intent browser = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The body is percent-encoded: spaces become %20 and the ampersand %26, followed by two
		// %0D breaks and a signature. postID is matched as any run of digits.
		assertTrue(browser.getDataString(), browser.getDataString().matches(
				"http://www\\.blogger\\.com/comment\\.g\\?blogID=4963224913842751623&postID=\\d+&postBody=Same%20here%20%26%20worse%0D%0D-- Posted from SolmeLor"));
		assertEquals("", box.getText().toString());
	}

	@Test
	public void postWithoutCommentsAndUnreadableCommentFeed() throws Exception {
		Activity omg = openFromMenu();
		tab(omg, 1);
		row(omg, R.id.mcs, "MC #512").performClick();
		Activity c = Robolectric.buildActivity(OMGUWCommentsActivity.class, shadowOf(omg).getNextStartedActivity()).setup().get();
		// Post MC #512 has no comments, so the loading line turns into the no-comments text
		// instead of filling rows.
		Wait.until(() -> text(c.getWindow().getDecorView(), R.id.omg_uw_comments_loading).equals(c.getString(R.string.omg_uw_no_comments)));

		// A comments screen started directly with a feed address that cannot be read must finish
		// itself and toast an error.
		Bundle b = new Bundle();
		b.putString("comments", "http://www.blogger.com/feeds/1/2/comments/default");
		Activity bad = Robolectric.buildActivity(OMGUWCommentsActivity.class,
				new Intent(omg, OMGUWCommentsActivity.class).putExtra(Intent.EXTRA_INTENT, b)).setup().get();
		Wait.until(bad::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error getting the feed"));
	}

	@Test
	public void feedWithoutOptionalPartsAndCommentByAPlainName() throws Exception {
		// File URIs let AtomFeedReader read a local feed, so this part needs no network.
		Path atom = Files.createTempFile("feed", ".xml");
		// Entry 1 has no content, and its replies link has no title. Entry 2 has both, with title
		// 2. The feed itself has no subtitle.
		Files.writeString(atom, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>OMG UW</title><entry><id>1</id><title>OMG #1</title>"
				+ "<link rel=\"replies\" type=\"text/html\" href=\"http://www.blogger.com/comment.g?postID=1\"/></entry>"
				+ "<entry><id>2</id><title>OMG #2</title><content>Hi</content>"
				+ "<link rel=\"replies\" type=\"text/html\" href=\"http://www.blogger.com/comment.g?postID=2\" title=\"2\"/></entry></feed>");
		AtomFeed feed = AtomFeedReader.loadFeed(atom.toUri().toString());
		// Missing parts read as empty text. A replies link without a title counts as 0 comments,
		// while title 2 becomes 2 comments.
		assertEquals("", feed.getSubtitle());
		assertEquals("", feed.getItems().get(0).content);
		assertEquals("0 comments", feed.getItems().get(0).num_comments);
		assertEquals("2 comments", feed.getItems().get(1).num_comments);

		Path rss = Files.createTempFile("comments", ".xml");
		// An RSS comment feed whose author element holds a plain name must still yield the Posted
		// by line.
		Files.writeString(rss, "<rss version=\"2.0\"><channel><title>Comments</title><link>http://www.omguw.com/</link><description></description>"
				+ "<item><title>Hi</title><description>Hi there</description><pubDate>Mon, 05 Mar 2012 14:05:00 +0000</pubDate>"
				+ "<author>Matt</author></item></channel></rss>");
		Bundle b = new Bundle();
		b.putString("comments", rss.toUri().toString());
		// The intent only needs some context, and a feed screen opened from the menu supplies one.
		Activity c = Robolectric.buildActivity(OMGUWCommentsActivity.class,
				new Intent(openFromMenu(), OMGUWCommentsActivity.class).putExtra(Intent.EXTRA_INTENT, b)).setup().get();
		LinearLayout comments = c.findViewById(R.id.omg_uw_comments_view);
		Wait.until(() -> comments.getChildCount() == 1);
		assertTrue(text(comments.getChildAt(0), R.id.omgCommentSays).startsWith("Posted by: Matt, "));
	}
}
