/*
 * Represents one feed: its channel title, link, source URL and Last-Modified value plus three
 * parallel lists of item titles, links and descriptions. refresh fetches the URL through
 * downloadContent, which sends the stored Last-Modified as If-Modified-Since. It then parses the
 * text and rebuilds the fields and lists from a tree whose root is RDF, rss or feed.
 * setLastModified raises the changed flag, and only setChanged clears it.
 */
package com.seldevo.j2me.feed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import com.seldevo.j2me.html.PageLoader;
import com.seldevo.j2me.xml.XmlNode;
import com.seldevo.j2me.xml.XmlParser;

public class FeedChannel {
	/**
	 * downloadContent returns this in place of the body on a 304 reply, and refresh compares the
	 * downloaded text with it, so a body that is exactly "304" is also treated as unchanged.
	 */
	public static final String NOT_MODIFIED = "304";
	
	private int id;
	private String title;
	private String url;
	private String link;
	private Vector titles = new Vector();
	private Vector links = new Vector();
	private Vector descriptions = new Vector();
	private String lastModified = ""; 
	private boolean changed = false;
	/**
	 * refresh stops once this many titles are stored, so 5 keeps the first five items, while 0 or
	 * any negative value reads every item.
	 */
	private int maxItems = 0; // 0 means no limit

	public static String userAgent = "FeedReader/1.0 (+http://www.feedreader.example  " + System.getProperty("microedition.platform") + " " + System.getProperty("microedition.locale") + "/" + System.getProperty("microedition.encoding") + ")"; 
	
	/**
	 *  Constructor for a feed that has already been saved to local storage.
	 */
	public FeedChannel(int id, String title, String link, String url, String lastModified) {
		this.id = id;
		this.title = title;
		this.link = link;
		this.url = url;
		this.lastModified = lastModified;
	}

	/**
	 *  Creates an empty feed; its fields are filled in by refresh.
	 */
	public FeedChannel() {
	}	
	
	void addItem(String title, String link, String description) {
		titles.addElement(title);
		links.addElement(link);
		descriptions.addElement(description);
	}
	
