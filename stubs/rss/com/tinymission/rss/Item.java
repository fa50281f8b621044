// Stand-in for com.tinymission.rss.Item (an RSS reader library no registry serves): one <item> of an RSS feed.
package com.tinymission.rss;

import com.rometools.rome.feed.rss.Category;
import com.rometools.rome.feed.rss.Description;

import java.util.Date;
import java.util.List;

public class Item {
	private final com.rometools.rome.feed.rss.Item item;

	Item(com.rometools.rome.feed.rss.Item item) {
		this.item = item;
	}

	public String getTitle() {
		return item.getTitle();
	}

	public String getDescription() {
		Description description = item.getDescription();
		return description == null ? null : description.getValue();
	}

	public String getLink() {
		return item.getLink();
	}

	/** The first <category>, or null. */
	public String getCategory() {
		List<Category> categories = item.getCategories();
		return categories.isEmpty() ? null : categories.get(0).getValue();
	}

	public String getAuthor() {
		return item.getAuthor();
	}

	public Date getPubDate() {
		return item.getPubDate();
	}
}
