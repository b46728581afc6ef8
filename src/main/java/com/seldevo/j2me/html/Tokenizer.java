package com.seldevo.j2me.html;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The class responsible for converting an HTML document
 * (or section thereof) to discrete units.
 */

public class Tokenizer {
	/**
	 * Three characters of lookahead are needed to recognise "<!--" while current is '<'.
	 */
	private int next3 = -1;
	private int next2 = -1;
	private int next = -1;
	private int current;

	private Reader reader;
	
	/**
	 * Creates a tokenizer that reads HTML from the given stream.
	 * The current character and three characters of lookahead are
	 * read immediately.
	 * 
	 * @param in The stream to read from.
	 * @throws IOException If a read error occurs.
	 */
	public Tokenizer(InputStream in) throws IOException {
		// Decodes with the platform default encoding.
		reader = new InputStreamReader(in);
		current = reader.read();
		
		// Lookahead is filled only while data remains; past the end, the slots stay -1.
		if (current != -1) {
			next = reader.read();			
		}
		
		if (next != -1) {
			next2 = reader.read();
		}
		
		if (next2 != -1) {
			next3 = reader.read();
		}
	}
	
	/**
	 * Converts a string into an HTML document to
	 * parse.
	 * 
	 * @param html The HTML to parse.
	 * @throws IOException If a read error occurs.
	 */	
	public Tokenizer(String html) throws IOException {
		// getBytes uses the default encoding, matching the reader's decoding.
		this(new ByteArrayInputStream(html.getBytes()));
	}	
	
	/**
	 * Skips the specified number of characters.
	 * 
	 * @param n The number of characters to skip.
	 * @throws IOException If an I/O error occurs.
	 */
	private void skip(int n) throws IOException {
		while (n-- > 0) {
			advance();
		}
	}
	
	/**
	 * Advances to the next character.
	 * 
	 * @throws IOException If an I/O error occurs.
	 */
	private void advance() throws IOException {
		// Once current is -1, reading stops, so skipping past the end is harmless.
		if (current != -1) {
			current = next;
			next = next2;
			next2 = next3;
			next3 = reader.read();
		}
	}
	
	/**
	 * Gets the next node from the input stream.  This will
	 * be a {@link Tag}, {@link Comment} or {@link Text}.
	 * 
	 * @return The node, or <code>null</code> at the end of the stream.
	 */
	public Node nextNode() throws IOException {
		StringBuffer buffer = new StringBuffer();
		boolean tag = false;
		boolean comment = false;
		
		while (current != -1) {
			if (tag) {
				if (current == '>') {
					advance();
					break;
				}
			} else if (comment) {
				// An unterminated comment or tag runs to the end of the stream and is still
				// returned.
				if ((current == '-') && (next == '-') && (next2 == '>')) {
					skip(3);
					break;
				}
			} else {
				if (current == '<') {
					// Pending text ends here. The '<' stays current and starts the next node.
					if (buffer.length() > 0) {
						break;
					} else if ((next == '!') && (next2 == '-') && (next3 == '-')) {
						// This is an HTML or XML comment (e.g. <!-- Foo -->).
						
						skip(4);
						comment = true;
						continue;
					} else {
						// This is an HTML or XML tag (e.g. <foo>).
						
						tag = true;
						advance();
						continue;
					}
				}
			}
			
			buffer.append((char) current);
			advance();
		}
		
		String text = buffer.toString();
	
		if (tag) {
			return new Tag(text);
		} else if (comment) {
			return new Comment(text);
		} else if ((text.length() > 0) || (current != -1)) {
			return new Text(text);			
		}
		
		return null;
	}
}
