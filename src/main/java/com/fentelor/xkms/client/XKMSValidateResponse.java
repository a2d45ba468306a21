package com.fentelor.xkms.client;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.xmlsig.elements.KeyInfo;
import com.fentelor.xpath.XPath;

import java.security.PublicKey;

import org.w3c.dom.Document;

/**
 * The answer to an XKMSValidate: an XKMS 1.0 ValidateResult.
 */
public class XKMSValidateResponse extends XmlResponse {

    /**
     * Every lookup in this class is under this KeyBinding.
     */
    private static final String KEY_BINDING = "/xk:ValidateResult/xk:Answer/xk:KeyBinding";

    public XKMSValidateResponse(Document doc) {
        super(doc);
    }

    /** Returns the Status of the KeyBinding: Valid, Invalid or Indeterminate. */
    public String getAssertionStatus() {
        return new DOMCursor(getXML()).evalToString(new XPath(KEY_BINDING + "/xk:Status"));
    }

    /**
     * Returns the ds:KeyValue of the KeyBinding, or null when there is none.
     *
     * @throws ElementException if the key cannot be read.
     */
    public PublicKey getPublicKey() throws ElementException {
        DOMCursor c = new DOMCursor(getXML());
        // A missing KeyInfo gives null rather than an exception.
        if (!c.moveToXPath(new XPath(KEY_BINDING + "/ds:KeyInfo"))) return null;
        return KeyInfo.fromXml(c).getKeyInfo().getKeyValue();
    }
}
