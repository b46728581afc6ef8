/*
 * Parses one document holding a prolog, a doctype, a comment, a processing instruction, entities,
 * CDATA and an empty element. It reads the document back through findByPath, whose array gives,
 * for each step, which same-named element to take, counting from 1.
 */
package com.seldevo.j2me.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlParserTest {
	private static final String DOC = "<?xml version=\"1.0\"?>\r\n"
			+ "<!DOCTYPE doc [ <!ENTITY x \"y\"> ]>\n"
			+ "<doc a='1' b=\"it's\"><!-- note --><?app data?>"
			+ "<ns:item id=\"1\">One &amp; &lt;two&gt; &#233; &amp;lt;</ns:item>"
			+ "<item id='2'><![CDATA[<b>raw</b> &amp;]]></item>"
			+ "<empty/><item>three</item></doc>";

	@Test
	public void parsesElementsAttributesEntitiesCdataCommentsAndInstructions() {
		XmlNode root = new XmlParser().parse(DOC);
		// parse returns a root above the document element, so "doc" is step 1 under it.
		XmlNode doc = root.findByPath("doc", new int[] {1});
		assertEquals("1", doc.attributes.get("a"));
		assertEquals("it's", doc.attributes.get("b"));
		XmlNode comment = (XmlNode) doc.children.get(0);
		assertEquals(XmlNode.TYPE_COMMENT, comment.type);
		assertEquals(" note ", comment.value);
		XmlNode pi = (XmlNode) doc.children.get(1);
		assertEquals(XmlNode.TYPE_PI, pi.type);
		assertEquals("app data", pi.value);
		// Step "item" with index 1 finds ns:item, so the prefixed name counts as item; index 2 is
		// the CDATA item and 3 is "three".
		XmlNode first = root.findByPath("doc/item", new int[] {1, 1});
		assertEquals("ns:item", first.name);
		assertEquals("1", first.attributes.get("id"));
		// Entities are decoded once: "&amp;lt;" becomes the text "&lt;" and "&#233;" becomes é.
		assertEquals("One & <two> \u00e9 &lt;", first.getValue());
		// CDATA content is kept as written, its "&amp;" not decoded.
		assertEquals("<b>raw</b> &amp;", root.findByPath("doc/item", new int[] {1, 2}).getValue());
		assertEquals(0, root.findByPath("doc/empty", new int[] {1, 1}).children.size());
		assertEquals("three", root.findByPath("doc/item", new int[] {1, 3}).getValue());
	}

	@Test
	public void findByPathReturnsNullForAMissingStep() {
		XmlNode root = new XmlParser().parse(DOC);
		// With only three items, index 4 gives null, and so does a first step with no match under
		// the root.
		assertNull(root.findByPath("doc/item", new int[] {1, 4}));
		assertNull(root.findByPath("rss/channel", new int[] {1, 1}));
	}
}
