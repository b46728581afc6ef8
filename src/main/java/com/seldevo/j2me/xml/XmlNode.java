/*
 * Holds one parsed node; type tells elements, text, comments and processing instructions apart,
 * with elements using name, attributes and children and the others using value. Each create method
 * builds one kind, and createElement also numbers the element from XmlParser.idCounter and stores
 * it in XmlParser.nodes at that index. findByPath descends one path segment at a time through
 * findChild.
 */
package com.seldevo.j2me.xml;

import java.util.Hashtable;

public class XmlNode {
    public NodeList children;
    public Hashtable attributes;
    public NodeList allNodes;
    public String type;
    public String name;
    public String value;
    /**
     * Index in XmlParser.nodes for elements; other kinds keep 0.
     */
    public int id;

    static final String TYPE_PI = "pi";
    static final String TYPE_COMMENT = "comment";
    static final String TYPE_ELEMENT = "element";
    static final String TYPE_CHARDATA = "chardata";

    static XmlNode
    createText()
    {
        XmlNode xn = new XmlNode();
        xn.type = TYPE_CHARDATA;
        xn.value = new String();

        return xn;
    }

    static XmlNode
    createComment()
    {
        XmlNode xn = new XmlNode();
        xn.type = TYPE_COMMENT;
        xn.value = new String();

        return xn;
    }

    static XmlNode
    createElement()
    {
        XmlNode xn = new XmlNode();
        xn.type = TYPE_ELEMENT;
        xn.name = new String();
        xn.attributes = new Hashtable();
        xn.children = new NodeList();

        xn.id = XmlParser.idCounter++;
        XmlParser.nodes.insert(xn, xn.id);

        return xn;
    }

    static XmlNode
    createPi()
    {
        XmlNode xn = new XmlNode();
        xn.type = TYPE_PI;
        xn.value = new String();

        return xn;
    }

    static XmlNode
    createRoot()
    {
        return createElement();
    }

    /**
     * Returns the count-th child, counting from 1, whose name after any prefix up to the first
     * colon equals needle, or null; unnamed children count as "". Example: children x:b, c, b with
     * needle "b" and count 2 give the third.
     */
    XmlNode
    findChild(XmlNode xn, String needle, int count)
    {
        NodeList children = xn.children;
        int current = 0;
        int i = 0;

        for (;;) {
            XmlNode xmlNode;
            xmlNode = (XmlNode)children.get(i++);
            String childName = (xmlNode.name != null ? xmlNode.name : "");
            int colon = childName.indexOf(':');
            if (needle.equals(colon == -1 ? childName :
                    childName.substring(colon + 1))) {
                current++;
            }
            if (i >= children.size() || current >= count) {
                return current == count ? xmlNode : null;
            }
        }
    }

    /**
     * For <a>hi</a> the first child is the text node, so this gives "hi".
     */
    public String
    getValue()
    {
        XmlNode chardata = (XmlNode)children.get(0);
        return chardata.value;
    }

    /**
     * counts needs one count per '/' segment: "a/b" with {1, 2} takes the first a, then its second
     * b. Returns null as soon as a step finds nothing.
     */
    public XmlNode
    findByPath(String path, int[] counts)
    {
        XmlNode xn = this;
        NodeList segments = new NodeList();
        segments.split(path, "/");

        for (int i = 0; i < segments.size(); i++) {
            xn = findChild(xn, (String)segments.get(i), counts[i]);
            if (xn == null) {
                break;
            }
        }

        return xn;
    }
}
