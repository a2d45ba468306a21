package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
  * Contains results for a transport validity check or for
  * a signature validity check. It can also represent the results
  * for an embedded signature as part of an XML document.
  *
  */
public final class MessageValidity {

    /** Validity types: transport authentication or embedded signature. */

    public static final String TRANSPORT = "transport";
    public static final String SIGNATURE = "signature";

    private Document doc;
    private String type;
    private KeyInfo keyInfo;
    private Exception reasonInvalid;

    private Element signatureElement;
    private XPath signatureXPath;
    private Element [] referencedElements;
    private XPath [] referencedXPaths;

    /** Constructor only for type of MessageValidity.TRANSPORT.
      * @param type validity type. Must be MessageValidity.TRANSPORT
      * @param keyInfo key for transport authentication (such as SSL), or null if unknown
      */
    public MessageValidity(String type, KeyInfo keyInfo) {
        // A transport validity has no document, so both isValid overloads always return false for
        // it.
        this(null, type, keyInfo, null, null, null);
    }

    /** Constructor only for type of MessageValidity.SIGNATURE
      * @param doc XML document containing referenced elements or null.
      * @param type validity type, MessageValidity.TRANSPORT or MessageValidity.SIGNATURE
      * @param keyInfo key for authentication, or null if unknown
      * @param reasonInvalid Cause for being invalid or null for being valid
      */
    public MessageValidity(Document doc, String type, KeyInfo keyInfo,
                           Exception reasonInvalid) {
        // With a document, the document element stands in as the only referenced element.
        // isValid(Element) then depends on whether it contains the checked element.
        this(doc, type, keyInfo, reasonInvalid, null, (doc != null)
            && doc.getDocumentElement() != null ? new Element[]
            { doc.getDocumentElement() }: null);
    }

    /** Constructor only for type of MessageValidity.SIGNATURE
      * @param doc XML document containing referenced elements or null.
      * @param type validity type, MessageValidity.TRANSPORT or MessageValidity.SIGNATURE
      * @param keyInfo key for authentication, or null if unknown
      * @param reasonInvalid Cause for being invalid or null for being valid
      *        based on linkage between a signature and a location.
      * @param signatureElement signature location
      * @param referencedElements elements being signed
      */
    public MessageValidity(Document doc, String type, KeyInfo keyInfo,
                           Exception reasonInvalid,
                           Element signatureElement,
                           Element [] referencedElements) {
        // The check is by reference, so callers must pass the TRANSPORT or SIGNATURE constants
        // themselves. An equal string built elsewhere is rejected.
        if (type != MessageValidity.TRANSPORT &&
            type != MessageValidity.SIGNATURE)
            throw new IllegalArgumentException
                ("Unknown type: "+type);

        this.doc = doc;
        this.type = type;
        this.keyInfo = keyInfo;
        this.reasonInvalid = reasonInvalid;

        this.signatureElement = signatureElement;
        this.referencedElements = referencedElements;

        // XPaths are computed once at construction. Later changes to the document are not
        // reflected in them.
        if (signatureElement != null)
            this.signatureXPath = new DOMCursor(signatureElement).
                createXPath();

        if (referencedElements != null) {
            this.referencedXPaths = new XPath[referencedElements.length];
            for (int i=0; i < referencedElements.length; i++)
                referencedXPaths[i] =
                    new DOMCursor(referencedElements[i]).createXPath();
        }
    }

    /** Return the validated document, or null for an untrusted transport */
    public Document getDocument() {
        return doc;
    }

    /** Return the message validity type of this object */
    public String getType() {
        return type;
    }

    /** Return the key used for signing an embedded signature in a 
      * document or for signing the transport if type=transport.
      */
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /** Returns boolean method if the message for signature is valid.
      * A message is valid if the reason invalid is null.
      */
    public boolean isValid() {
        return reasonInvalid == null;
    }

    /** Convenience method for checking whether a signature is associated
      * with a particular element.
      * Returns true if isValid() == true and the associated signature signs
      * the Element element.
      * @param elem DOM Element
      */
    public boolean isValid(Element elem) {
        // A valid result with no document, or no referenced elements, never reports an element as
        // signed.
        if (isValid() && doc != null) {
            DOMCursor checkElem = new DOMCursor(elem);
            return isSigned(checkElem);
        }

        return false;
    }

    /** Convenience method for checking whether a signature is associated
      * with a particular element.
      * Returns true if isValid() == true and the associated signature signs
      * the element at the XPath location.
      * @param xpath location of the element in the document
      */
    public boolean isValid(XPath xpath) {
        if (isValid() && doc != null) {
            DOMCursor checkElem = new DOMCursor(doc);
            // An XPath that does not resolve in the document counts as not signed.
            if (!checkElem.moveToXPath(xpath)) return false;
            return isSigned(checkElem);
        }

        return false;
    }

    private boolean isSigned(DOMCursor checkElem) {
        // A match against any one referenced element is enough.
        if (referencedElements == null) return false;
        for (int i=0; i < referencedElements.length; i++){
            DOMCursor c = new DOMCursor(referencedElements[i]);
            if (c.contains(checkElem))
                return true;
        }
        return false;
    }

    /** Return the reason this mesage is valid or invalid or null
      * for no information.
      */
    public Exception getReasonInvalid() {
        return reasonInvalid;
    }

    /** Converts this message validity to invalid.
      * @param reasonInvalid reason for invalid message value
      * @throws IllegalStateException if already invalid
      */
    public void setInvalid(Exception reasonInvalid)
        throws IllegalStateException {
        // A validity can be made invalid only once. A second call throws, even with the same
        // reason.
        if (this.reasonInvalid != null)
            throw new IllegalStateException
                ("already invalid: "+this.reasonInvalid);
        this.reasonInvalid = reasonInvalid;
    }

    /** Return the Element in the document of the signatur element or null. */
    public Element getSignatureElement() {
        return signatureElement;
    }

    /** Return the XPath of the signature element or null. */
    public XPath getSignatureXPath() {
        return signatureXPath;
    }

    /** Return an array of DOM elements for elements that are signed.
      * If no referenced elements then null is returned.
      */
    public Element [] getReferencedElements() {
        // This returns the internal array, so changes made by the caller affect this object.
        return referencedElements;
    }

    /** Return an array of XPaths that represents the referenced elements
      * or null for no information.
      * @see #getReferencedElements
      */
    public XPath [] getReferencedXPaths() {
        return referencedXPaths;
    }
}
