package com.seldevo.j2me.html;

import static com.seldevo.j2me.FeedServer.docs;
import static com.seldevo.j2me.FeedServer.url;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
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

	@Test
	public void fetchFollowsEachRedirectKindAndRelativeLocations() throws Exception {
		docs.put("/target", "arrived");
		docs.put("/r307", "307 /target");
		docs.put("/r303", "303 " + url("/r307"));
		docs.put("/r302", "302 /r303");
		docs.put("/r301", "301 /r302");
		List<String> seen = new ArrayList<>();
		HttpConnection http = Http.fetch(url("/r301"), (u, c) -> seen.add(u));
		assertEquals(200, http.getResponseCode());
		assertEquals("/target", http.getFile());
		assertEquals(5, seen.size());
		assertEquals(url("/r301"), seen.get(4));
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
		assertNull(loader.getStream());
	}

	@Test
	public void loadReportsAStatusOtherThan200OrTheError() {
		PageLoader loader = new PageLoader();
		assertFalse(loader.load(url("/nothing")));
		assertEquals(404, loader.getResponseCode());
		assertNull(loader.getError());
		assertFalse(loader.load("http://127.0.0.1:1/"));
		assertTrue(loader.getError() instanceof java.io.IOException);
	}
}
