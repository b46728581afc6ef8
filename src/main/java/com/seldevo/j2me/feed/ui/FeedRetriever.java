/*
 * Fetches one feed from a URL, saves it through the MIDlet and refreshes the MIDlet's selected
 * feed list, showing a progress form while it works. The constructor caps the feed's item count
 * and builds the form. Run does the work and, on any failure, shows an alert that returns to the
 * feed list.
 */
package com.seldevo.j2me.feed.ui;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

import com.seldevo.j2me.feed.FeedChannel;

public class FeedRetriever implements Runnable {
	private FeedReaderMIDlet midlet;
	public String url;
	public FeedChannel feed;
	private Gauge progressGauge;
	private Form progressForm;

	public FeedRetriever(FeedReaderMIDlet midlet, FeedChannel feed, String url,
			int maxItems) {
		feed.setMaxItems(maxItems);
		this.midlet = midlet;
		this.feed = feed;
		this.url = url;

		// Non-interactive gauge on a 0 to 10 scale: run sets it to 3 before fetching, 7 after
		// fetching and 10 after saving.
		progressGauge = new Gauge("Progress", false, 10, 0);
		progressGauge.setLayout(Item.LAYOUT_VCENTER);

		progressForm = new Form("Progress");
		progressForm.append(progressGauge);
		progressForm.setCommandListener(midlet);
	}

	public void run() {
		try {
			progressGauge.setValue(3);
			progressGauge.setLabel("Retrieving Feed");
			midlet.display.setCurrent(progressForm);

			System.out.println("url: " + url);
			feed.refresh(url);
			progressGauge.setValue(7);
			progressGauge.setLabel("Updating");
			midlet.saveFeed(feed);
			progressGauge.setValue(10);
			progressGauge.setLabel("Done");
			midlet.refreshSelectedFeedList();
		} catch (ConnectionNotFoundException e) {
			Alert alert = new Alert("URL Not Found",
					"Please check to make sure you entered the correct URL",
					null, null);
			alert.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(alert, midlet.feedList);
		} catch (IOException e) {
			e.printStackTrace();
			Alert alert = new Alert("Network Exception",
					"Your carrier can't find this URL", null, null);
			alert.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(alert, midlet.feedList);
		} catch (OutOfMemoryError e) {
			System.gc();
			Alert alert = new Alert("Network Exception",
					"Not enough memory to load this feed.", null, null);
			alert.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(alert, midlet.feedList);
		} catch (Exception e) {
			e.printStackTrace();
			Alert alert = new Alert("Feed Not Valid", e.getMessage(), null,
					null);
			alert.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(alert, midlet.feedList);
		}
	}
}
