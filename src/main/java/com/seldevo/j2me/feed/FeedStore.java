/*
 * Manages the list of subscribed feeds in one record store. storeFeed appends a feed as a new
 * record and returns its id, and loadFeeds turns every record back into a FeedChannel. deleteFeed
 * removes one record by the feed's id, and seedDefaultFeeds fills an empty store with
 * DEFAULT_FEEDS when the suite has fewer than two record stores. Item records live in
 * FeedItemStore and are not touched here.
 */
package com.seldevo.j2me.feed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Feeds are stored as "url|title|link|lastModified" records, a title's '|' as U+001F as in the
 * item records; the record id becomes the FeedChannel id that ties it to its item records.
 */
public class FeedStore {
	public static final String FEED_STORE_NAME = "feed";
	
	/**
	 * Each entry has only url, title and link, so loadFeeds reads the missing fourth field as a
	 * null lastModified.
	 */
	final static String[] DEFAULT_FEEDS = {
		"http://feeds.feedburner.com/lineofsitemobile|line of site|http://www.feedreader.example/author1",
		"http://feeds.feedburner.com/author2|80211.me|http://www.feedreader.example/author2",
		"http://feeds.feedburner.com/author3|Dancing About Architecture|http://www.feedreader.example/author3",
		"http://feeds.feedburner.com/itCameFromBlackBackground|It came from Black Background|http://www.feedreader.example/author4",
		"http://feeds.feedburner.com/ventureblog|Venture Blog|http://www.ventureblog.com",
		"http://feeds.feedburner.com/CnetNewscomMobile|CNET News.com|http://news.com.com",
		"http://feeds.feedburner.com/CnetWirelessPhonesMobile|CNET Reviews - Wireless Phones|http://reviews.cnet.com",
		"http://feeds.feedburner.com/Gamespotps2Mobile|Gamespot Updates [PS2] |http://www.gamespot.com",
		"http://feeds.feedburner.com/ZdnetUkNewsMobile|ZDNet UK News|http://news.zdnet.co.uk",
		"http://feeds.feedburner.com/DotNetFromIndiaMobile|.NET From India|http://www.dotnetindia.com",
		"http://feeds.feedburner.com/author5|personal weblog|http://www.author5.example",
		"http://feeds.feedburner.com/ShortAndSweetMovieReviews|Short And Sweet Movie Reviews|http://shortandsweet.blogspot.com"};
	
	/**
	 * Always adds a new record rather than updating one. It returns the new id, or -1 when
	 * anything fails because every Throwable is swallowed, and it leaves the feed's own id
	 * unchanged.
	 */
	public synchronized static int storeFeed(FeedChannel feed) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		RecordStore feedStore = null;
		int feedRecId = -1;
		
        try {
        	feedStore = RecordStore.openRecordStore(FeedStore.FEED_STORE_NAME,true);
            //Add the feed to the feed store
    		String lastModified = feed.getLastModified();
    		String url = feed.getUrl();
    		// A null title throws here, and the catch turns that into a return value of -1.
    		String title = feed.getTitle().replace('|', '\u001F');
    		String link = feed.getLink();
    		String item = url+"|"+title+"|"+link+"|"+lastModified;
    	    byte[] bytes = item.getBytes();
            feedRecId = feedStore.addRecord(bytes, 0, bytes.length);
        } catch (Throwable t) {
        } finally {	
        	if (feedStore != null) feedStore.closeRecordStore();
        }	
    	return feedRecId;
	}
	
	public static Vector loadFeeds() throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreNotOpenException {
		
		RecordStore feedStore = null;
		Vector feedVector = new Vector();
		RecordEnumeration feedRecEnum = null;
        try {
        	feedStore = RecordStore.openRecordStore(FeedStore.FEED_STORE_NAME,true);
            feedRecEnum = feedStore.enumerateRecords(null,null,false);
            
            while(feedRecEnum.hasNextElement()) {
            	int id = feedRecEnum.nextRecordId();
                byte[] bytes = feedStore.getRecord(id);
                String item = new String(bytes);
                
                // Only the first two '|' split off url and title, so a link cannot hold '|' while
                // lastModified, being the rest, may.
                int pos = item.indexOf('|');
                String url = item.substring(0,pos);
                String str1 = item.substring(pos+1);
                
                pos = str1.indexOf('|');
                String title = str1.substring(0,pos);
                String str2 = str1.substring(pos+1);

                pos = str2.indexOf('|');
                String link = null;
                String lastModified = null;
                
                // A record with no third '|', as in the seeded defaults, keeps lastModified null,
                // so "u|t|l" gives link "l".
                if (pos < 0) {
                	link = str2;
                } else {
                	link = str2.substring(0,pos);
                	lastModified = str2.substring(pos+1);
                }
                
                // The record id is used as the feed id, which deleteFeed later deletes by.
                feedVector.addElement(new FeedChannel(id, title.replace('\u001F', '|'), link, url, lastModified));
            }	            
         } catch (Throwable t) {
        } finally {
        	if (feedRecEnum != null) feedRecEnum.destroy();
        	if (feedStore != null) feedStore.closeRecordStore();
        }
	
		// Holds the feeds parsed before any error, because errors above end the loop silently.
		return feedVector;
	}
 
	public synchronized static void seedDefaultFeeds() {
		
		String[] recStores = null;
		
		RecordStore feedStore = null;

		try {
			// Seeding is skipped once the suite has two or more record stores of any name, even if
			// the feed store itself is empty.
			recStores = RecordStore.listRecordStores();
			if (recStores != null && recStores.length >= 2)
				return;
			feedStore = RecordStore.openRecordStore(FEED_STORE_NAME,true);
		
			int ct = feedStore.getNumRecords();
			if (ct == 0) { //Only insert defaults if the feed store is empty
				for (int i=0; i<DEFAULT_FEEDS.length; i++) {
					byte[] bytes = DEFAULT_FEEDS[i].getBytes();
					feedStore.addRecord(bytes, 0, bytes.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
        }finally {
        	try {if (feedStore != null) feedStore.closeRecordStore();} catch (Exception e) {e.printStackTrace();}
        }
        
	}
	
	// Deletes the feed's record from the feed store.
	public synchronized static void deleteFeed(FeedChannel feed) throws RecordStoreException, RecordStoreNotOpenException {
		RecordStore feedStore = null;
		
        try {
        	feedStore = RecordStore.openRecordStore(FeedStore.FEED_STORE_NAME,true);
            // Only the feed record is deleted, and its items stay in the item store until
            // FeedItemStore.deleteItems runs for the same feed. An id with no record makes
            // deleteRecord throw InvalidRecordIDException.
            int feedRecordToDelete = feed.getId();
            feedStore.deleteRecord(feedRecordToDelete);
            
        } finally {
        	if (feedStore != null) feedStore.closeRecordStore();
        }	
	 
	}
}
