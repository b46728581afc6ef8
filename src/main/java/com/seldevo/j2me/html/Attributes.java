package com.seldevo.j2me.html;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the parsed attributes within a tag such as
 * {@link Tag}.  A single HTML tag may not contain more
 * than one instance of an attribute.  Attributes are case-sensitive
 * only by values.
 */
public class Attributes {
	private String lowerSource;
	private Hashtable map;
	private String source;
	
	/**
	 * Creates a new instance of this class by provided the attributes
	 * to parse.  The parameter passed for <code>text</code> should be the
	 * text located after the tag's name and before the tag's closing
	 * angle bracket.
	 * 
	 * <p>Parsing is lazy.  This only stores the text.
	 * Tag name and value pairs are not read until the function
	 * {@link #has(String) has} or {@link #getValue(String) getValue}
	 * is invoked for the first time.</p>
	 * 
	 * @param text The text to parse (<code>null</code> is treated as empty).
	 */
	public Attributes(String text) {
		if (text == null) {
			text = "";
		}
		
		source = text.trim();
		// This lower-cased copy supports a cheap substring check before any parsing.
		lowerSource = source.toLowerCase();
	}

	/**
	 * Determines if the specified attribute is present.
	 * 
	 * @param name The name of the attribute (case-insensitive).
	 * @return <code>true</code> if it is present, otherwise <code>false</code>.
	 */
	public boolean has(String name) {
		return (getValue(name) != null);
	}
		
	/**
	 * Gets the value of the specified attribute.
	 * 
	 * @param name The name of the attribute (case-insensitive).
	 * @return The value of the attribute, or <code>null</code> if
	 * 		it isn't present.
	 */
	public String getValue(String name) {
		name = name.toLowerCase();
		
		if (map == null) {
			// Quick reject: a name found nowhere returns null without parsing. A match inside a
			// value still triggers a full parse.
			if (lowerSource.indexOf(name) == -1) {
				return null;
			}
			
			parse();
		}
		
		return (String) map.get(name);
	}
	
	private void parse() {
		Vector tokens = new Vector();
		int len = source.length();
		int index = 0;
		boolean quote = false;
		StringBuffer text = new StringBuffer(len);
		char quoteChr = ' ';
		boolean word = false;
		
		// Runs one step past the end with a synthetic space or closing quote, so a final word or
		// an unterminated quote is still emitted.
		while (index <= len) {
			if (word) {
				char c = (index < len) ? source.charAt(index) : ' ';
				
				// A word ends at whitespace or '=', and '=' becomes its own token. For example,
				// a=b gives "a", "=", "b".
				if ((c > ' ') && (c != '=')) {
					text.append(c);
				} else {
					if (text.length() > 0) {
						tokens.addElement(text.toString());
						text.setLength(0);
					}
					
					if (c == '=') {
						tokens.addElement("=");
					}
					
					word = false;
				}
			} else {
				if (quote) {
					char c = (index < len) ? source.charAt(index) : quoteChr;
					
					// Quoted text keeps its case and whitespace. An unterminated quote runs to the
					// end of the text.
					if (c == quoteChr) {
						tokens.addElement(text.toString());
						text.setLength(0);
						quote = false;
					} else {
						text.append(c);
					}
				} else {
					char c = (index < len) ? source.charAt(index) : ' ';
					
					// Quotes are recognised only at the start of a token, not inside a word, and
					// an '=' after whitespace is a token of its own, as after a word.
					if ((c == '\'') || (c == '\"')) {
						quoteChr = c;
						quote = true;
					} else if (c == '=') {
						tokens.addElement("=");
					} else if (c > ' ') {
						text.append(c);
						word = true;
					}
				}
			}
			
			index++;
		}
		
		map = new Hashtable();
		
		String key = null;
		String token;
		boolean value = false;
		int size = tokens.size();
		
		// Tokens pair as name, "=", value. A name without "=" maps to "". Names are lower-cased
		// and values are not, and a repeated name keeps its last value.
		for (int t = 0; t < size; t++) {
			token = (String) tokens.elementAt(t);
			
			if (value) {
				map.put(key, token);
				key = null;
				value = false;
			} else if (key == null) {
				key = token.toLowerCase();
			} else if (!token.equals("=")) {
				map.put(key, "");
				key = token.toLowerCase();	
			} else {
				value = true;
			}
		}
		
		// A trailing name with no value maps to "".
		if (key != null) {
			map.put(key, "");
		}
	}
	
	/**
	 * Returns a string representation of this object.
	 * 
	 * @return A string representing this object.
	 */
	public String toString() {
		// Returns the trimmed text, not a form rebuilt from the parsed map.
		return source;
	}
}
