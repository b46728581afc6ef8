/*
 * Maps string keys to records of a RecordStore: record 1 holds the last used record ID as decimal
 * text, and each later record holds one key's bytes. open builds the in-memory list of live IDs,
 * and addRecord appends a record and advances the counter. get, put and deleteRecord all go
 * through accessRecord, which scans the cached IDs and acts on the first record the comparator
 * calls equivalent to the key. open must run before the other methods, since it creates the store
 * handle and the ID list they use.
 */
package com.seldevo.j2me.store;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A cache that keeps the record IDs of a RecordStore and provides a
 * key based interface to the record store. Record 1 holds the last
 * used record ID.
 */
abstract public class RecordStoreCache {
    protected volatile RecordStore store = null;
    /**
     * Last record ID handed out, mirrored in record 1; 1 means no key has been added yet.
     */
    protected int nextId = 1;
    /**
     * Receives the stored bytes first and the key bytes second. This class never assigns it, so it
     * must be set before get, put or deleteRecord.
     */
    protected RecordComparator comparator = null;
    /**
     * IDs of live key records, ascending after open; addRecord appends larger IDs and a delete
     * removes one.
     */
    protected volatile Vector ids = null;
    
    /**
     * Mode 0 deletes the matching record, 1 returns its bytes as a String and 2 overwrites it with
     * b. With no cached IDs, get returns null while delete and put throw. When nothing matches,
     * null is returned and nothing changes.
     */
    private synchronized Object
    accessRecord(String key, byte[] b, int mode)
        throws RecordStoreNotOpenException,
        RecordStoreFullException,
        RecordStoreException
    {
        byte[] entry;
        int id;
        
        if (mode == 1 || ids.size() != 0) {
            Enumeration idsEnum = ids.elements();
            while(idsEnum.hasMoreElements()) {
                id = ((Integer)idsEnum.nextElement()).intValue();
                try {
                    entry = store.getRecord(id);
                    if (comparator.compare(entry, key.getBytes())
                        != RecordComparator.EQUIVALENT)
                    {
                        continue;
                    }
                    
                    switch(mode) {
                    case 0:
                        /* remove record */
                        store.deleteRecord(id);
                        ids.removeElement(new Integer(id));
                        return null;
                        
                        /* get record */
                    case 1:
                        // Until put replaces them, a record's bytes are the key itself.
                        return new String(store.getRecord(id));
                        
                        /* put/update record */
                    case 2:
                        store.setRecord(id, b, 0, b.length);
                        return null;
                    }
                } catch (InvalidRecordIDException e) {
                    throw new RecordStoreException(e.getMessage());
                }
            }
        } else {
            throw new RecordStoreException();
        }
        
        return null;
    }
    
    /**
     * The new record's ID is taken to be nextId + 1, which relies on the store numbering records
     * in sequence; the ID that store.addRecord returns is not read. Example: with records 1 to 3
     * and counter 3, the key lands in record 4, ids gains 4 and record 1 becomes "4".
     */
    public synchronized void
    addRecord(String key)
        throws RecordStoreNotOpenException,
        RecordStoreFullException,
        RecordStoreException
    {
        if (store.getNumRecords() != 0) {
            store.addRecord(key.getBytes(), 0, key.getBytes().length);
            ids.addElement(new Integer(++nextId));
            // Written last, so a failed store.addRecord above leaves the cache and record 1 as
            // they were.
            store.setRecord(1, String.valueOf(nextId).getBytes(),
                0, String.valueOf(nextId).length());
        } else {
            // On an empty store the counter is written first so it lands in record 1, ahead of the
            // key; the ID is cached only once the counter is written.
            store.addRecord(String.valueOf(nextId + 1).getBytes(),
                0, String.valueOf(nextId + 1).length());
            ids.addElement(new Integer(++nextId));
            try {
                store.addRecord(key.getBytes(), 0, key.getBytes().length);
            } catch (RecordStoreException e) {
                // Undoes the empty-store case: the new ID leaves the cache, the counter steps back
                // and record 1 is rewritten to match, so a later open probes no unfilled ID.
                ids.removeElement(new Integer(nextId--));
                store.setRecord(1, String.valueOf(nextId).getBytes(),
                    0, String.valueOf(nextId).length());
                throw(e);
            }
        }
    }
    
    /**
     * deleteRecordStore fails on a store that is still open, so the store is closed first, unless
     * closeStore has closed it already.
     */
    public void
    resetStore(String backingStore)
        throws RecordStoreNotFoundException,
        RecordStoreException
    {
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            /* closed already */
        }
        RecordStore.deleteRecordStore(backingStore);
        open(backingStore);
    }
    
    public void
    closeStore()
        throws RecordStoreNotOpenException,
        RecordStoreException
    {
        // A store without even the counter record is deleted rather than kept; its name is read
        // while it is still open.
        if (store.getNumRecords() == 0) {
            String storeName = store.getName();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } else {
            store.closeRecordStore();
        }
    }
    
    public synchronized void
    deleteRecord(String key)
        throws RecordStoreNotOpenException,
        RecordStoreException
    {
        accessRecord(key, null, 0);
    }
    
    /**
     * Counts record 1 too, so a store holding three keys reports 4.
     */
    public int
    size()
        throws RecordStoreNotOpenException
    {
        return store.getNumRecords();
    }
    
    /**
     * Creates the store if missing and rebuilds ids by probing every key ID, from 2 up to the
     * saved counter. Deleted IDs are skipped. An empty store starts the counter again at 1.
     */
    public void
    open(String backingStore)
        throws RecordStoreNotFoundException,
        RecordStoreException,
        RecordStoreFullException
    {
        store = RecordStore.openRecordStore(backingStore, true);
        ids = new Vector();
        nextId = 1;
        
        try {
            if (store.getNumRecords() != 0) {
                try {
                    nextId = new Integer(new String(store.getRecord(1)))
                        .intValue();
                    
                    // Example: counter "5" with record 3 deleted gives ids {2, 4, 5}. A missing ID
                    // throws InvalidRecordIDException, a RecordStoreException subtype, which the
                    // inner catch swallows, so the outer catch only sees one from record 1.
                    for (int i = 2; i <= nextId; i++) {
                        try {
                            store.getRecord(i);
                            ids.addElement(new Integer(i));
                        } catch (RecordStoreException e) {
                            /* record might not exist */
                        }
                    }
                } catch(InvalidRecordIDException e) {
                    throw new RecordStoreException(e.getMessage());
                }
            }
        } catch(RecordStoreNotOpenException e) {
            throw new RecordStoreException(e.getMessage());
        }
    }
    
    public synchronized String
    get(String key)
        throws RecordStoreNotOpenException,
        RecordStoreException
    {
        return (String)accessRecord(key, null, 1);
    }
    
    public synchronized void
    put(String key, byte[] b)
        throws RecordStoreNotOpenException,
        RecordStoreFullException,
        RecordStoreException
    {
        accessRecord(key, b, 2);
    }
}
