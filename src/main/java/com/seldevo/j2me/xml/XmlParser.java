/*
 * Turns an XML string into a tree of XmlNode objects by recursive descent over one shrinking
 * string. parse drops the XML declaration and doctype. parseContents then looks at the front of
 * ParseContext.remaining, builds a text, comment, processing-instruction, CDATA or element node
 * from it, and cuts the consumed text off. parseElement calls parseContents again for each element
 * with content, and that call returns at the element's end tag. The static idCounter and nodes are
 * reset by each parse, filled by XmlNode.createElement and handed to the root as allNodes.
 */
package com.seldevo.j2me.xml;

import java.util.Hashtable;

/*
 * A small DOM-style XML parser for J2ME.
 */
public class XmlParser {
    static int idCounter = 0;
    /**
     * Elements of the current parse indexed by ID, root first, then the others in start-tag order.
     */
    static NodeList nodes = new NodeList();

    /**
     * Each pair's value is quoted by whichever of ' or " comes first in the rest of r. Example:
     * a="1" b='x' finds '=' at 1 and '"' at 2, before the ' at 8, giving a=1. It then resumes at "
     * b='x'", where only ' is present, giving b=x. Names lose all whitespace and values are
     * entity-decoded.
     */
    Hashtable
    parseAttributes(String r)
    {
        int eq;
        int start;
        int end;
        String q;
        String value;
        Hashtable attributes = new Hashtable();

        while (r.length() != 0) {
            if ((eq = r.indexOf("=")) == -1) {
                break;
            }

            start = r.indexOf("'");
            int xend = r.indexOf("\"");
            end = 0;
            q = new String();

            if (start < xend && start != -1 || xend == -1) {
                end = start;
                q = "'";
            }
            if ((xend < start || start == -1) && xend != -1) {
                end = xend;
                q = "\"";
            }

            value = r.substring(end + 1, xend = r.indexOf(q, end + 1));
            attributes.put(trimValue(r.substring(0, eq)), decodeEntities(value));
            r = r.substring(xend + 1, r.length());
        }

        return attributes;
    }

    /**
     * Appends nodes to ctx.children until remaining is empty or starts with the end tag of
     * ctx.name. It then returns with remaining just past that tag, from where the parent level
     * continues.
     */
    ParseContext
    parseContents(ParseContext ctx)
    {
        int start;

        while (ctx.remaining.length() != 0) {
            // Text up to the next '<', whitespace between tags included, becomes one
            // entity-decoded text node; with no '<' left, the whole rest does.
            if ((start = ctx.remaining.indexOf("<")) != 0) {
                int idx = ctx.children.size();
                ctx.children.insert(XmlNode.createText(), idx);
                if (start == -1) {
                    ctx.children.setField(decodeEntities(ctx.remaining), idx,
                        NodeList.VALUE);
                    ctx.remaining = "";
                } else {
                    ctx.children.setField(decodeEntities(
                        safeSubstring(ctx.remaining, 0, start)),
                        idx, NodeList.VALUE);
                    ctx.remaining = safeSubstring(ctx.remaining, start,
                        ctx.remaining.length());
                }
                continue;
            }

            if (safeSubstring(ctx.remaining, 1, 2).equals("?")) {
                /* processing instruction */
                ctx = parseProcessingInstruction(ctx);
                continue;
            } else if (safeSubstring(ctx.remaining, 1, 4).equals("!--")) {
                /* comment */
                ctx = parseComment(ctx);
                continue;
            } else if (safeSubstring(ctx.remaining, 1, 9).equals("![CDATA[")) {
                /* cdata */
                ctx = parseCdata(ctx);
                continue;
            } else if (safeSubstring(ctx.remaining, 1, ctx.name.length() + 3)
                    .equals("/" + ctx.name + ">")
                    || trimValue(safeSubstring(ctx.remaining, 1,
                        ctx.name.length() + 3))
                    .equals("/" + ctx.name)) {
                /* end tag of the current element, recognized both
                 * trimmed and untrimmed
                 */
                ctx.remaining = safeSubstring(ctx.remaining, ctx.name.length() + 3,
                    ctx.remaining.length());
                // For name "a" the cut above removes name.length() + 3 characters, "</a>", so
                // remaining resumes after the end tag.
                ctx.name = "";
                return ctx;
            } else {
                ctx = parseElement(ctx);
                continue;
            }
        }

        return ctx;
    }

