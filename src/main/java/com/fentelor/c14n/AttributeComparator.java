package com.fentelor.c14n;

import com.fentelor.resource.DOMOperations;

import java.util.Comparator;

import org.w3c.dom.Attr;

/**
 * This class compares two attributes according to the rules for canonical
 * attribute order as specified by the XML C14N specification.
 */
class AttributeComparator
    implements Comparator
{
    private static final DOMOperations ops = DOMOperations.getInstance();

    /**
     * <ul>
     * <li>o1 less than o2 returns < 0</li>
     * <li>o1 == o2 returns 0</li>
     * <li>o1 gt o2 returns > 0</li>
     * </ul>
     *
     */
    public int compare(Object obj1, Object obj2) {
	Attr a1 = (Attr) obj1;
	Attr a2 = (Attr) obj2;

	boolean isNs1 = isNamespaceAttr(a1);
	boolean isNs2 = isNamespaceAttr(a2);
	// Ordering: the default declaration "xmlns" first, then prefixed declarations by prefix, then
	// ordinary attributes.
	if (isNs1 && isNs2) {
	    // both are namespaces, so String name-space them...
	    boolean isDefault1 = getLocalName(a1).equals("xmlns");
	    boolean isDefault2 = getLocalName(a2).equals("xmlns");
	    if (isDefault1 && isDefault2) {
		return doAttrCompare(a1, a2);
	    } else if (!isDefault1 && !isDefault2) {
                // Prefixed declarations compare by local name, which is the prefix. For example,
                // xmlns:a sorts before xmlns:b.
                return getLocalName(a1).compareTo(getLocalName(a2));
	    } else if (isDefault1 ) {
		// a1 is the default namespace declaration
		return -1;
	    } else if (isDefault2) {
		// a2 is the default namespace declaration
		return 1;
	    } else {
                System.out.println("we shouldn't be here!!");
                return 0;
	    }
	} else if (!isNs1 && !isNs2) {
	    return doAttrCompare(a1, a2);
	} else {
            // namespace declarations come before other attributes
            if (!isNs1) {
                return 1;
            } else if (!isNs2) {
                return -1;
            } else {
                System.out.println("we shouldn't be here either!!");
                return 0;
            }
        }
    }

    private int doAttrCompare(Attr a1, Attr a2) {
        String ns1, ns2;
	ns1 = ops.getNamespaceURI(a1);
	ns2 = ops.getNamespaceURI(a2);
        // we are ultimately going to be
        // ordering by namespace first, name second..
        // if there is no namespace, it appears first
        // basically, we don't want to mistaken not having
        // a namespace with not having any text in the
        // namespace
        boolean hasEmptyNs1 = hasEmptyNamespace(a1);
        boolean hasEmptyNs2 = hasEmptyNamespace(a2);
        // An attribute with a null namespace URI sorts before every namespaced one; only two
        // namespaced attributes are compared by URI.
        if (hasEmptyNs1 || hasEmptyNs2) {
            // if either has no namespace,
            // we will skip this
        } else {
            int result = ns1.compareTo(ns2);
            if (result != 0) {
                return result;
            }
            
            // fall through if they have the same namespace
        }

	if (hasEmptyNs1 && !hasEmptyNs2) {
	    return -1;
	} else if (!hasEmptyNs1 && hasEmptyNs2) {
	    return 1;
	}

	// always sort by local name second
	String name1 = getLocalName(a1);
	String name2 = getLocalName(a2);
	// Null local names, for example from non-namespace-aware DOM nodes, sort first.
	if (name1 == null && name2 == null) {
	    return 0;
	} else if (name1 == null) {
	    return -1;
	} else if (name2 == null) {
	    return 1;
	} else {
	    return name1.compareTo(name2);
	}
    }


    /**
     * returns true if the given attr is a namespace definition
     *
     */
    static boolean isNamespaceAttr(Attr a) {
	String localName = getLocalName(a);
	if ("xmlns".equals(localName)) {
	    return true;
	}

	// we have something like wsdl:xmlns maybe...
	String prefix = ops.getPrefix(a);
	if (prefix == null) {
	    return false;
	} else if (prefix.startsWith("xmlns")) {
	    return true;
	}
	return false;
    }
    

    private static String getLocalName(Attr a) {
	return ops.getLocalName(a);
    }

    // true if the attribute has no namespace URI
    private boolean hasEmptyNamespace(Attr a) {
	return ops.getNamespaceURI(a) == null;
    }
    
}
