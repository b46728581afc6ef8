/*
 * Exercises RecordStoreCache through a subclass that matches "key=value" records by key, on the
 * emulator's in-memory record stores. The tests cover lookup, replacement and deletion by key,
 * values kept across reopening, reset, and the deletion of a store closed empty.
 */
package com.seldevo.j2me.store;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevo.j2me.Phone;

public class RecordStoreCacheTest {
	/** Records are "key=value"; the caller's comparator matches them by key. */
	static class Cache extends RecordStoreCache {
		Cache() {
			// EQUIVALENT when the text before "=" equals the key, FOLLOWS for any other record.
			comparator = (entry, key) -> new String(entry).split("=")[0].equals(new String(key))
					? RecordComparator.EQUIVALENT : RecordComparator.FOLLOWS;
		}
	}

	@BeforeClass
	public static void emulator() {
		Phone.boot("com.seldevo.j2me.html.Browser");
	}

	@Test
	public void keepsRecordsByKeyAcrossReopening() throws Exception {
		Cache cache = new Cache();
		cache.open("cache");
		assertNull(cache.get("a"));
		cache.addRecord("a=1");
		cache.addRecord("b=2");
		// Two records added give a size of three, and one delete later gives two, so size counts
		// one record besides the entries.
		assertEquals(3, cache.size());
		assertEquals("b=2", cache.get("b"));
		// put replaces b's record found by key, which the reopened cache reads back as "b=3".
		cache.put("b", "b=3".getBytes());
		cache.deleteRecord("a");
		assertNull(cache.get("a"));
		assertEquals(2, cache.size());
		cache.closeStore();

		Cache again = new Cache();
		again.open("cache");
		assertEquals("b=3", again.get("b"));
		again.addRecord("c=4");
		assertEquals("c=4", again.get("c"));
		// Record 1 is read straight from the store and holds "4" once c=4 is added.
		assertEquals("4", new String(again.store.getRecord(1)));
		again.closeStore();
	}

	@Test
	public void resetEmptiesTheStoreAndClosingAnEmptyStoreDeletesIt() throws Exception {
		Cache cache = new Cache();
		cache.open("reset");
		cache.addRecord("a=1");
		cache.resetStore("reset");
		// resetStore empties the open store, which then takes new records again.
		assertEquals(0, cache.size());
		cache.addRecord("a=1");
		assertEquals("a=1", cache.get("a"));
		cache.closeStore();
		cache.resetStore("reset");
		assertEquals(0, cache.size());
		try {
			// Deleting a key from an empty cache throws RecordStoreException.
			cache.deleteRecord("a");
			fail("a delete on an empty cache throws");
		} catch (RecordStoreException expected) {
		}
		cache.closeStore();
		// Closing the emptied store deletes it, so its name is no longer listed; listRecordStores
		// may return null when no store exists.
		String[] names = RecordStore.listRecordStores();
		assertTrue(names == null || !java.util.Arrays.asList(names).contains("reset"));
	}
}