    /**
     * Each entry is applied in table order over the whole string, "&amp;" last so that the '&' it
     * gives starts no other reference. Numeric references not listed stay literal.
     */
    final static String ENTITIES[][] = {
        {"&quot;", "\""},
        {"&lt;", "<"},
        {"&gt;", ">"},
        {"&apos;", "'"},

        /* numeric character references for Latin-1 characters */
        {"&#161;", "\u00A1"},
        {"&#171;", "\u00AB"},
        {"&#187;", "\u00BB"},
        {"&#191;", "\u00BF"},
        {"&#192;", "\u00C0"},
        {"&#193;", "\u00C1"},
        {"&#194;", "\u00C2"},
        {"&#195;", "\u00C3"},
        {"&#196;", "\u00C4"},
        {"&#197;", "\u00C5"},
        {"&#198;", "\u00C6"},
        {"&#199;", "\u00C7"},
        {"&#200;", "\u00C8"},
        {"&#201;", "\u00C9"},
        {"&#202;", "\u00CA"},
        {"&#203;", "\u00CB"},
        {"&#204;", "\u00CC"},
        {"&#205;", "\u00CD"},
        {"&#206;", "\u00CE"},
        {"&#207;", "\u00CF"},
        {"&#208;", "\u00D0"},
        {"&#209;", "\u00D1"},
        {"&#210;", "\u00D2"},
        {"&#211;", "\u00D3"},
        {"&#212;", "\u00D4"},
        {"&#213;", "\u00D5"},
        {"&#214;", "\u00D6"},
        {"&#216;", "\u00D8"},
        {"&#217;", "\u00D9"},
        {"&#218;", "\u00DA"},
        {"&#219;", "\u00DB"},
        {"&#220;", "\u00DC"},
        {"&#221;", "\u00DD"},
        {"&#222;", "\u00DE"},
        {"&#223;", "\u00DF"},
        {"&#224;", "\u00E0"},
        {"&#225;", "\u00E1"},
        {"&#226;", "\u00E2"},
        {"&#227;", "\u00E3"},
        {"&#228;", "\u00E4"},
        {"&#229;", "\u00E5"},
        {"&#230;", "\u00E6"},
        {"&#231;", "\u00E7"},
        {"&#232;", "\u00E8"},
        {"&#233;", "\u00E9"},
        {"&#234;", "\u00EA"},
        {"&#235;", "\u00EB"},
        {"&#236;", "\u00EC"},
        {"&#237;", "\u00ED"},
        {"&#238;", "\u00EE"},
        {"&#239;", "\u00EF"},
        {"&#240;", "\u00F0"},
        {"&#241;", "\u00F1"},
        {"&#242;", "\u00F2"},
        {"&#243;", "\u00F3"},
        {"&#244;", "\u00F4"},
        {"&#245;", "\u00F5"},
        {"&#246;", "\u00F6"},
        {"&#247;", "\u00F7"},
        {"&#248;", "\u00F8"},
        {"&#249;", "\u00F9"},
        {"&#250;", "\u00FA"},
        {"&#251;", "\u00FB"},
        {"&#252;", "\u00FC"},
        {"&#253;", "\u00FD"},
        {"&#254;", "\u00FE"},
        {"&#255;", "\u00FF"},
        {"&amp;", "&"},
    };

    /**
     * Example: "x &lt; y &amp;amp;" becomes "x < y &amp;", because each entry is replaced in a
     * single pass.
     */
    String
    decodeEntities(String r)
    {
        NodeList nl = new NodeList();

        for (int i = 0; i < ENTITIES.length; i++) {
            nl.split(r, ENTITIES[i][0]);
            r = nl.join(ENTITIES[i][1]);
        }

        return r;
    }

    /**
     * Each newline and tab becomes one space and runs are not merged, so parseElement can split a
     * tag from its attributes at the first space.
     */
    String
    normalizeWhitespace(String r)
    {
        NodeList nl = new NodeList();

        nl.split(r, "\n");
        nl.split(nl.join(" "), "\t");

        return nl.join(" ");
    }

    public XmlNode
    parse(String r)
    {
        ParseContext ctx = new ParseContext();

        // Reset before the root is made, so the root gets ID 0 and heads the nodes list.
        idCounter = 0;
        nodes = new NodeList();

        /* the XML declaration and the doctype are stripped
         * before parsing
         */
        ctx.remaining = stripHeader(r);

        XmlNode rn = XmlNode.createRoot();
        rn.name = "ROOT";

        rn.children = parseContents(ctx).children;
        rn.allNodes = nodes;
        // Detaches the list, so later createElement calls fill a fresh one rather than the
        // returned root's allNodes.
        nodes = new NodeList();

        return rn;
    }

    String
    stripHeader(String r)
    {
        NodeList nl = new NodeList();

        // CRLF and lone CR become LF before the header is looked for.
        nl.split(r, "\r\n");
        nl.split(nl.join("\n"), "\r");
        r = nl.join("\n");

        int start = r.indexOf("<");

        // Only a declaration starting at the first '<' as "<?x" or "<?X" is cut, through the first
        // "?>"; other processing instructions reach parseContents.
        if (r.substring(start, start + 3).equals("<?x")
                || r.substring(start, start + 3).equals("<?X")) {
            r = r.substring(r.indexOf("?>") + 2, r.length());
        }

        /* we don't care about the doctype */
        if ((start = r.indexOf("<!DOCTYPE")) != -1) {
            int end = r.indexOf(">", start) + 1;
            int sub = r.indexOf("[", start);

            /* assess whether we have a
             * <!DOCTYPE ..... SYSTEM "foo.dtd">
             * or a
             * <!DOCTYPE ..... [ fancy stuff here ]>
             */
            if (sub < end && sub != -1) {
                end = r.indexOf("]>", start) + 2;
            }

            r = r.substring(end, r.length());
        }

        return r;
    }

