package solmelor.currentevents;

import android.text.Html;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that wraps RSS items.
 *
 */
public class RSSItem implements Serializable
{
	/**
	 * Instances are serialized to the stored events file. Changing this value or the fields makes
	 * old files unreadable, and the activity then starts with an empty list.
	 */
	private static final long serialVersionUID = -2845912146705734954L;

	// the various fields for one rss element
	private String title = null;
	private String description = null;
	private String link = null;
	private String category = null;
	private String publishedDate = null;
	private long retrievedTime = 0;

	/* Constraint variables */ 

	// maximum title length
	private final int max_title_length = 45;

	/**
	 * Empty constructor
	 */
	public RSSItem()
	{
		super();
	}

	/**
	 * Constructor given the following item fields, with HTML markup removed.
	 * 
	 * @param title
	 * @param description
	 * @param link
	 * @param category
	 * @param pubdate
	 */
	public RSSItem(String title, String description, String link, String category, Date pubdate)
	{
		super();
		// Html.fromHtml removes markup and decodes entities; null fields stay null.
		this.title = title == null ? null : Html.fromHtml(title).toString();
		this.description = description == null ? null : Html.fromHtml(description).toString();
		this.link = link == null ? null : Html.fromHtml(link).toString();
		this.category = category == null ? null : Html.fromHtml(category).toString();
		this.publishedDate = pubdate == null ? null : Html.fromHtml(pubdate.toGMTString()).toString();
		
		// checkStoredDates prunes an item 24 hours after this time. The value is serialized, so it
		// survives storage. Items built with the empty constructor keep 0 and are pruned on the
		// next check.
		this.retrievedTime = System.currentTimeMillis();
	}

	/**
	 * getter for categories
	 * 
	 * @return category
	 */
	public String getCategory() 
	{
		return category;
	}

	/**
	 * getter for description
	 * 
	 * @return description
	 */
	public String getDescription() 
	{
		return description;
	}

	/**
	 * getter for links
	 * 
	 * @return link
	 */
	public String getLink() 
	{
		return link;
	}

	/**
	 * getter for publication date
	 * 
	 * @return pub date
	 */
	public String getPubDate() 
	{
		return publishedDate;
	}

	/**
	 * getter for titles
	 * 
	 * @return title
	 */
	public String getTitle() 
	{
		return title;
	}

	/**
	 * setter for categories
	 * 
	 * @param category
	 */
	public void setCategory(String category) 
	{
		this.category = category;
	}

	/**
	 * setter for description
	 * 
	 * @param description
	 */
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	/**
	 * setter for link
	 * 
	 * @param link
	 */
	public void setLink(String link) 
	{
		this.link = link;
	}
	
	/**
	 * setter for publication date
	 * 
	 * @param pubdate
	 */
	public void setPubDate(String pubdate) 
	{
		this.publishedDate = pubdate;
	}

	/**
	 * setter for title
	 * 
	 * @param title
	 */
	public void setTitle(String title) 
	{
		this.title = title;
	}

	/****** Overridden methods ******/

	/**
	 * Shortened output method
	 */
	public String toString() 
	{
		// title must be non-null here. Titles over 45 characters are cut to 45 plus "...", 48
		// characters in all.
		if(title.length() > max_title_length)
			return title.substring(0,max_title_length) + "...";
		else
			return title;
	}

	/**
	 * Long output method
	 * 
	 * @return verbose string
	 */
	public String toStringVerbose() 
	{
		return title + " " + description + " " + link + " " + category + " " + publishedDate;
	}

	public boolean equals (Object obj)
	{
		if(obj instanceof RSSItem)
			return equals((RSSItem)obj);
		else
			return		super.equals(obj);
	}

	/**
	 * equals checking method
	 * 
	 * @param obj
	 * @return boolean
	 */
	public boolean equals (RSSItem obj)
	{	
		// Equality covers every text field but not retrievedTime, so the same item fetched on
		// different days is equal.
		return this.toStringVerbose().equals(obj.toStringVerbose());
	}

	/**
	 * @return the retrievedTime
	 */
	public long getRetrievedTime() 
	{
		return retrievedTime;
	}
}
