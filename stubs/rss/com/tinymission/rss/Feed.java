// Stand-in for com.tinymission.rss.Feed (an RSS reader library no registry serves): the items of a fetched feed.
package com.tinymission.rss;

import com.rometools.rome.feed.rss.Channel;

import java.util.ArrayList;
import java.util.List;

public class Feed {
	private final List<Item> items = new ArrayList<Item>();

	Feed(Channel channel) {
		for (com.rometools.rome.feed.rss.Item item : channel.getItems()) {
			items.add(new Item(item));
		}
	}

	public List<Item> getItems() {
		return items;
	}
}
