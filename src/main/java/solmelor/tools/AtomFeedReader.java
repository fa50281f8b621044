package solmelor.tools;

import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Used to read atom feeds.
 *  
 * 
 */
public class AtomFeedReader {
	
	/**
	 * TAG to make debugging a little easier through logCat
	 */
	private static final String TAG = "FeedReader";
		
	/**
	 * Atom tags used for parsing the xml files
	 */
	private static final String CONTENT_TAG = "content";
	private static final String UPDATED_TAG = "updated";
	private static final String TITLE_TAG = "title";
	private static final String ID_TAG = "id";
	private static final String ENTRY_TAG = "entry";
	private static final String COMMENTS_TAG = "link";
	private static final String SUBTITLE_TAG = "subtitle";
	private static int maxResultsFetched = 500;
	
	/**
	 * Parses an url and returns an AtomFeed object. Only throws exceptions
	 * from lower level classes. 
	 * 
	 * @param  urlString The url as a string to parse
	 * @return AtomFeed  The AtomFeed object built from the url
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static AtomFeed loadFeed(String urlString) 
			throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		//Never load external entities referenced by the feed
		db.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		Log.d(TAG, urlString);
		URL url = new URL(urlString);
		InputStream in = url.openStream();
		Document doc;
		try {
			doc = db.parse(in);
		} finally {
			in.close();
		}

		// getElementsByTagName searches all descendants in document order, so every entry element
		// at any depth is collected.
		NodeList nodeList = doc.getElementsByTagName(ENTRY_TAG);

		AtomFeed feed = new AtomFeed();
		// The lookup from the root takes the first title in the whole document. That is the feed's
		// own title only if it comes before the first entry.
		feed.setTitle(getElementStringValue(doc.getDocumentElement(), TITLE_TAG));
		feed.setSubtitle(getElementStringValue(doc.getDocumentElement(), SUBTITLE_TAG));
		feed.setUpdated(getElementStringValue(doc.getDocumentElement(), UPDATED_TAG));
		
		for(int i = 0;i < nodeList.getLength();i++) {
			AtomFeed.AtomFeedItem feedItem = feed.new AtomFeedItem();

			Element element = (Element) nodeList.item(i);

			feedItem.comments = getLinkToComments(element); //Gets the atom comments link
			feedItem.comments_external = getLinkToExternalComments(element); //Gets the html comments link
			feedItem.id = getElementStringValue(element, ID_TAG);
			feedItem.updated = getElementStringValue(element, UPDATED_TAG);
			feedItem.title = getElementStringValue(element, TITLE_TAG);
			feedItem.content = getElementStringValue(element, CONTENT_TAG);
			// Gives "0" when the entry has no matching replies link, so the text becomes "0
			// comments".
			feedItem.num_comments = getNumberOfComments(element);
			
			//Add the word comment or comments to the string depending on how many comments we have
			if(Integer.parseInt(feedItem.num_comments) == 1)
				feedItem.num_comments += " comment";
			else
				feedItem.num_comments += " comments";

			feed.addItem(feedItem);

		}
		return feed;
	}

	/**
	 * Returns the elements information as a string
	 * 
	 * @param Element parent
	 * @param String itemName
	 * @return String
	 */
	private static String getElementStringValue(Element parent, String itemName) {
		// item(0) is the first matching descendant at any depth, so a nested element with the same
		// name can be picked up.
		return getCharacterDataFromElement((Element) parent.getElementsByTagName(itemName).item(0));
	}
	
	/**
	 * Returns the link to comments as a string for an atom xml feed item
	 * 
	 * @param  Element parent
	 * @return String
	 */
	private static String getLinkToComments(Element parent) {
		
		//Loops through each type item
		for(int i = 0; i < parent.getElementsByTagName(COMMENTS_TAG).getLength(); i++) {
			// Finds the first link with both type="application/atom+xml" and rel="replies", in any
			// attribute order. Returns "" when no link matches.
			boolean type = false;
			boolean rel = false;
			String temp_href = "";
			for(int g = 0; g < parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().getLength(); g++) {
				
				if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("type") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("application/atom+xml")) 
							type = true;
					
			
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("rel") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("replies")) 
							rel = true;
					
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("href"))
					temp_href = parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue();	
				
			}//end of g for loop
			
			//If the item is correct type to be proper return link then return link
			//Otherwise continue to check the next node to see if it is the correct one
			if(rel == true && type == true) {
				// fromHtml decodes entities left in the value after XML parsing. A stored
				// "&amp;amp;" reads as "&amp;" from the parser and becomes "&" here.
				return Html.fromHtml(temp_href).toString();
			}			

		} //end of i for loop

		return "";
	
	}

	/**
	 * Returns the link to the external comments for an atom xml feed item as a string
	 * 
	 * @param  Element parent
	 * @return String
	 */
	private static String getLinkToExternalComments(Element parent) {

		//Loops through each type of item
		for(int i = 0; i < parent.getElementsByTagName(COMMENTS_TAG).getLength(); i++) {
			// Same search as getLinkToComments, but this one matches type="text/html".
			boolean type = false;
			boolean rel = false;
			String temp_href = "";
			for(int g = 0; g < parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().getLength(); g++) {
				
				if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("type") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("text/html")) 
							type = true;
					
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("rel") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("replies")) 
							rel = true;
				
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("href"))
					temp_href = parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue();	
			}

			//If the item is correct type to be proper return link then return link
			//Otherwise continue to check the next node to see if it is the correct one
			if(rel==true && type==true) {
				return Html.fromHtml(temp_href).toString();
			}					
		}

		return "";
	}

	/**
	 * Returns the element as a character data string
	 * 
	 * @param  Element element The element to be put into a character string
	 * @return String
	 */
	private static String getCharacterDataFromElement(Element element) {
		
		String content = "";
		// A missing element, such as an optional subtitle or content, reads as "".
		if(element == null)
			return content;
		// Only direct children are read, and child elements are skipped. CharacterData covers
		// text, CDATA and comment nodes, so all three are joined.
		for(int i = 0;i < element.getChildNodes().getLength();i++) {
			
			Node child = element.getChildNodes().item(i);
			if(child instanceof CharacterData) {
				
				CharacterData cd = (CharacterData) child;
				content = content + cd.getData();
			
			}
		}
		
		return content;
	
	}

	/**
	 * Returns the number of comments attached to the xml item
	 * 
	 * @param  Element parent
	 * @return String
	 */
	private static String getNumberOfComments(Element parent) {

		//Loops through each type of item
		for(int i = 0; i < parent.getElementsByTagName(COMMENTS_TAG).getLength(); i++) {
			// Matches the same text/html replies link and reads its title attribute. The text
			// before the first space is kept, e.g. "5 Comments" gives "5". Returns "0" when no
			// link matches or the link has no title.
			boolean type = false;
			boolean rel = false;
			String temp_title = "0";
			for(int g = 0; g < parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().getLength(); g++) {
				
				if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("type") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("text/html")) 
							type = true;
					
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("rel") &&
						parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue().equals("replies")) 
							rel = true;
				
				else if(parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeName().equals("title"))
					temp_title = parent.getElementsByTagName(COMMENTS_TAG).item(i).getAttributes().item(g).getNodeValue();	

				}

			//If the item is correct type to be proper return link then return link
			//Otherwise continue to check the next node to see if it is the correct one
			if(rel == true && type == true) {
				return temp_title.split(" ")[0];
			}					
		}

		return "0";
	}
}
