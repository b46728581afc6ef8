/*
 * Keeps the items of every feed in one shared record store as "feedId|title|link|description"
 * records, and FeedIdFilter selects them per feed. storeItems replaces a feed's records with its
 * current items, deleteItems removes them, and loadItems appends them back through
 * FeedChannel.addItem. Each call opens and closes the store and is synchronized on the class.
 */
package com.seldevo.j2me.feed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FeedItemStore {
	public static final String ITEM_STORE_NAME = "feeditem";
		
	/**
	 * Appends to the feed's existing items. Only the first three '|' are separators, so a
	 * description may contain '|' but a link must not; a title's '|' is stored as U+001F, which XML
	 * text cannot hold. Errors are swallowed, returning the items read so far.
	 */
	public synchronized static FeedChannel loadItems(FeedChannel feed) throws RecordStoreException, RecordStoreNotOpenException {
		RecordStore itemStore = null;
		RecordEnumeration itemRecEnum = null;
		String id = String.valueOf(feed.getId());
		
        try {
        	itemStore = RecordStore.openRecordStore(FeedItemStore.ITEM_STORE_NAME,true);
            //Enumerate the items attached to this feed
            itemRecEnum = itemStore.enumerateRecords(new FeedIdFilter(id),null,false);
            
            while(itemRecEnum.hasNextElement()) {
            	
            	byte[] bytes = itemRecEnum.nextRecord();
                String item = new String(bytes);
                // The first '|' ends the feed id, which the filter already matched, so only the
                // text after it is split further.
                int pos = item.indexOf('|');
                String str1 = item.substring(pos+1);
                
                pos = str1.indexOf('|');
                String title = str1.substring(0,pos);
                String str2 = str1.substring(pos+1);

                pos = str2.indexOf('|');
                String link = str2.substring(0,pos);
                String description = str2.substring(pos+1);
                
                feed.addItem(title.replace('\u001F', '|'), link, description);
            }
        } catch (Throwable e) {
        } finally {
        	if (itemRecEnum != null) itemRecEnum.destroy();
        	if (itemStore != null) itemStore.closeRecordStore();
        }
     	
		return feed;
	}
	
	public synchronized static void deleteItems(FeedChannel feed) throws RecordStoreException, RecordStoreNotOpenException {
		RecordStore itemStore = null;
		RecordEnumeration itemRecEnum = null;
		String id = String.valueOf(feed.getId());
		
        try {
        	itemStore = RecordStore.openRecordStore(FeedItemStore.ITEM_STORE_NAME,true);
            //Let's delete all the items of this feed
            itemRecEnum = itemStore.enumerateRecords(new FeedIdFilter(id),null,false);
            
            // With keepUpdated false, the enumeration keeps the ids found when it was built, so
            // deleting records while walking it does not change which ids it returns.
            while(itemRecEnum.hasNextElement())
            	itemStore.deleteRecord(itemRecEnum.nextRecordId());
            
        } finally {
        	if (itemRecEnum != null) itemRecEnum.destroy();
        	if (itemStore != null) itemStore.closeRecordStore();
        }
	}
	
	/**
	 * Unlike loadItems, this method lets errors propagate. If adding fails partway, the old
	 * records are already deleted and only the items added so far remain.
	 */
	public synchronized static void storeItems(FeedChannel feed) throws RecordStoreException, RecordStoreNotOpenException {
		RecordStore itemStore = null;
		RecordEnumeration itemRecEnum = null;
		String id = String.valueOf(feed.getId());
		
        try {
        	itemStore = RecordStore.openRecordStore(FeedItemStore.ITEM_STORE_NAME,true);
            //Let's delete all the current items of this feed
            itemRecEnum = itemStore.enumerateRecords(new FeedIdFilter(id),null,false);
            
            while(itemRecEnum.hasNextElement())
            	itemStore.deleteRecord(itemRecEnum.nextRecordId());
            
            int ct = feed.getItemCount();
            String title = null;
            String link = null;
            String description = null;
            String item = null;
            
        	for (int i=0;i<ct;i++) { 
        		title = feed.getTitleAt(i).replace('|', '\u001F');
        		link = feed.getLinkAt(i);
        		// Items beyond the descriptions list get "No Description" from getDescription, and
        		// that text is stored and later loaded as their description.
        		description = feed.getDescription(i);
	    	    // getBytes here and new String in loadItems both use the platform default
	    	    // encoding, so text round-trips only when both run with the same encoding.
	    	    byte[] bytes = (id+"|"+title+"|"+link+"|"+description).getBytes();
	            itemStore.addRecord(bytes, 0, bytes.length);
        	}
            
        } finally {
        	if (itemRecEnum != null) itemRecEnum.destroy();
        	if (itemStore != null) itemStore.closeRecordStore();
        }	
	 
	}
}
