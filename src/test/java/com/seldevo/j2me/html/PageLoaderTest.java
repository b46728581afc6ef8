/*
 * Checks Http.fetch and PageLoader against FeedServer inside an emulator booted once for the
 * class. fetch follows redirects and reports each URL to a listener along with its connection.
 * PageLoader wraps a fetch: it sends the headers set on it and gives the response code, headers,
 * body stream and any error.
 */
package com.seldevo.j2me.html;

import static com.seldevo.j2me.FeedServer.docs;
import static com.seldevo.j2me.FeedServer.url;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevo.j2me.FeedServer;
import com.seldevo.j2me.Phone;

public class PageLoaderTest {
	@BeforeClass
	public static void emulator() {
		Phone.boot(Browser.class.getName());
	}

	/**
	 * The timeout keeps the redirect loop case from hanging the build.
	 */
	@Test(timeout = 10000)
	public void fetchFollowsEachRedirectKindAndRelativeLocationsAndStopsAtALoop() throws Exception {
		// The chain runs r301, r302, r303, r307 and then target, with r303 using an absolute
		// Location and the others relative ones.
		docs.put("/target", "arrived");
		docs.put("/r307", "307 /target");
		docs.put("/r303", "303 " + url("/r307"));
		docs.put("/r302", "302 /r303");
		docs.put("/r301", "301 /r302");
		List<String> seen = new ArrayList<>();
		HttpConnection http = Http.fetch(url("/r301"), (u, c) -> seen.add(u));
		assertEquals(200, http.getResponseCode());
		assertEquals("/target", http.getFile());
		// The listener is called once for each of the five URLs, and the starting URL is the last
		// one reported.
		assertEquals(5, seen.size());
		assertEquals(url("/r301"), seen.get(4));
		http.close();
		docs.put("/loop", "302 /loop");
		http = Http.fetch(url("/loop"));
		// The loop is given up with its last 302 returned as it is, not thrown.
		assertEquals(302, http.getResponseCode());
		http.close();
	}

	@Test
	public void loadSendsHeadersAndGivesTheCodeHeadersAndStream() throws Exception {
		docs.put("/doc", "body text");
		PageLoader loader = new PageLoader();
		loader.setHeader("If-Modified-Since", "never");
		loader.setHeader("User-Agent", "Test/1.0");
		assertTrue(loader.load(url("/doc")));
		assertEquals("Test/1.0", FeedServer.lastHeaders.getFirst("User-Agent"));
		assertEquals("never", FeedServer.lastHeaders.getFirst("If-Modified-Since"));
		// PageLoader sends Accept itself, alongside the headers set here.
		assertEquals("text/html", FeedServer.lastHeaders.getFirst("Accept"));
		assertEquals(200, loader.getResponseCode());
		assertEquals(FeedServer.lastModified, loader.getHeader("last-modified"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = loader.getStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		assertEquals("body text", out.toString("UTF-8"));
		loader.close();
		// After close, getStream gives null.
		assertNull(loader.getStream());
	}

	@Test
	public void aStatusOtherThan200OrAnErrorIsReportedAndTheFailedConnectionClosed() {
		PageLoader loader = new PageLoader();
		assertFalse(loader.load(url("/nothing")));
		assertEquals(404, loader.getResponseCode());
		// A non-200 status is no error, so getError stays null; only the refused connection below
		// sets an IOException.
		assertNull(loader.getError());
		assertFalse(loader.load("http://127.0.0.1:1/"));
		assertTrue(loader.getError() instanceof IOException);
		List<HttpConnection> opened = new ArrayList<>();
		try {
			// The listener's exception must leave fetch unchanged, and the connection it was
			// handed must be closed, so getResponseCode on it throws.
			Http.fetch(url("/doc"), (u, c) -> {
				opened.add(c);
				throw new IOException("refused");
			});
			fail("the listener's exception is thrown");
		} catch (IOException expected) {
		}
		try {
			opened.get(0).getResponseCode();
			fail("the connection is closed");
		} catch (IOException closed) {
		}
	}
}
