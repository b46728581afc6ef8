/*
 * Drives the Browser MIDlet, booted by class name, through its URL box: a loaded page lists its
 * text nodes, a failure shows an alert, and both paths return to the URL box.
 */
package com.seldevo.j2me.html;

import static com.seldevo.j2me.FeedServer.docs;
import static com.seldevo.j2me.FeedServer.url;
import static com.seldevo.j2me.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The Browser's jobs, driven through its screens in MicroEmulator. */
public class BrowserTest {
	@Before
	public void start() {
		boot(Browser.class.getName());
	}

	private static void load(String url) {
		((TextBox) await("Enter a URL:")).setString(url);
		press("OK");
	}

	@Test
	public void okLoadsThePageFollowingRedirectsAndListsItsTextNodes() {
		docs.put("/page.html", "<html><head><title>Title</title></head><body><p>Hello <b>web</b></p><!-- x --></body></html>");
		docs.put("/moved", "302 /page.html");
		String url = url("/moved");
		// The URL is typed without its scheme; the browser still follows the 302 to page.html and
		// later shows the full URL in the box.
		load(url.substring("http://".length()));
		List list = (List) await("Meta tags:");
		// Three entries: the title's text and the paragraph's two text runs, with the comment left
		// out.
		assertEquals(3, list.size());
		assertEquals("Title", list.getString(0));
		assertEquals("Hello ", list.getString(1));
		assertEquals("web", list.getString(2));
		press("OK");
		assertEquals(url, ((TextBox) await("Enter a URL:")).getString());
		press("Exit");
		await("Launcher");
	}

	@Test
	public void aPageThatCannotLoadShowsTheStatusOrTheExceptionThenTheUrlBox() {
		load(url("/missing.html"));
		assertEquals("HTTP status code 404", ((Alert) await("Cannot load page")).getString());
		press("OK");
		// Nothing listens on port 1 of loopback, so the connection is refused and the alert shows
		// the exception instead of a status.
		load("http://127.0.0.1:1/");
		assertTrue(((Alert) await("Cannot load page")).getString().startsWith("Exception: java.net.ConnectException"));
		press("OK");
		await("Enter a URL:");
	}
}
