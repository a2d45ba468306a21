/*
 * Implements the enveloped-signature transform by removing, from the DOM itself, the Signature
 * element that encloses the here location. Only transformToNodeSet(DOMCursor, DOMCursor) does
 * work; the other entry points call throwBadState. The removed node and its position are kept in
 * instance fields, so restoreNodeSet must run on the same instance before it processes another
 * document.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xmlsig.elements.Transform;

import org.w3c.dom.Node;

/**
 * This class is a local extension to the core Transform class to implement
 * the enveloped-signature transform.
 */
public class EnvelopedTransform extends Transform {

  private static boolean DEBUG = false;
  
	/**
	 * These three fields record the removed node, the node it is reinserted relative to, and
	 * whether it goes before that node or is appended as its last child.
	 */
	private Node restoreNode;
	private Node restoreRelative;
	private boolean restoreBefore;

    public static String algorithmUri = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    public EnvelopedTransform() {
        super(algorithmUri);
    }

    public boolean transformsToOctetStream() {
        return false;
    }

    public boolean consumesRawOctetStream() {
        return false;
    }

    public byte[] transformToOctetStream(DOMCursor cursor, DOMCursor orig) {
 		throwBadState(this, cursor);
        return null;
    }

    public byte[] transformToOctetStream(byte[] b) {
 		throwBadState(this, b);
        return null;
  }

    public DOMCursor transformToNodeSet(byte[] b) {
            throwBadState(this, b);
            return null;
    }

    public DOMCursor transformToNodeSet(DOMCursor cursor, DOMCursor orig) {

			// Clears state left by an earlier run, so a later restore after a run that found no
			// Signature does nothing.
			restoreNode = null;
            
            // walk up from the here location and detach the enclosing Signature,
            // remembering its position so restoreNodeSet can put it back
            DOMCursor here = getHereLocation(cursor, orig);
            // The walk ends at the first Signature found, on reaching the input cursor, or when
            // moveToParent reports there is no parent.
            while (here != null && !here.equals(cursor)) {
    			if (here.atElement(Signature.uri, "Signature")) {
        			restoreNode = here.getElement();
        			restoreRelative = restoreNode.getNextSibling();
        			// If a next sibling exists, the node is reinserted before it. Otherwise
        			// Signature was the last child, and appending it to the parent puts it back in
        			// the same position.
        			if (restoreRelative != null) {
            			restoreBefore = true;
        			} else {
            			restoreBefore = false;	
            			restoreRelative = restoreNode.getParentNode();
        			}
        			restoreNode = restoreNode.getParentNode().removeChild(restoreNode);
        			here = null;
    			} else {
        			if (!here.moveToParent())
            			here = null;
    			}
            } 
            // The same cursor is returned because the change is made to the shared DOM rather than
            // to a new node-set.
            return cursor;
    }

	public void restoreNodeSet() {
		if (restoreNode != null) {
			if (restoreBefore)
				restoreRelative.getParentNode().insertBefore(restoreNode, restoreRelative);
			else
				restoreRelative.appendChild(restoreNode);
			// Clearing the field makes a second restore call do nothing.
			restoreNode = null;
		}
	}

    public String toString() {
        return "[EnvelopedTransform]";
    }

}
