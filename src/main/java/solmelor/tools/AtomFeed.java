package solmelor.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores information for one atom feed, including a list of items in the feed
 * 
 * 
 */
public class AtomFeed implements java.io.Serializable{

	private static final long serialVersionUID = -3450536336780218782L;
	/**
	 * Set when the object is constructed. Field initializers do not run during deserialization, so
	 * a deserialized feed keeps the time it was stored with.
	 */
	private long creationTime_ = (new Date()).getTime(); //Stores the time this object was created
	private String title_; //The title of this feed
	private String subtitle_; //The subtitle of this feed
	private String updated_; //The updated date for this feed
	private List<AtomFeedItem> items_ = new ArrayList<AtomFeedItem>(); //A list of AtomFeedItems in this feed
	
	
	/**
	 * Add an AtomFeedItem to this AtomFeed
	 */
	public void addItem(AtomFeedItem feedItem) {
		this.items_.add(feedItem);
	}

	/**
	 * Gets the creationTime_
	 * 
	 * @return long
	 */
	public long getCreationTime () {
		return this.creationTime_;
	}

	/**
	 * Gets the title_
	 * 
	 * @return String
	 */
	public String getTitle () {
		return this.title_;
	}

	/**
	 * Gets the subtitle_
	 * 
	 * @return String
	 */
	public String getSubtitle () {
		return this.subtitle_;
	}
	
	/**
	 * Gets the updated_
	 * 
	 * @return String
	 */
	public String getUpdated () {
		return this.updated_;
	}

	/**
	 * Gets the items_
	 * 
	 * @return List< AtomFeedItem >
	 */
	public List< AtomFeedItem > getItems () {
		// Returns the live list, not a copy. Changes made by callers change this feed.
		return this.items_;
	}

	/**
	 * Sets the creationTime_
	 * 
	 * @param newCreationTime_
	 */
	public void setCreationTime (long newCreationTime_) {
		this.creationTime_ = newCreationTime_;
	}

	/**
	 * Sets the title_
	 * 
	 * @param newTitle_
	 */
	public void setTitle (String newTitle_) {
		this.title_ = newTitle_;
	}

	/**
	 * Sets the subtitle_
	 * 
	 * @param newSubtitle_
	 */
	public void setSubtitle (String newSubtitle_) {
		this.subtitle_ = newSubtitle_;
	}
	
	/**
	 * Sets the updated_
	 * 
	 * @param newUpdated_
	 */
	public void setUpdated (String newUpdated_) {
		this.updated_ = newUpdated_;
	}
	
	/**
	 * Stores information for one item in an AtomFeed.
	 *
	 */
	public class AtomFeedItem implements Serializable {
 
		/**
		 * This is an inner, non-static class, so items must be created as feed.new AtomFeedItem().
		 * Serializing an item also writes its enclosing AtomFeed.
		 */
		private static final long serialVersionUID = 2560915128877498836L;
		public String title; //The title of this item
		public String id; //The id of this item
		public String updated; //The updated date for this item
		public String content; //The content for this item
		/**
		 * As filled by AtomFeedReader, this holds the count followed by a word, e.g. "3 comments"
		 * or "1 comment".
		 */
		public String num_comments; //The number of comments on this item
		public String comments; //The link to the comments for this item
		public String comments_external; //The html link to the comments for this item
	}
}
