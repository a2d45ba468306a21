package com.fentelor.domutil.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;

/**
 * Content that an element model carries beyond its own children, read and
 * written through an instance so that the content may be of any kind.
 */
public interface ElementExtension {

    /**
     * Reads the extension from the element the cursor is on.
     *
     * @param cursor cursor on the element that holds the extension.
     * @return the extension read, or null when there is none.
     */
    ElementExtension fromXml(DOMCursor cursor);

    /**
     * Writes the extension under the element the cursor is on.
     *
     * @param wc cursor on the element that holds the extension.
     */
    void toXml(DOMWriteCursor wc);
}
