/*
 * Stand-in for the outside XPath engine (com.nanobiz.xpath) that DOMCursor
 * calls; that library cannot be had. It hands on to the JDK's javax.xml.xpath
 * with the namespace prefixes of the XPath given.
 */
package com.nanobiz.xpath;

import com.fentelor.xpath.XPath;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Node;

/**
 * Evaluates XPath 1.0 expressions on DOM nodes.
 */
public class XPathAPI {

    /**
     * @return a Set of the selected nodes in document order for a node-set,
     * else the String, Double or Boolean value.
     * @throws IllegalArgumentException if the expression cannot be evaluated.
     */
    public static Object evaluate(XPath xpath, Node context) {
        XPathEvaluationResult result = (XPathEvaluationResult) run(xpath, context, null);
        switch (result.type()) {
            case NODESET:
                Set set = new LinkedHashSet();
                for (Iterator i = ((XPathNodes) result.value()).iterator(); i.hasNext(); )
                    set.add(i.next());
                return set;
            case NODE:
                Set one = new LinkedHashSet();
                one.add(result.value());
                return one;
            case NUMBER:
                return Double.valueOf(((Number) result.value()).doubleValue());
            default:
                return result.value();
        }
    }

    /**
     * @return the first node selected, or null.
     * @throws ClassCastException if the value is not a node-set.
     */
    public static Node evaluateToNode(XPath xpath, Node context) {
        Iterator nodes = ((Set) evaluate(xpath, context)).iterator();
        return nodes.hasNext() ? (Node) nodes.next() : null;
    }

    /** @return the string() of the result. */
    public static String evaluateToString(XPath xpath, Node context) {
        return (String) run(xpath, context, javax.xml.xpath.XPathConstants.STRING);
    }

    /** @return the boolean() of the result. */
    public static boolean evaluateToBoolean(XPath xpath, Node context) {
        return ((Boolean) run(xpath, context, javax.xml.xpath.XPathConstants.BOOLEAN)).booleanValue();
    }

    /** @return the number() of the result. */
    public static double evaluateToDouble(XPath xpath, Node context) {
        return ((Double) run(xpath, context, javax.xml.xpath.XPathConstants.NUMBER)).doubleValue();
    }

    /** Evaluate as the given type, or as an XPathEvaluationResult when it is null. */
    private static Object run(final XPath xpath, Node context, QName type) {
        javax.xml.xpath.XPath engine = XPathFactory.newInstance().newXPath();
        engine.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                if (XMLConstants.XML_NS_PREFIX.equals(prefix))
                    return XMLConstants.XML_NS_URI;
                Object uri = prefix.length() == 0 ? null : xpath.getNamespaceMap().get(prefix);
                return uri == null ? XMLConstants.NULL_NS_URI : (String) uri;
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            if (type == null)
                return engine.evaluateExpression(xpath.getXPath(), context);
            return engine.evaluate(xpath.getXPath(), context, type);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("cannot evaluate XPath " + xpath.getXPath() + ": " + e.getMessage(), e);
        }
    }
}