    /**
     * Removes every newline, space and tab, not just those at the ends: " a b\n" gives "ab".
     */
    String
    trimValue(String r)
    {
        NodeList nl = new NodeList();

        nl.split(r, "\n");
        nl.split(nl.join(""), " ");
        nl.split(nl.join(""), "\t");
        return nl.join("");
    }

    private String
    safeSubstring(String r, int start, int length)
    {
        /* returns the substring from start to the end index given in
         * length, or the rest of the string when that index lies
         * past the end
         */
        if (length >= start && r.length() >= length) {
            return r.substring(start, length);
        } else {
            // An end index below start, such as -1 from a failed indexOf, or one past the end
            // lands here and keeps all of r from start.
            return r.substring(start);
        }
    }

    /**
     * 9 skips "<![CDATA[" and 3 skips "]]>"; unlike text, the content is kept without entity
     * decoding.
     */
    ParseContext
    parseCdata(ParseContext ctx)
    {
        int end = ctx.remaining.indexOf("]]>");
        String value = safeSubstring(ctx.remaining, 9, end);

        int idx = ctx.children.size();
        ctx.children.insert(XmlNode.createText(), idx);
        ctx.children.setField(value, idx, NodeList.VALUE);
        ctx.remaining = safeSubstring(ctx.remaining, end + 3, ctx.remaining.length());

        return ctx;
    }

    /**
     * 4 skips "<!--" and 3 skips "-->"; the text between is kept as is.
     */
    ParseContext
    parseComment(ParseContext ctx)
    {
        int end = ctx.remaining.indexOf("-->");
        String value = safeSubstring(ctx.remaining, 4, end);

        int idx = ctx.children.size();
        ctx.children.insert(XmlNode.createComment(), idx);
        ctx.children.setField(value, idx, NodeList.VALUE);
        ctx.remaining = safeSubstring(ctx.remaining, end + 3, ctx.remaining.length());

        return ctx;
    }

    /**
     * Example: for "<br/>x" the '>' is at 4 with '/' before it, so the tag is closed and end
     * becomes 3. whole is then "br", and remaining resumes at 5 with "x".
     */
    ParseContext
    parseElement(ParseContext ctx)
    {
        boolean closed;
        int end = ctx.remaining.indexOf(">");

        if ((closed = safeSubstring(ctx.remaining, end - 1, end).equals("/"))) {
            end -= 1;
        }

        String whole = normalizeWhitespace(safeSubstring(ctx.remaining, 1, end));
        int fs = whole.indexOf(" ");
        String attributes = new String();
        String tag = new String();

        if (fs != -1) {
            tag = whole.substring(0, fs);
            attributes = whole.substring(fs + 1, whole.length());
        } else {
            tag = whole;
        }

        // The node is appended before its children are parsed, so createElement numbers elements
        // in start-tag order.
        int idx = ctx.children.size();
        ctx.children.insert(XmlNode.createElement(), idx);
        ctx.children.setField(trimValue(tag), idx, NodeList.NAME);

        // Without attributes the node keeps the empty Hashtable createElement gave it.
        if (attributes.length() > 0) {
            ctx.children.setField(parseAttributes(attributes), idx, NodeList.ATTRIBUTES);
        }

        // The child level looks for the untrimmed tag as its end tag; its remaining, already past
        // that tag, becomes this level's.
        if (! closed) {
            ParseContext pc = new ParseContext();
            pc.remaining = safeSubstring(ctx.remaining, end + 1, ctx.remaining.length());
            pc.name = tag;
            ParseContext pr = parseContents(pc);
            ctx.children.setField(pr.children, idx, NodeList.CONTENTS);
            ctx.remaining = pr.remaining;
        } else {
            ctx.remaining = safeSubstring(ctx.remaining, end + 2, ctx.remaining.length());
        }

        return ctx;
    }

    /**
     * Offset 2 skips "<?", so "<?php x?>" gives "php x".
     */
    ParseContext
    parseProcessingInstruction(ParseContext ctx)
    {
        int end = ctx.remaining.indexOf("?>");
        String value = safeSubstring(ctx.remaining, 2, end);

        int idx = ctx.children.size();
        ctx.children.insert(XmlNode.createPi(), idx);
        ctx.children.setField(value, idx, NodeList.VALUE);
        ctx.remaining = safeSubstring(ctx.remaining, end + 2, ctx.remaining.length());

        return ctx;
    }

    /**
     * One nesting level: children collects the nodes made there, remaining is the unread input,
     * and name is the tag whose end tag closes the level, empty at top level.
     */
    class ParseContext {
        public NodeList children = new NodeList();
        public String remaining = new String();
        public String name = new String();
    }
}
