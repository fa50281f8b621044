// Stand-in for com.tinymission.rss.Reader (an RSS reader library no registry serves): reads an RSS 2.0 feed through ROME.
package com.tinymission.rss;

import com.rometools.rome.feed.WireFeed;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Reader {
	private final URL url;

	public Reader(URL url) {
		this.url = url;
	}

	public Reader(String url) throws MalformedURLException {
		this(new URL(url));
	}

	/** Fetches and parses the feed; fails on a network error or a document that is not RSS. */
	public Feed fetchFeed() throws IOException, FeedException {
		XmlReader in = new XmlReader(url);
		try {
			WireFeed feed = new WireFeedInput().build(in);
			if (!(feed instanceof Channel)) {
				throw new FeedException("Not an RSS feed: " + url);
			}
			return new Feed((Channel) feed);
		} finally {
			in.close();
		}
	}
}
