/*
 * Drives the feed reader MIDlet end to end, pressing commands and reading screens as a user would.
 * Each test boots it from the JAD on fresh in-memory record stores and waits for the feed list.
 * Feeds come from FeedServer: the tests fill its docs map per path and check its request log.
 * lastModified is reset before each test so If-Modified-Since answers start from the same date.
 * Helpers such as addFeed, view and restart chain press and await, so each step must leave the
 * screen the next one expects.
 */
package com.seldevo.j2me.feed.ui;

import static com.seldevo.j2me.FeedServer.docs;
import static com.seldevo.j2me.FeedServer.requests;
import static com.seldevo.j2me.FeedServer.url;
import static com.seldevo.j2me.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.seldevo.j2me.FeedServer;

/** The Feed Reader's jobs, driven through its screens in MicroEmulator, started from the JAD. */
public class FeedReaderMIDletTest {
	/**
	 * Feeds the list holds on a first start, before any test adds one; size checks add the feeds
	 * each test has added to this.
	 */
	private static final int DEFAULTS = 12;

	/**
	 * Pacing is turned off after each test because the server is static and shared: a later test
	 * class with no feed reader display would otherwise drain a display on every request.
	 */
	@After
	public void unpace() {
		FeedServer.paced = false;
	}

	@Before
	public void start() {
		// Reset because publish changes the served date, and a date left over from an earlier test
		// would make the first update see a newer document.
		FeedServer.lastModified = FeedServer.LAST_MODIFIED;
		FeedServer.paced = true;
		// boot installs fresh memory record stores, so each test starts as a first install with
		// the default feeds seeded.
		boot(JAD);
		await("Subscribed Feeds");
	}

	private static List feedList() {
		return (List) await("Subscribed Feeds");
	}

	/**
	 * Returns the alert's title when the reader refuses the feed, and otherwise the last list
	 * entry, where a new feed appears; for the rss stub that is "Stub RSS 2.0 Feed (2)".
	 */
	private static String addFeed(String path) {
		press("New");
		((TextField) ((Form) await("New Feed")).get(0)).setString(url(path));
		press("OK");
		return screen() instanceof Alert ? screen().getTitle() : feedList().getString(feedList().size() - 1);
	}

	private static void select(int index) {
		((List) screen()).setSelectedIndex(index, true);
	}

