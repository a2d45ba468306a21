package com.fentelor.c14n.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.util.Namespaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The ec:InclusiveNamespaces element of Exclusive XML Canonicalization: the
 * prefixes whose namespaces are treated as by inclusive canonicalization.
 */
public class InclusiveNamespacesElement implements ElementExtension {

    private static String name = "InclusiveNamespaces";
    private static String prefix = Namespaces.EXCC14N.getPrefix();
    private static String uri = Namespaces.EXCC14N.getUri();

    private List prefixes;

    /**
     * @param prefixes the prefixes, as Strings.
     */
    public InclusiveNamespacesElement(List prefixes) {
        this.prefixes = prefixes;
    }

    /**
     * @return the prefixes, as Strings, with the token #default as "", the
     * prefix of the default namespace to the canonicalizer.
     */
    public List toList() {
        List list = new ArrayList(prefixes);
        // The PrefixList writes the default namespace as the token #default, and the canonicalizer
        // expects "". The change is made on a copy, so toXml still writes #default.
        Collections.replaceAll(list, "#default", "");
        return list;
    }

    /**
     * Reads the PrefixList of the ec:InclusiveNamespaces child of the
     * element the cursor is on; without one, the list is empty.
     */
    public ElementExtension fromXml(DOMCursor cursor) {
        // Only the clone moves, so the caller's cursor stays on the holding element.
        DOMCursor c = cursor.cloneCursor();
        if (!c.moveToChild(uri, name))
            return new InclusiveNamespacesElement(Collections.EMPTY_LIST);
        List list = new ArrayList();
        // Tokens are split on whitespace, so "#default  ds" gives the two entries "#default" and
        // "ds".
        for (StringTokenizer st = new StringTokenizer(c.getAttribute("PrefixList")); st.hasMoreTokens();)
            list.add(st.nextToken());
        return new InclusiveNamespacesElement(list);
    }

    /**
     * Writes ec:InclusiveNamespaces under the cursor; an empty list writes
     * nothing, as the PrefixList may not be empty.
     */
    public void toXml(DOMWriteCursor wc) {
        if (prefixes.isEmpty())
            return;
        wc.addUnder(uri, prefix, name).setAttribute("PrefixList", String.join(" ", prefixes));
    }
}
