/*
 * Keeps an ordered list used two ways: as an element's child nodes, whose fields setField assigns
 * by index, and as scratch strings. split fills those strings and join reassembles them, and
 * callers chain the two to replace each occurrence of one substring with another.
 */
package com.seldevo.j2me.xml;

import java.util.Hashtable;
import java.util.Vector;

class NodeList {
    final static String NAME = "name";
    final static String VALUE = "value";
    final static String CONTENTS = "contents";
    final static String ATTRIBUTES = "attributes";

    private Vector v = new Vector();

    Object
    get(int idx)
    {
        return v.elementAt(idx);
    }

    String
    join(String what)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < v.size(); ) {
            sb.append(v.elementAt(i));

            /* no separator after the last element */
            if (++i < v.size()) {
                sb.append(what);
            }
        }

        return sb.toString();
    }

    int
    size()
    {
        return v.size();
    }

    /**
     * type is compared by reference, so only the NAME, VALUE, CONTENTS and ATTRIBUTES constants
     * themselves take effect.
     */
    void
    setField(Object val, int index, String type)
    {
        XmlNode node = (XmlNode)v.elementAt(index);

        if (type == NAME) {
            node.name = (String)val;
        } else if (type == ATTRIBUTES) {
            node.attributes = (Hashtable)val;
        } else if (type == CONTENTS) {
            node.children = (NodeList)val;
        } else if (type == VALUE) {
            node.value = (String)val;
        }
    }

    void
    insert(Object obj, int idx)
    {
        v.insertElementAt(obj, idx);
    }

    /**
     * Replaces the contents with the pieces of r between occurrences of what, keeping empty ones:
     * "a//b" on "/" gives "a", "", "b".
     */
    void
    split(String r, String what)
    {
        v.removeAllElements();

        int idx = 0;
        int end;
        int length = what.length();

        while ((end = r.indexOf(what, idx)) != -1){
            v.addElement(r.substring(idx, end));
            idx = end + length;
        }

        v.addElement(r.substring(idx));
    }
}
