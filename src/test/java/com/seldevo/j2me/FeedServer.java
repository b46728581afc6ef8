package com.seldevo.j2me;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on 127.0.0.1 serving documents by path, the stubs/ feeds among them,
 * with a Last-Modified date and 304 when If-Modified-Since matches it. It is also the HTTP proxy,
 * so that no request leaves this machine: a host other than 127.0.0.1 gets 404.
 */
public class FeedServer {
	public static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";

	/** The date the documents carry now. */
	public static volatile String lastModified = LAST_MODIFIED;
	private static HttpServer server;
	/** Path to body; a body "302 /path" answers with that status and Location instead. */
	public static final Map<String, String> docs = new ConcurrentHashMap<>();
	/** Each request as "path If-Modified-Since", and the request headers of the last one. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	public static volatile Headers lastHeaders;

	public static synchronized String url(String path) {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			server.createContext("/", FeedServer::handle);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			for (String name : new String[] {"rss.xml", "rdf.xml", "atom.xml"}) {
				docs.put("/" + name, stub(name));
			}
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static String stub(String name) {
		try {
			return new String(Files.readAllBytes(Paths.get("stubs", name)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * When set, a request is answered only once the phone's display has shown the screens set
	 * before it (the feed reader's progress form), as on a phone whose network is slower than its
	 * display. Only for requests made off the display's event thread.
	 */
	public static volatile boolean paced;

	private static void handle(HttpExchange ex) throws IOException {
		if (paced) {
			Phone.drain();
		}
		String path = ex.getRequestURI().getPath();
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		requests.add(path + " " + since);
		lastHeaders = ex.getRequestHeaders();
		String doc = ex.getRequestURI().getHost() == null ? docs.get(path) : null;
		if (doc == null) {
			ex.sendResponseHeaders(404, -1);
		} else if (doc.matches("30\\d .*")) {
			ex.getResponseHeaders().set("Location", doc.substring(4));
			ex.sendResponseHeaders(Integer.parseInt(doc.substring(0, 3)), -1);
		} else if (lastModified.equals(since)) {
			ex.sendResponseHeaders(304, -1);
		} else {
			byte[] body = doc.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Last-Modified", lastModified);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
