package com.fentelor.xpath;

import com.fentelor.util.Namespaces;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XPath expression with the namespace prefixes it uses.
 */
public class XPath {

    /** An expression that names an element by ID: id('x') or id("x"). */
    private static final Pattern ID_CALL = Pattern.compile("\\s*id\\(\\s*(['\"])([^'\"]*)\\1\\s*\\)\\s*");

    private String xpath;
    private Map namespaces;

    /**
     * An XPath with the common prefixes of {@link Namespaces#getMap}.
     *
     * @param xpath the expression.
     */
    public XPath(String xpath) {
        this(xpath, Namespaces.getMap());
    }

    /**
     * @param xpath the expression.
     * @param namespaces map of the prefixes in the expression to namespace URIs.
     */
    public XPath(String xpath, Map namespaces) {
        this.xpath = xpath;
        this.namespaces = namespaces;
    }

    /**
     * @param id value of an ID attribute.
     * @return an XPath naming the element with that ID.
     */
    public static XPath fromID(String id) {
        return new XPath("id('" + id + "')");
    }

    /**
     * Parse a same-document XPointer: "#x" and "#xpointer(id('x'))" name the
     * element with ID x, "#xpointer(/)" the document, "#xpointer(expr)" the
     * nodes expr selects.
     *
     * @param xpointer the XPointer, starting with '#'.
     * @param namespaces map of the prefixes in the expression to namespace URIs.
     * @return the XPath the XPointer stands for.
     */
    public static XPath fromXPointer(String xpointer, Map namespaces) {
        // The leading '#' is dropped without being checked. An empty string throws
        // StringIndexOutOfBoundsException.
        String ptr = xpointer.substring(1);
        // For example, "#xpointer(/)" gives "/" and "#xpointer(id('a'))" gives "id('a')".
        if (ptr.startsWith("xpointer(") && ptr.endsWith(")"))
            return new XPath(ptr.substring("xpointer(".length(), ptr.length() - 1), namespaces);
        // Anything else, such as "#a1", is taken as an ID and gives id('a1').
        return new XPath(fromID(ptr).getXPath(), namespaces);
    }

    /** @return the expression. */
    public String getXPath() {
        return xpath;
    }

    /** @param xpath the new expression. */
    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    /** @return map of the prefixes in the expression to namespace URIs. */
    public Map getNamespaceMap() {
        return namespaces;
    }

    /**
     * @return the ID when the expression names an element by ID, else null.
     */
    public String toID() {
        // In ID_CALL, \1 makes the closing quote match the opening one, and group 2 excludes both
        // quote characters. For example, " id( \"a1\" ) " gives a1.
        Matcher m = ID_CALL.matcher(xpath);
        // matches() needs the whole expression, so id('a')/b gives null.
        return m.matches() ? m.group(2) : null;
    }

    /**
     * @return the local name that an ID attribute must have, or null when
     * any attribute whose local name is id in any case counts.
     */
    public String getIDDiscriminator() {
        // Always null, so an attribute named id in any case counts.
        return null;
    }

    public String toString() {
        return xpath;
    }
}