	/**
	 * Matches by prefix because entries carry a suffix such as " (2)" or "(needs update)"; fails
	 * the test when no entry matches.
	 */
	private static int indexOf(String title) {
		List list = feedList();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(title)) {
				return i;
			}
		}
		fail(title + " is not listed");
		return -1;
	}

	private static List view(String title) {
		select(indexOf(title));
		press("View");
		return (List) await(title);
	}

	/**
	 * Exit leads to the emulator's launcher and Start runs the MIDlet again on the same record
	 * stores, so only what was stored survives.
	 */
	private static void restart() {
		press("Exit");
		await("Launcher");
		press("Start");
		feedList();
	}

	private static String rss(int items) {
		StringBuilder sb = new StringBuilder("<rss><channel><title>Many</title><link>http://x/</link>");
		for (int i = 1; i <= items; i++) {
			sb.append("<item><title>Item " + i + "</title><link>http://x/" + i + "</link><description>d" + i
					+ "</description></item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	@Test
	public void firstStartSeedsDefaultsAndALaterStartReloadsFeedsAndItems() {
		List list = feedList();
		assertEquals(DEFAULTS, list.size());
		// A seeded feed without items is marked "(needs update)" in the list.
		assertEquals("line of site(needs update)", list.getString(indexOf("line of site")));
		addFeed("/rss.xml");
		addFeed("/atom.xml");
		// The " | " in the feed and item titles must survive storing and reloading, and the second
		// item, which has no link or description, must still be kept.
		docs.put("/bars.xml", "<rss><channel><title>Bar | Feed</title><link>http://x/</link><item><title>A | B</title>"
				+ "<link>http://x/1</link><description>d</description></item><item><title>No link</title></item></channel></rss>");
		addFeed("/bars.xml");
		restart();
		list = feedList();
		assertEquals(DEFAULTS + 3, list.size());
		assertEquals("Stub RSS 2.0 Feed (2)", list.getString(indexOf("Stub RSS")));
		// Under default preferences a feed's entry is not bold; the preferences test shows the
		// changed case.
		assertFalse(list.getFont(indexOf("Stub RSS")).isBold());
		assertEquals(Arrays.asList("First Atom entry", "Second Atom entry"), titles(view("Stub Atom Feed")));
		press("Back");
		assertEquals(Arrays.asList("A | B", "No link"), titles(view("Bar | Feed")));
	}

	/** The titles a list shows, sorted: the emulator enumerates records newest first. */
	private static java.util.List<String> titles(List list) {
		java.util.List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			titles.add(list.getString(i));
		}
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void newStoresEachFeedKindWithItsItemCount() {
		// The number in parentheses is the count of items stored.
		assertEquals("Stub RSS 2.0 Feed (2)", addFeed("/rss.xml"));
		assertEquals("Stub RDF Feed (2)", addFeed("/rdf.xml"));
		assertEquals("Stub Atom Feed (2)", addFeed("/atom.xml"));
		assertEquals("Second RDF item", view("Stub RDF Feed").getString(1));
	}

	@Test
	public void newRefusesADocumentThatIsNoFeed() {
		docs.put("/page.html", "<html><head><title>Page</title></head><body><p>No feed here.</p></body></html>");
		assertEquals("Feed Not Valid", addFeed("/page.html"));
		press("OK");
		// A 400-character body with no title checks that a longer non-feed document is refused
		// too.
		docs.put("/long.html", "<html><body>" + new String(new char[400]).replace('\0', 'x') + "</body></html>");
		assertEquals("Feed Not Valid", addFeed("/long.html"));
		press("OK");
		assertEquals(DEFAULTS, feedList().size());
	}

	@Test
	public void unregisteredCopyRefusesAFifthNonFeedBurnerFeed() {
		// rss.xml is added twice, and the duplicate counts toward the four feeds allowed, so the
		// fifth is refused with "License Required".
		for (String path : new String[] {"/rss.xml", "/rdf.xml", "/atom.xml", "/rss.xml"}) {
			assertTrue(addFeed(path).startsWith("Stub"));
		}
		assertEquals("License Required", addFeed("/atom.xml"));
		press("OK");
		assertEquals(DEFAULTS + 4, feedList().size());
	}

	@Test
	public void viewListsItemTitlesOrOffersAnUpdateForAFeedWithoutItems() {
		addFeed("/rss.xml");
		List details = view("Stub RSS 2.0 Feed");
		assertEquals("First RSS item", details.getString(0));
		press("Back");
		select(indexOf("line of site"));
		press("View");
		// A feed with no items offers an online update instead of an empty list; Cancel returns to
		// the feed list.
		assertEquals("This feed has no items.  Update feed online?", ((Alert) await("Confirm")).getString());
		press("Cancel");
		feedList();
	}

	@Test
	public void previewShowsTheDescriptionWithoutMarkupAndBackReturns() {
		addFeed("/rss.xml");
		List details = view("Stub RSS 2.0 Feed");
		select(1);
		press("Preview");
		assertEquals("The second item, & more.", ((TextBox) await("Second RSS item")).getString());
		press("Back");
		// Back returns to the very List instance shown before, not a rebuilt one.
		assertSame(details, await("Stub RSS 2.0 Feed"));
		press("Back");
		String longText = new String(new char[1500]).replace('\0', 'x');
		docs.put("/many.xml", rss(1).replace(">d1<", ">" + longText + "<"));
		addFeed("/many.xml");
		view("Many");
		press("Preview");
		// The 1500-character description is cut to its first 1024 characters in the preview.
		assertEquals(longText.substring(0, 1024), ((TextBox) await("Item 1")).getString());
	}

	@Test
	public void browseHandsTheItemLinkToThePlatformAndReportsAFailure() {
		addFeed("/rss.xml");
		view("Stub RSS 2.0 Feed");
		platformRequests.clear();
		press("Browse");
		// Browse hands the first item's link to platformRequest, which Phone records instead of
		// opening.
		assertEquals("[http://localhost:8000/first.html]", platformRequests.toString());
		press("Back");
		// The copy's links contain "fail", so Phone's platformRequest throws, and the reader must
		// answer with a "Launch Problem" alert.
		docs.put("/fail.xml", FeedServer.stub("rss.xml").replace("Stub RSS", "Failing").replace("first.html", "fail.html"));
		addFeed("/fail.xml");
		view("Failing 2.0 Feed");
		press("Browse");
		await("Launch Problem");
	}

	/**
	 * Polls because updates run off the event thread, so the entry can change after press has
	 * returned.
	 */
	private static void awaitEntry(String text) {
		waitUntil(() -> text.equals(feedList().getString(indexOf("Many"))),
				() -> "expected " + text + ", was " + feedList().getString(indexOf("Many")));
	}

	/** Serves a newer "Many" document with this many items. */
	private static void publish(int items) {
		docs.put("/many.xml", rss(items));
		// Any date other than LAST_MODIFIED makes FeedServer answer 200 with the new body instead
		// of 304.
		FeedServer.lastModified = "Wed, 02 Dec 2026 10:00:00 GMT";
	}

	@Test
	public void updateKeepsItemsOn304AndReplacesThemWithANewDocument() {
		docs.put("/many.xml", rss(2));
		addFeed("/many.xml");
		requests.clear();
		select(indexOf("Many"));
		press("Update");
		// The update sends the date stored when the feed was added as If-Modified-Since; it
		// matches, so the server answers 304 and the entry keeps its two items.
		assertEquals("[/many.xml " + FeedServer.LAST_MODIFIED + "]", requests.toString());
		awaitEntry("Many (2)");
		publish(3);
		select(indexOf("Many"));
		press("Update");
		awaitEntry("Many (3)");
		restart();
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3"), titles(view("Many")));
	}

	@Test
	public void updateAllRefreshesEveryFeedPastAFailingOne() {
		docs.put("/many.xml", rss(1));
		addFeed("/many.xml");
		publish(4);
		requests.clear();
		press("Update All");
		awaitEntry("Many (4)");
		// One request for each listed feed, the DEFAULTS seeded ones plus Many, so a failing feed
		// does not end the loop before Many is reached.
		assertEquals(DEFAULTS + 1, requests.size());
	}

	/** Notes each delay and period, in minutes, that the feed reader asks for, runs the task at once and counts the runs done. */
	static class Clock extends Timer {
		final java.util.List<String> schedules = new ArrayList<>();
		volatile int runs;

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			// Records delay and period in whole minutes, so 900000 ms each gives "15+15"; the task
			// then runs once at once instead of repeating, and runs is counted after it finishes.
			schedules.add(delay / 60000 + "+" + period / 60000);
			schedule(new TimerTask() {
				public void run() {
					task.run();
					runs++;
				}
			}, 0);
		}
	}

	@Test
	public void changingTheUpdateIntervalOrStartingSchedulesBackgroundUpdates() throws Exception {
		docs.put("/many.xml", rss(1));
		addFeed("/many.xml");
		publish(2);
		Clock clock = new Clock();
		// Swaps the MIDlet's private updateTimer for Clock through reflection, so every schedule
		// request is recorded.
		Field timer = midlet().getClass().getDeclaredField("updateTimer");
		timer.setAccessible(true);
		timer.set(midlet(), clock);
		press("Preferences");
		((ChoiceGroup) ((Form) await("Preferences")).get(2)).setSelectedIndex(1, true);
		// Saving the changed interval records the first schedule, "15+15", and its immediate run
		// updates Many to two items.
		press("OK");
		awaitEntry("Many (2)");
		// Calling startApp again schedules once more, recorded as "5+15"; waiting for two runs
		// lets both background updates finish before settle.
		midlet().getClass().getMethod("startApp").invoke(midlet());
		waitUntil(() -> clock.runs == 2, () -> "background update still running");
		settle();
		assertEquals(Arrays.asList("15+15", "5+15"), clock.schedules);
	}

	@Test
	public void deleteAsksFirstAndTheFeedStaysGoneAfterARestart() {
		addFeed("/rss.xml");
		addFeed("/atom.xml");
		select(indexOf("Stub RSS"));
		press("Delete");
		assertEquals("Are you sure you want to delete Stub RSS 2.0 Feed?", ((Alert) await("Confirm")).getString());
		press("Cancel");
		assertEquals(DEFAULTS + 2, feedList().size());
		select(indexOf("Stub RSS"));
		press("Delete");
		// The first press opens the confirmation and the second confirms it on the alert.
		press("Delete");
		assertEquals(DEFAULTS + 1, feedList().size());
		restart();
		assertEquals(DEFAULTS + 1, feedList().size());
		// The remaining Atom feed still has its two items after the restart.
		assertEquals(2, view("Stub Atom Feed").size());
	}

	@Test
	public void preferencesAreShownSavedAndAppliedToFontsItemLimitAndDefaultCommand() {
		press("Preferences");
		Form prefs = (Form) await("Preferences");
		assertEquals(0, ((ChoiceGroup) prefs.get(0)).getSelectedIndex());
		((ChoiceGroup) prefs.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) prefs.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) prefs.get(3)).setSelectedIndex(1, true);
		press("OK");
		// The changed choices must come back from the record store after a restart.
		restart();
		press("Preferences");
		prefs = (Form) await("Preferences");
		assertEquals(1, ((ChoiceGroup) prefs.get(0)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) prefs.get(1)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) prefs.get(3)).getSelectedIndex());
		press("Cancel");
		docs.put("/many.xml", rss(7));
		// Seven items are served but five are kept, so the saved preferences cap the items stored.
		assertEquals("Many (5)", addFeed("/many.xml"));
		// MicroEmulator's lists take only fonts as high as their default, medium, one: bold shows there.
		assertTrue(feedList().getFont(indexOf("Many")).isBold());
		// The first entry is a seeded feed without items, which stays plain.
		assertFalse(feedList().getFont(0).isBold());
		view("Many");
		platformRequests.clear();
		// With the changed default command, fire on an item opens its preview, titled "Item 1",
		// instead of browsing, so no platform request is made.
		fire();
		await("Item 1");
		assertTrue(platformRequests.isEmpty());
	}

	@Test
	public void aboutShowsTheJadPropertiesVersionRegistrationAndImage() {
		press("About");
		Alert about = (Alert) await("Feed Reader");
		// The text joins JAD property values, the version and the registration state, one per
		// line.
		assertEquals("Copyright (c) the Feed Reader developers\nhttp://www.feedreader.example\nVersion 1.0\nUnregistered",
				about.getString());
		assertNotNull(about.getImage());
	}

	@Test
	public void aWrongRegistrationCodeIsRefused() {
		press("Register");
		((TextField) ((Form) await("Register")).get(0)).setString("nocode");
		// "nocode" is refused, and after a restart About still ends with "Unregistered".
		press("Register");
		await("Registration Not Successful");
		press("OK");
		restart();
		press("About");
		assertTrue(((Alert) await("Feed Reader")).getString().endsWith("Unregistered"));
	}

	@Test
	public void exitReturnsToTheLauncher() {
		press("Exit");
		await("Launcher");
	}

	@Test
	public void publicCallsSetTheTickerShowTheEncodingAndFormatTheGivenDate() throws Exception {
		Object midlet = midlet();
		midlet.getClass().getMethod("setTickerText", String.class).invoke(midlet, "News");
		assertEquals("News", feedList().getTicker().getString());
		midlet.getClass().getMethod("showEncodingStatus").invoke(midlet);
		assertEquals("Encoding: " + System.getProperty("file.encoding"), ((Alert) await("Status")).getString());
		Date date = new GregorianCalendar(2026, 11, 17, 9, 5).getTime();
		// Month 11 is December in GregorianCalendar; formatDate writes month/day/year, two spaces,
		// then hour and minute unpadded, so 9:05 shows as "9:5".
		assertEquals("12/17/2026  9:5", midlet.getClass().getMethod("formatDate", Date.class).invoke(midlet, date));
	}

	@Test
	public void descriptionFormShowsTheDescriptionSet() throws Exception {
		// The class is loaded through the MIDlet's class loader and called by reflection, as the
		// other calls on MIDlet code here are, so it is the class the emulator runs.
		Form form = (Form) midlet().getClass().getClassLoader().loadClass(DescriptionForm.class.getName()).newInstance();
		form.getClass().getMethod("setDescription", String.class).invoke(form, "A plain description");
		assertEquals("A plain description", ((StringItem) form.get(0)).getText());
	}
}
