/*
 * Tokenizer gives one node per nextNode call: tags with attributes looked up without regard to
 * case, text, and comments kept verbatim, then null at the end.
 */
package com.seldevo.j2me.html;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenizerTest {
	@Test
	public void givesTagsWithAttributesCommentsAndText() throws Exception {
		// The input mixes quoted, unquoted and valueless attributes, a comment holding tag-like
		// text, and a closing tag with a space before ">".
		Tokenizer tokenizer = new Tokenizer("<a HREF='/x y' class=b checked>link text<!-- <b>not a tag</b> --></a >tail");
		Tag open = (Tag) tokenizer.nextNode();
		assertEquals("a", open.getName());
		assertFalse(open.isClosing());
		assertEquals("/x y", open.getAttributes().getValue("href"));
		assertEquals("b", open.getAttributes().getValue("CLASS"));
		assertTrue(open.getAttributes().has("checked"));
		assertFalse(open.getAttributes().has("title"));
		assertEquals("link text", ((Text) tokenizer.nextNode()).getText());
		assertEquals(" <b>not a tag</b> ", ((Comment) tokenizer.nextNode()).getText());
		Tag close = (Tag) tokenizer.nextNode();
		assertTrue(close.isClosing());
		assertEquals("a", close.getName());
		// A closing tag carries no attribute set: null, not an empty one.
		assertNull(close.getAttributes());
		assertEquals("tail", tokenizer.nextNode().toString());
		assertNull(tokenizer.nextNode());
	}

	@Test
	public void anUnterminatedCommentRunsToTheEnd() throws Exception {
		Tokenizer tokenizer = new Tokenizer("x<!-- open");
		assertEquals("x", tokenizer.nextNode().toString());
		// An unterminated comment takes the rest of the input and prints with "-->" appended.
		assertEquals("<!-- open-->", tokenizer.nextNode().toString());
		assertNull(tokenizer.nextNode());
	}
}
