/*
 * Holds the contents of an X509Data element (issuer and serial, subject key identifier, subject
 * name, certificates, CRL text and an optional extension) and converts it to and from the DOM.
 * fromXml reads each child element in a fixed order, decodes Base64 certificate content with an
 * X.509 CertificateFactory, and builds the object through the package constructor. toXml writes
 * the children back in the same order, Base64-encoding the SKI and each certificate's encoded
 * form. The public constructors start from a single certificate or a chain.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * <p>This class is an explicit representation of the &lt;X509Data&gt;
 * element.</p>
 */
public class X509Data extends ElementImpl {

    protected static String name = "X509Data";
    protected static String prefix = Namespaces.XMLSIG.getPrefix();
    protected static String uri = Namespaces.XMLSIG.getUri();
    protected static String[] ns = {prefix, uri};

    private X509IssuerSerial issuerSerial = null;
    private byte ski[] = null;
    private String subjectName = null;
    /**
     * Null when no certificate is present. getCertificate treats element 0 as the primary
     * certificate.
     */
    private X509Certificate certificate[] = null;
    private String crl = null;
    private ElementExtension extension = null;

    public X509Data(X509Certificate cert) {
        this.certificate = new X509Certificate[1];
        this.certificate[0] = cert;
    }

    public X509Data(X509Certificate []chain) {
        this.certificate = new X509Certificate[chain.length];
        // Copies the array, so later changes to the caller's array do not affect this object; the
        // certificate objects themselves are shared. A null chain fails on chain.length.
        System.arraycopy(chain, 0, this.certificate, 0, chain.length);
    }

  	private X509Data() {
  	}

    X509Data(X509IssuerSerial issuerSerial, byte[] ski, String subjectName,
             Vector certificateVector, String crl) {
        this.issuerSerial = issuerSerial;
        this.ski = ski;
        this.subjectName = subjectName;
        // A null or empty vector leaves certificate null rather than as a zero-length array, so
        // getCertificate returns null.
        if (certificateVector != null && certificateVector.size() > 0) {
            this.certificate = new X509Certificate[certificateVector.size()];
            certificateVector.copyInto(this.certificate);
        }
        this.crl = crl;
    }

    public ElementExtension getExtension() {
        return this.extension;
    }

    public void setExtension(ElementExtension extension) {
        this.extension = extension;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible here.
     */
    public byte[] getSKI() {
        return ski;
    }

    public void setSKI(byte ski[]) {
        this.ski = ski;
    }

    public X509IssuerSerial getIssuerSerial() {
        return issuerSerial;
    }

    public String getSubjectName() {
        return this.subjectName;
    }

    public X509Certificate getCertificate() {
       if (this.certificate != null)
          return this.certificate[0];
       else
           return null;
    }

    /**
     * Returns the internal array directly; it is null when no certificates were set.
     */
    public X509Certificate[] getCertificateChain() {
        return this.certificate;
    }

    public String toString(){
        String s="[X509Data";
        if (issuerSerial != null) {
            s += " "+issuerSerial;
        }
        if (ski != null) {
            s += " X509SKI="+Base64.encode(ski);
        }
        if (subjectName != null) {
            s += " X509SubjectName="+subjectName;
        }
        if (certificate != null) {
            for (int i = 0; i < certificate.length; i++)
                s += " X509Certificate="+certificate[i];
        }
        if (crl != null) {
            s += " X509CRL="+crl;
        }
        if (extension != null) {
            s += extension;
        }
        return s+"]";
    }

    public void toXml(DOMWriteCursor wc){
        wc = wc.addUnder(uri, prefix, name);
        if (issuerSerial != null) {
            issuerSerial.toXml(wc);
        }
        if (ski != null) {
            wc.addUnder(uri, prefix, "X509SKI").setText(Base64.encode(ski));
        }
        if (subjectName != null) {
            wc.addUnder(uri, prefix, "X509SubjectName").setText(subjectName);
        }
        // getEncoded can fail with a checked exception that toXml cannot declare, so the failure
        // is rethrown as IllegalStateException.
        try {
            if (certificate != null) {
                for (int i = 0; i < certificate.length; i++) {
                    wc.addUnder(uri, prefix, "X509Certificate").setText(Base64.encode(certificate[i].getEncoded()));
                }
            }
        } catch (CertificateEncodingException e) {
            Debug.out(e.toString(), Debug.MEDIUM);
            throw new IllegalStateException(e.toString());
        }
        if (crl != null) {
            wc.addUnder(uri, prefix, "X509CRL").setText(crl);
        }
        if (extension != null) {
            extension.toXml(wc);
        }
    }

    static public X509Data fromXml(DOMCursor cursor)
        throws ElementException {
        return fromXml(cursor, null);
    }

    static public X509Data fromXml(DOMCursor cursor,
                                   ElementExtension ext)
        throws ElementException  {
        // cc stays on the X509Data element. Each optional child is entered and then left with
        // moveToParent, so the next lookup starts from the element again.
        DOMCursor cc = ElementImpl.placeCursor(cursor, name, prefix, uri, ns);
        X509IssuerSerial issuerSerial = null;
        if (X509IssuerSerial.isAnElementIn(cc)) {
            issuerSerial = X509IssuerSerial.fromXml(cc);
        }

        byte[] ski = null;
        String subjectName= null;
        String crl = null;
        if (cc.moveToChild(uri, "X509SKI")) {
            ski = Base64.decode(cc.getText());
            cc.moveToParent();
        }
        if (cc.moveToChild(uri, "X509SubjectName")) {
            subjectName = cc.getText();
            cc.moveToParent();
        }
        Vector certificateVector = new Vector();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // A clone is used for the sibling walk so that cc remains on X509Data for the CRL and
            // extension lookups that follow.
            DOMCursor c = cc.cloneCursor();
            for (boolean more = c.moveToChild(uri, "X509Certificate");
                 more;
                 more = c.moveToSibling(uri, "X509Certificate")) {
                // one element may hold several concatenated certificates
                ByteArrayInputStream bais = new ByteArrayInputStream(
                    Base64.decode(c.getText()));
                // Each generateCertificate call consumes one certificate from the stream, so the
                // loop runs once per certificate until no bytes remain.
                while (bais.available() > 0) {
                    certificateVector.add(cf.generateCertificate(bais));
                }
            }

        } catch (CertificateException e) {
            // Any certificate parse failure aborts the whole read as an ElementException.
            Debug.out(e.toString(), Debug.MEDIUM);
            throw new ElementException(e.toString());
        }
        if (cc.moveToChild(uri, "X509CRL")) {
            crl = cc.getText();
            cc.moveToParent();
        }
        X509Data data = new X509Data(issuerSerial, ski, subjectName,
                                   certificateVector, crl);
        if (ext != null) {
            // The supplied extension acts as a parser: its fromXml reads from cc, the X509Data
            // element, and the result is stored on the new object.
            data.setExtension(ext.fromXml(cc));

        }
        return data;
    }

}
