package com.seldevo.j2me.html;

/**
 * Represents comment data within an HTML document.  Unlike
 * tags, comments cannot contain other text, comments, or tags.
 * 
 * <p>Instances of this class are immutable.</p>
 */
public class Comment extends Node {
	/**
	 * Stored as given. The non-null contract depends on the caller.
	 */
	private String text;
	
	/**
	 * Creates a new comment with the specified text.  This does
	 * not accept the '&lt;!--' and '--&gt;' delimiters.
	 * 
	 * @param text The comment's text.  Must not be <code>null</code>.
	 */
	public Comment(String text) {
		this.text = text;
	}
	
	/**
	 * Gets the text within this comment.
	 * 
	 * @return The comment's text (not <code>null</code>).
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Returns this comment in its string format (which also
	 * includes the '&lt;!--' and '--&gt;' delimiters).
	 * 
	 * @return The comment in its string format.
	 */
	public String toString() {
		// The delimiters are added back, so the text " x " becomes "<!-- x -->".
		return "<!--" + getText() + "-->";
	}
}