	public String getLink() {
		return link;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Returns "No Description" for an index past the end of descriptions, which happens when
	 * parsing stopped at an item without a description.
	 */
	public String getDescription(int index) {
		if (index >= descriptions.size())
			return "No Description";
		else
			return (String) descriptions.elementAt(index);
	}
	
	public String getLinkAt(int index) {
		return (String) links.elementAt(index);
	}
	
	public String getTitleAt(int index) {
		return (String) titles.elementAt(index);
	}
	
	/**
	 * Turns a null value into "" before it is used; loadFeeds passes null for a stored feed
	 * without a fourth field.
	 */
	public String getLastModified() {
		if (lastModified == null) lastModified = "";
		return lastModified;
	}
	
	public int getItemCount() {
		return titles.size();
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	/**
	 * Returns false without touching the items when the server replies 304, and true after the
	 * lists were rebuilt. The url is stored before downloading, even if the call then fails.
	 */
	public boolean refresh(String url) throws IOException,Exception {
		this.url = url;
		// indices is passed to every findByPath lookup, and indices[0] is advanced only after an
		// item's title, link and description were all found.
		int[] indices = new int[2];
		indices[0]=indices[1]=1;
		
		String xml = downloadContent(url);
		if (NOT_MODIFIED.equals(xml))
			return false;
		
		doc = (new XmlParser()).parse(xml);
			
			XmlNode rdf = doc.findByPath("RDF", indices);
			boolean hasChannel = false;
			boolean isAtom = false;
			
			if (rdf==null){
				// If rdf is null, try "rss" instead. Yuck.
				rdf = doc.findByPath("rss", indices);
				if (rdf != null)
					hasChannel = true;
			}

			if (rdf==null){
				// Still null? Probably an Atom file...
				rdf = doc.findByPath("feed", indices);
				if (rdf != null)
					isAtom = true;
			}
			
			if (rdf==null){
				throw new Exception("<RDF> or <rss>  or <feed> missing, is this an RSS or Atom file?");
			}
			
			XmlNode channel = null;
			XmlNode xTitle = null;
			XmlNode xLink = null;
			
			if (isAtom){
				
				//We already set indices to 1,1
				System.out.println("finding feed/title");
				xTitle = rdf.findByPath("title", indices);
				if (xTitle == null) throw new Exception("<feed><title> missing.");
				title = xTitle.getValue();
	
				xLink = rdf.findByPath("link", indices);
				if (xLink == null) throw new Exception("<feed><link> missing.");
				
				//we have to do this the long way to get the attribute.
				link = (String) xLink.attributes.get("href");
	
				
			} else {
			
				xTitle = rdf.findByPath("channel/title", indices);
				if (xTitle == null) throw new Exception("<channel><title> missing.");
				title = xTitle.getValue();
				
				xLink = rdf.findByPath("channel/link", indices);
				if (xLink == null) throw new Exception("<channel><link> missing.");
				link = xLink.getValue();
			}
			
			// The lists are replaced only after the channel title and link were found, so a feed
			// missing either keeps its previous items.
			titles = new Vector();
			links = new Vector(); 
			descriptions = new Vector();
			
			// An rss root nests items inside its channel element, while for RDF and feed roots
			// items are looked up directly under the root.
			channel = (hasChannel)?
							rdf.findByPath("channel", indices):
							rdf;
			
			while (maxItems <=0 || titles.size() < maxItems) {
				// The locals title and link shadow the fields, so the loop leaves the channel
				// title and link set above unchanged.
				XmlNode title;
				if (isAtom){
					title = channel.findByPath("entry/title",indices);
				}else{
					title = channel.findByPath("item/title",indices);
				}
				
				//No more feed elements to return.
				if (title == null){
					break;
				}
				titles.addElement(title.getValue());


				XmlNode link;
				if (isAtom){
					link = channel.findByPath("entry/link",indices);
				}else{
					link = channel.findByPath("item/link",indices);
				}
				
				// The loop stops at the first item missing its link or description, but values
				// already added for that item stay: a missing link is stored as "" so that titles
				// and links keep the same length, while descriptions can be shorter.
				if (link == null){
					links.addElement("");
					break;
				}
				
				//Atom link requires a special lookup.
				if (isAtom){
					links.addElement(link.attributes.get("href"));
				} else{				
					links.addElement(link.getValue());
				}	
				
				//Atom uses <summary>, RSS uses <description>.

				XmlNode description;
				if (isAtom){
					description = channel.findByPath("entry/summary",indices);
				}else{
					description = channel.findByPath("item/description",indices);
				}

				if (description == null){
					break;
				}
				
				descriptions.addElement(description.getValue());
				indices[0]++;
			}

		
		doc = null;
		return true;
	}


/**
 * Sends User-Agent, Content-Language only when the locale property is set, and If-Modified-Since,
 * then reads the body as characters in the device encoding.
 */
private String downloadContent(String urlStr) throws IOException, Exception {
	PageLoader pageLoader = new PageLoader();
	
	String locale = System.getProperty("microedition.locale");

	pageLoader.setHeader("User-Agent", userAgent);
	if (locale != null) 
		pageLoader.setHeader("Content-Language", locale);

	pageLoader.setHeader("If-Modified-Since", getLastModified());
	pageLoader.load(urlStr);
	String encoding = System.getProperty("microedition.encoding");
	int response = pageLoader.getResponseCode();
	System.out.println("response code:"+response);

	// Not modified since the last load
	if (response==HttpConnection.HTTP_NOT_MODIFIED) {
		pageLoader.close();
		return NOT_MODIFIED;
	}
	
	InputStreamReader isr = new InputStreamReader(pageLoader.getStream(),
			encoding);
	StringBuffer sbWriter = new StringBuffer();
	
	try {
		setLastModified(pageLoader.getHeader("Last-Modified"));

		int iRead = -1;
		int iReadCount = 0;
		while ((iRead = isr.read()) != -1) {
			sbWriter.append((char) iRead);
			iReadCount++;
			//Throw exceptions if we don't see rss after 300 characters
			if (iReadCount == 300) {
				String sTest = sbWriter.toString();

				if ((sTest.indexOf("<rss") == -1 ) &&
					(sTest.indexOf("<rdf") == -1)  && 
					(sTest.indexOf("<feed") == -1))  
					{
						isr.close();
						throw new Exception("Not a valid RSS file");
					}
				}
			}

	} finally {
		isr.close();
		pageLoader.close();
	}
	return sbWriter.toString();
}

  private XmlNode doc;
  
  public void setId(int id) {
	  this.id = id;
  }
  
  /**
   * changed is set whenever s differs from the stored value, null included. For example, any
   * non-empty value after "" sets it, and this setter never clears it.
   */
  public void setLastModified(String s) {
	  if (lastModified == null || !lastModified.equals(s))
		  changed = true;

	  this.lastModified = s;
  }
  
  public void setMaxItems(int max) {
	  this.maxItems = max;
  }

	  
}
