/*
 * Command-line driver that parses XML from standard input, optionally narrows it to the element an
 * -xpath argument selects, and picks one of the four algorithm URIs from the -exclusive and
 * -comments flags. It then writes the canonical bytes to standard output. With -time it first runs
 * canonicalization untimed as a warm-up, then times further runs and prints their average to
 * standard error. runOnce asks the factory for a new canonicalizer on each call, so no writer
 * state is shared between runs.
 */
package com.fentelor.c14n;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CanonXML
{
    final static int INIT_COUNT = 20;
    final static int REPEAT_COUNT = 10;

    static XMLResource xmlres =
	ResourceFactory.getXMLResource();

    public static void main(String[] args)
        throws Exception
    {
        // Read once at class load from the OLDC14N system property; when set, runOnce also copies
        // the source before each run, and that copy is counted in the timing.
        boolean old = CanonicalizerFactory.USE_OLD_IMPL;
        if (old) {
            System.err.println("Using old implementation");
        }
	Document doc = xmlres.parseXML(System.in, false);
	
	Node source = doc;
	String xpath = findValue("-xpath", args, null);
	if (xpath != null) {
	    DOMCursor c = new DOMCursor(doc);
	    // An unmatched xpath ends the run with an exception rather than falling back to the whole
	    // document.
	    if (!c.moveToXPath(new XPath(xpath))) {
		throw new Exception("xpath not found");
	    }
	    source = c.getElement();
	}

	boolean exclusive = findFlag("-exclusive", args);
	boolean comments = findFlag("-comments", args);
        String alg;
        if (exclusive) {
            if (comments) {
                alg = Canonicalizer.EXCLUSIVE_WITH_COMMENTS;
            } else {
                alg = Canonicalizer.EXCLUSIVE;
            }
        } else {
            if (comments) {
                alg = Canonicalizer.NORMAL_WITH_COMMENTS;
            } else {
                alg = Canonicalizer.NORMAL;
            }
        }
	boolean time = findFlag("-time", args);
	if (time) {
	    for (int i = 0; i < INIT_COUNT; i++) {
		runOnce(source, old, alg);
	    }
	    
	    long start = System.currentTimeMillis();
	    for (int i = 0; i < REPEAT_COUNT; i++){
		runOnce(source, old, alg);
	    }

	    long end = System.currentTimeMillis();
	    // Integer division truncates, so 95 ms over 10 runs prints 9.
	    System.err.println("Average Millis: " +
			       (((end - start)) / REPEAT_COUNT));
	}
	// The canonical bytes are UTF-8 and written as they are, with no newline added.
	System.out.write(runOnce(source, old, alg));
	System.out.flush();
    }

    static byte[] runOnce(Node source, boolean old, String alg) {
        
        Canonicalizer c14n;
        if (old) {
            c14n = CanonicalizerFactory.getOldImplementation(alg);
        } else {
            c14n = CanonicalizerFactory.getInstance(alg);
        }
        
        if (old) {
            // copy the document into our cursor before canonicalizing
            DOMWriteCursor c = new DOMWriteCursor();
            c.copyUnder(new DOMCursor(source));
            source = c.getElement();
        }

        return c14n.canonicalize(source, null);
    }

    static String findValue(String toFind, String[] argv) {
	String val = findValue(toFind, argv, null);
	if (val == null) {
	    throw new IllegalArgumentException("'" + toFind + "'" +
					       " argument missing in input");
	}
	return val;
    }

    static String findValue(String toFind, 
			    String argv[],
			    String defaultVal) {
	for (int i = 0; i < argv.length; i++) {
	    // Only the first occurrence is examined: the value is returned when a following argument
	    // exists and does not start with "-", so "-xpath -comments" yields defaultVal.
	    if (argv[i].equals(toFind)) {
		if ((i+1) < argv.length &&
		    argv[i+1] != null &&
		    argv[i+1].startsWith("-") == false) {
		    return argv[i+1];
		} else break;
	    }
	}
	return defaultVal;
    }

    static boolean findFlag(String toFind, 
			    String argv[]) {
	// A flag counts wherever it appears, even where another option expects its value.
	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equals(toFind)) {
		return true;
	    }
	}
	return false;
    }

}
