package com.seldevo.j2me.html;

/**
 * Represents textual data within an HTML page.  This can be any
 * text within the page, except for tags or comments (which are
 * represented by {@link Tag} and {@link Comment}, respectively).
 * 
 * <p>Instances of this class are immutable.</p>
 */
public class Text extends Node {
	/**
	 * Kept exactly as read: whitespace is not trimmed and entity references are not decoded.
	 */
	private String text;
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param text The text (must not be <code>null</code>.
	 */
	public Text(String text) {
		this.text = text;
	}
	
	/**
	 * Gets the text.
	 * 
	 * @return The text (will never be <code>null</code>).
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Gets the text.
	 * 
	 * @return The text (will never be <code>null</code>).
	 */
	public String toString() {
		// Returns the raw text with no markup, so callers can display it directly.
		return getText();
	}
}
