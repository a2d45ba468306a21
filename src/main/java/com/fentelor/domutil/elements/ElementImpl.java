package com.fentelor.domutil.elements;

import com.fentelor.domutil.DOMCursor;

/**
 * Base of the classes that model one XML element, read with
 * <code>fromXml</code> and written with <code>toXml</code>.
 */
public abstract class ElementImpl {

    /**
     * Finds an element: the cursor's own element when it is the one named,
     * else its first child of that name.
     *
     * @param cursor cursor on the element or on its parent.
     * @param name local name of the element.
     * @param prefix usual prefix of its namespace.
     * @param uri namespace URI of the element.
     * @param ns the prefix and the URI, as a pair.
     * @return a clone of the cursor, on the element.
     * @throws IllegalArgumentException if neither is the element named.
     */
    public static DOMCursor placeCursor(DOMCursor cursor, String name, String prefix, String uri, String[] ns) {
        DOMCursor c = cursor.cloneCursor();
        // The element the cursor is on wins over a same-named child. The clone moves, and the
        // caller's cursor stays where it was.
        if (c.atElement(uri, name) || c.moveToChild(uri, name))
            return c;
        throw new IllegalArgumentException("no " + prefix + ":" + name + " element at " + cursor);
    }
}
