package com.seldevo.j2me.html;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Contains functions for handling HTTP connections.  Do not instantiate
 * this class directly.
 */
public class Http {

	/**
	 * Callback invoked for each connection opened while fetching a URL.  The
	 * implementation of this interface must specify request headers, methods,
	 * and other headers.
	 */
	public static interface ConnectionListener {
		void onConnection(String url, HttpConnection connection) throws IOException;
	}

	/**
	 * Fetches an HTTP URL.  Unlike a typical client such as {@link HttpConnection},
	 * this method will allow redirection when a response code of 301 (permanent),
	 * 302/303 (moved), or 307 (temporary) is received, up to five times.
	 * 
	 * Example: <code>Http.fetch("http://host.example/page.html", listener);</code>
	 * 
	 * @param url A string that represents the page to fetch.
	 * @return An established {@link HttpConnection} to the page at the specified URL.
	 * @throws IOException If there is an I/O error.
	 */
	public static HttpConnection fetch(String url, ConnectionListener listener) throws IOException {
		HttpConnection http = null;
		String originalUrl = url;
		int redirects = 0;
		
		// Follows at most five redirects until a non-redirect response arrives. Each redirected
		// connection is closed before the next one opens.
		while (url != null) {
			http = (HttpConnection) Connector.open(url);
			int code;
			
			try {
				if (listener != null) {
					// The listener always receives the URL first passed in, not the redirect
					// target, on every hop.
					listener.onConnection(originalUrl, http);
				}
				
				// getResponseCode sends the request, so the request method and headers must be set
				// in the listener before this call.
				code = http.getResponseCode();
			} catch (IOException e) {
				// The caller never receives this connection, so it is closed here.
				http.close();
				throw e;
			}
			
			switch (code) {
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_SEE_OTHER:
				case HttpConnection.HTTP_TEMP_REDIRECT:		
					url = http.getHeaderField("Location");
					
					// A redirect without a Location, or past the fifth, is returned as it is.
					if ((url == null) || (++redirects > 5)) {
						return http;
					}
					
					if (url.startsWith("/")) {
						StringBuffer buffer = new StringBuffer();
						
						buffer.append("http://");
						buffer.append(http.getHost());
						buffer.append(':');
						buffer.append(http.getPort());
						buffer.append(url);
						
						url = buffer.toString();
					} else if (url.startsWith("ttp:")) {
						url = 'h' + url;
					}
					
					http.close();
					break;
				
				default:
					return http;
			}
		}
		
		return http;
	}
	
	/**
	 * Fetches an HTTP URL.  Unlike a typical client such as {@link HttpConnection},
	 * this method will allow redirection when a response code of 301 (permanent),
	 * 302/303 (moved), or 307 (temporary) is received.
	 * 
	 * Example: <code>Http.fetch("http://host.example/page.html");</code>
	 * 
	 * @param url A string that represents the page to fetch.
	 * @return An established {@link HttpConnection} to the page at the specified URL.
	 * @throws IOException If there is an I/O error.
	 */	
	public static HttpConnection fetch(String url) throws IOException {
		// Without a listener, the connection uses its default request method and headers.
		return Http.fetch(url, null);
	}
}
