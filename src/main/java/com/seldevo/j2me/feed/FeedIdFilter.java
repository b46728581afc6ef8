/*
 * Selects records whose text before the first '|' equals the given feed id, so "7|..." matches id
 * "7".
 */
package com.seldevo.j2me.feed;

import javax.microedition.rms.RecordFilter;

public class FeedIdFilter implements RecordFilter {
	private String feedId;
	
	public  FeedIdFilter(String feedId) {
		this.feedId = feedId;
	}
	
	public boolean matches(byte[] bytes) {
		String b = new String(bytes);
		int pos = b.indexOf('|');
		String sId = b.substring(0, pos);
		
		if (feedId.equals(sId))
			return true;
		else 
			return false;
	}

}
