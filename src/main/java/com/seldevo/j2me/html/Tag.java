package com.seldevo.j2me.html;

/**
 * Represents an HTML or XML tag (opening or closing).
 * 
 *  <p>The following statements are true of all tag components:</p>
 * 
 *  <ul>
 * 	<li>The {@link #getName()} method will never return <code>null</code>.</li>
 *  <li>The {@link #getAttributes()} method will only return <code>null</code> if a tag
 *      has no attributes whatsoever.</li>
 *  <li>The {@link #isClosing()} method returns <code>true</code> if this tag represents
 *      a closing tag (e.g. <code>&lt;/div&gt;</code>).</li>
 *  </ul>
 * 
 *  <p>All instances of this class are immutable.</p>
 */
public class Tag extends Node {

	private Attributes attributes;
	private boolean closing;
	/**
	 * Defaults to the empty string so getName never returns null, even when the input is empty or
	 * only whitespace.
	 */
	private String name = "";
	
	/**
	 * Constructs a tag by parsing the specified string for an HTML or XML tag.  This
	 * constructor does not accept comments.
	 * 
	 * @param tag The string that represents the tag to parse (must be sans the
	 * 		'&lt;' and '&gt;' characters.
	 */
	public Tag(String tag) {
		tag = tag.trim();
		int len = tag.length();
		
		if (len > 0) {
			int index = 0;
			
			// A leading slash marks a closing tag. Whitespace after it is skipped below, so "/
			// div" gives the name "div".
			if (tag.charAt(0) == '/') {
				closing = true;
				index++;
			}
			
			// Skip whitespace before name.
			while (index < len && tag.charAt(index) <= ' ') {
				index++;
			}
			
			int offset = index;
			
			// Read name.
			while (index < len && tag.charAt(index) > ' ') {
				index++;
			}
			
			name = tag.substring(offset, index);
			
			// Attributes map.
			if (index < len) {
				attributes = new Attributes(tag.substring(index));
			}
		}
	}
	
	/**
	 * Gets this tag's attributes.
	 * 
	 * @return The attributes.
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Gets the name of this tag as it appeared in the source.
	 * 
	 * @return The name of this tag (never <code>null</code>).
	 */
	public String getName() {
		return name;
	}

	/**
	 * Determines if this tag is a closing tag.
	 * 
	 * @return <code>true</code> for a closing tag, otherwise <code>false</code>.
	 */
	public boolean isClosing() {
		return closing;
	}
	
	/**
	 * Converts this tag to a string.  The string will have the following format:
	 * 
	 * <pre>&lt;(/?)NAME (ATTRIBUTES)*?&gt;</pre>
	 * 
	 * <p>The <code>NAME</code> and <code>ATTRIBUTES</code> represent the tag's
	 * parsed name and attributes.  This method is provided <em>primarily</em>
	 * for debugging purposes, but may be used elsewhere.  However, do not assume
	 * that the returned value exactly matches the tag as originally specified,
	 * and do not treat this function as a means of canonicalization.</p>
	 * 
	 * @return The tag represented as a string.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append('<');
		
		if (closing) {
			buffer.append('/');
		}
		
		buffer.append(name);
		
		// A separator is needed because Attributes.toString returns its trimmed text.
		if (attributes != null) {
			buffer.append(' ');
			buffer.append(attributes.toString());
		}
		
		buffer.append('>');
		
		return buffer.toString();
	}	
}
