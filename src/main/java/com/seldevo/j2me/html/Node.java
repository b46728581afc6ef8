package com.seldevo.j2me.html;

/**
 * Represents a single node of data within an HTML page.  All instances
 * of this class or subclasses are immutable.
 * 
 * @see Text
 * @see Tag
 * @see Comment
 */
public class Node {
}
