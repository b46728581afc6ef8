/*
 * Persists a table of string preferences as "key|value" records in one record store. savePrefs
 * deletes every existing record and writes one record per table entry. loadPrefs reads them back
 * into a new Hashtable and returns an empty one when the store is empty.
 */
package com.seldevo.j2me.feed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class PrefStore {
	public static final String PREFS_STORE_NAME = "prefs";
	
	public static Hashtable loadPrefs() throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreNotOpenException {
		
		RecordStore prefStore = null;
		Hashtable prefs = new Hashtable();
		RecordEnumeration prefRecEnum = null;
        try {
        	prefStore = RecordStore.openRecordStore(PREFS_STORE_NAME,true);
            prefRecEnum = prefStore.enumerateRecords(null,null,false);
            
            while(prefRecEnum.hasNextElement()) {
                byte[] bytes = prefStore.getRecord(prefRecEnum.nextRecordId());
                String item = new String(bytes);
                
                // Only the first '|' splits, so values may contain '|' but keys may not. A record
                // with no '|' throws here, which ends loading with the entries read so far.
                int pos = item.indexOf('|');
        
                String k = item.substring(0,pos);
                String v = item.substring(pos+1);
                // If two records share a key, the one read later wins.
                prefs.put(k,v);
            }	            
        } catch (Throwable e) {
        } finally {
        	if (prefRecEnum != null) prefRecEnum.destroy();
        	if (prefStore != null) prefStore.closeRecordStore();
        }

        return prefs;
	}
 
	public static void savePrefs(Hashtable prefs) throws RecordStoreException, RecordStoreNotOpenException {
		RecordStore prefStore = null;
		RecordEnumeration prefRecEnum = null;
		
        try {
        	prefStore = RecordStore.openRecordStore(PREFS_STORE_NAME,true);
            //Let's delete all the current prefs
            prefRecEnum = prefStore.enumerateRecords(null,null,false);
            
            while(prefRecEnum.hasNextElement())
            	prefStore.deleteRecord(prefRecEnum.nextRecordId());

            // Add all the given prefs.
            Enumeration ke = prefs.keys();
            
            while (ke.hasMoreElements()) {
            	// Keys and values are cast to String, so any other type in the table throws
            	// ClassCastException before its record is written, and the records added before it
            	// stay.
            	String key = (String)ke.nextElement();
            	String value = (String)prefs.get(key);
            	byte[] bytes = (key+"|"+value).getBytes();
            	prefStore.addRecord(bytes, 0, bytes.length);            	
            }
            
        } finally {
        	if (prefRecEnum != null) prefRecEnum.destroy();
        	if (prefStore != null) prefStore.closeRecordStore();
        }
     	
	}
}
