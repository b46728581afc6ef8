/*
 * Refreshes every feed the MIDlet holds, one after another, when run as a timer task, saving each
 * one and then refreshing the MIDlet's feed list. One progress form, built in the constructor, is
 * reused on every run, with its gauge rescaled to the current feed count.
 */
package com.seldevo.j2me.feed.ui;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

import com.seldevo.j2me.feed.FeedChannel;

public class FeedUpdateTask extends TimerTask {
	private Gauge progressGauge;
	private Form progressForm;
	private FeedReaderMIDlet midlet;
	private Vector feeds;

	public FeedUpdateTask(FeedReaderMIDlet midlet) {
		this.midlet = midlet;

		// progress gauge shown while the feeds are updated
		progressGauge = new Gauge("Progress", false, 5, 0);
		progressGauge.setLayout(Item.LAYOUT_VCENTER);

		progressForm = new Form("Progress");
		progressForm.append(progressGauge);
		progressForm.setCommandListener(midlet);
	}

	/**
	 * updates all feeds in the app.
	 */
	public void run() {
		feeds = midlet.feeds;
		// One step per feed plus one. With 3 feeds the maximum is 4, and the loop sets the values
		// 1, 2 and 3.
		progressGauge.setMaxValue(feeds.size() + 1);
		progressGauge.setValue(0);
		progressGauge.setLabel("Updating feeds");
		midlet.display.setCurrent(progressForm);

		Hashtable h = FeedReaderMIDlet.getPrefs();
		// Read once before the loop and applied to every feed before its refresh.
		int maxItems = Integer.parseInt((String) h.get(FeedReaderMIDlet.PREF_MAX_ITEMS_KEY));
		int len = feeds.size();
		for (int i = 0; i < len; i++) {
			FeedChannel feed = (FeedChannel) feeds.elementAt(i);
			feed.setMaxItems(maxItems);

			try {
				progressGauge.setLabel("updating " + feed.getTitle());
				progressGauge.setValue(i + 1);
				feed.refresh(feed.getUrl());
				midlet.saveFeed(feed);
			} catch (OutOfMemoryError e) {
				System.gc();
				Alert alert = new Alert("Network Exception",
						"Not enough memory to load this feed.", null, null);
				alert.setTimeout(Alert.FOREVER);
				midlet.display.setCurrent(alert, midlet.feedList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		progressGauge.setLabel("done updating");
		midlet.refreshSelectedFeedList();
	}
}
