package com.seldevo.j2me.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Convenience class that provides a simplified interface for opening
 * an HTML page.  This class resolves any redirects received from the
 * server.
 * 
 * <p>PageLoader objects are reusable.  If a remote page is already open,
 * however, invoking the {@link #load(String)} method will result in the
 * current connection being quietly closed.  For this reason, it is
 * important to invoke {@link #close()} when this object is no longer needed.</p>
 * 
 * <p>PageLoader is not thread-safe except for the methods that explicitly
 * state as such.  This class is only safe for use by a single thread.</p>
 */
public class PageLoader implements Http.ConnectionListener {
	
	private HttpConnection connection;
	private Throwable error;
	/**
	 * Applied to every connection, redirects included. As a Hashtable it holds one value per name,
	 * so a later setHeader replaces an earlier one.
	 */
	private Hashtable headers = new Hashtable();
	private InputStream stream;
	/**
	 * close does not reset this, so after a failed fetch it keeps the previous value.
	 */
	private int responseCode;
	
	/**
	 * Closes all resources associated with this reader and clears the
	 * last error.
	 */
	public synchronized void close() {
		// Close failures are ignored so that the fields are always cleared.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			
			stream = null;
		}
		
		if (connection != null) {		
			try {
				connection.close();
			} catch (Exception e) {
			}
			
			connection = null;
		}
		
		// load calls close first, so the error always describes the latest load only.
		error = null;
	}
	
	/**
	 * Gets the connection that is currently open.
	 * 
	 * @return An open connection, or <code>null</code> if none is present.
	 */	
	public HttpConnection getConnection() {
		return connection;
	}
	
	/**
	 * Gets  the error, if any, that occurred.
	 * 
	 * @return An exception, or <code>null</code> if none occurred.
	 */
	public Throwable getError() {
		return error;
	}
	
	/**
	 * Gets an input stream that can be used to read the HTML as it is
	 * sent from the server.
	 * 
	 * <p>The stream returned by this must be closed at some point if
	 * this method does not return <code>null</code>.  Failure to close
	 * it could result in a connection leak.</p>
	 * 
	 * @return The stream, or <code>null</code>.
	 */
	public InputStream getStream() {
		return stream;
	}
	
	/**
	 * Gets the response code from the last connection.
	 * 
	 * @return The response code.
	 */
	public int getResponseCode() {
		return responseCode;
	}
		
	/**
	 * Gets the value of a header in the response.  This method may only be called
	 * from the same thread that invoked the {@link #load(String)} method.
	 * 
	 * @param name The name (case insensitive).
	 * @return The value of the header, or <code>null</code> if it isn't present.
	 * @throws IOException If a socket-level error occurred.
	 */
	public String getHeader(String name) throws IOException {
		// Throws NullPointerException if called before load or after close, since connection is
		// then null.
		return connection.getHeaderField(name);
	}
	
	/**
	 * Loads a page with the specified URL.  This method will resolve any redirections
	 * received from the server.  This method may only be called from one thread at a
	 * time.
	 * 
	 * @param url The URL of the page to load.
	 * @return <code>true</code> for success, otherwise <code>false</code> if the page
	 * 		could not be retrieved.
	 */
	public synchronized boolean load(String url) {
		close();
		
		try {
			// Passing this makes onConnection set the method and headers on each redirect hop.
			connection = Http.fetch(url, this);
			responseCode = connection.getResponseCode();
			
			// Only 200 opens a stream. Any other status leaves the stream null and the error null,
			// with the status in responseCode.
			if (responseCode == HttpConnection.HTTP_OK) {
				stream = connection.openInputStream();
			}
		} catch (Throwable t) {
			error = t;
		}
		
		return (stream != null);
	}
	
	/**
	 * A callback method from {@link Http}'s <code>fetch</code> operation.
	 * 
	 * @param connection The connection that was established.
	 * @throws IOException If a socket-level error occurred.
	 */
	public void onConnection(String url, HttpConnection connection) throws IOException {
		//
		// Only GET is used.
		//
		
		connection.setRequestMethod(HttpConnection.GET);
		
		//
		// Default request headers.
		//
		
		connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		// The defaults are set before the custom headers, so setHeader values are applied last.
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("Accept", "text/html");
		connection.setRequestProperty("Accept-Charset", "iso-8859-1");
		connection.setRequestProperty("connection", "close");
		
		//
		// Headers added through setHeader.
		//
		
		Enumeration e = headers.keys();
		
		// Hashtable order is unspecified, so custom headers are sent in no fixed order.
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) headers.get(key);

			connection.setRequestProperty(key, value);
		}
	}
	
	/**
	 * Sets a header that will be sent to the server when initiating a request.
	 * 
	 * @param name The name of the header.
	 * @param value The value of the header.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
}
