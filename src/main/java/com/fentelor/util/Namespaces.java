package com.fentelor.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines strings for some common namespaces.
 */
public final class Namespaces {
    
    /**
     * Set once in the constructor and never changed afterwards, so each constant keeps its URI and
     * prefix for its lifetime.
     */
    private String uri;
    private String prefix;
    
    private static volatile Map map = null;
    private static volatile Map rmap = null;

    //XML namespace, which is predefined
    public static final Namespaces XML                 = new Namespaces("http://www.w3.org/XML/1998/namespace",                                "xml");

    //SOAP Namespaces
    public static final Namespaces SOAPENV             = new Namespaces("http://schemas.xmlsoap.org/soap/envelope/",                           "s");
    public static final Namespaces SOAPENV_1_2         = new Namespaces("http://www.w3.org/2002/12/soap-envelope",                             "s2");

    //W3C XML Signature
    public static final Namespaces XMLSIG              = new Namespaces("http://www.w3.org/2000/09/xmldsig#",                                  "ds");

    //W3C XML Encryption
    public static final Namespaces XMLENC              = new Namespaces("http://www.w3.org/2001/04/xmlenc#",                                   "xenc");

    //XKMS & XKMS KeyStore Namespaces
    public static final Namespaces XKMSKS              = new Namespaces("http://www.fentelor.com/xml/schema/xkms-keystore-2002-02",            "ks");
    public static final Namespaces XKMS                = new Namespaces("http://www.xkms.org/schema/xkms-2001-01-20",                          "xk");


    //PEMS Profile Namespaces
    public static final Namespaces PEMS                = new Namespaces("http://www.fentelor.com/xml/schema/profile-healthcare-2002-01",       "pm");

    //W3C Alogirithms
    public static final Namespaces EXCC14N             = new Namespaces("http://www.w3.org/2001/10/xml-exc-c14n#",                             "ec");

    //Web Services Security
    public static final Namespaces WSSE_2002_07        = new Namespaces("http://schemas.xmlsoap.org/ws/2002/07/secext",                        "wsse");
    public static final Namespaces WSU_2002_07         = new Namespaces("http://schemas.xmlsoap.org/ws/2002/07/utility",                       "wsu");

    public static final Namespaces WSSE_2002_12        = new Namespaces("http://schemas.xmlsoap.org/ws/2002/12/secext",                        "wsse");
    public static final Namespaces WSU_2002_12         = new Namespaces("http://schemas.xmlsoap.org/ws/2002/12/utility",                       "wsu");

    public static final Namespaces WSSE_2003_06        = new Namespaces("http://schemas.xmlsoap.org/ws/2003/06/secext",                        "wsse");
    public static final Namespaces WSU_2003_06         = new Namespaces("http://schemas.xmlsoap.org/ws/2003/06/utility",                       "wsu");

    /**
     * Alias for the 2002/07 edition; the later WSSE and WSU constants are reachable only by name,
     * because ALL lists the aliases.
     */
    public static final Namespaces WSSE                = WSSE_2002_07;
    public static final Namespaces WSU                 = WSU_2002_07;

    /**
     * The order here decides which entry wins in getMap and getReverseMap when two entries share a
     * key. WSSE and WSU stand for the 2002/07 pair, so the 2002/12 and 2003/06 URIs are absent
     * from both maps.
     */
    public static final Namespaces [] ALL              = {   XML,
                                                             SOAPENV,
                                                             SOAPENV_1_2,
                                                             XMLSIG,
                                                             XMLENC,
                                                             EXCC14N,
                                                             WSSE,
                                                             WSU,
                                                             XKMSKS,
                                                             XKMS,
                                                             PEMS,
                                                         };
    
    /**
     * Private, so the set of namespaces is fixed to the constants declared in this class.
     */
    private Namespaces(String uri, String prefix) {
        this.uri  = uri;
        this.prefix = prefix;
    }

    /**
     * Gets the Namespace's preferred prefix.
     */
    public final String getPrefix() {
        return (prefix);
    }

    /**
     * Gets the Namespace URI.
     */
    public final String getUri() {
        return (uri);
    }

    /**
     * Gets the preferred prefix associated with the specified Namespace.
     */
    public static String getPrefix(String uri) {
        // Returns null for a URI that is not listed in ALL, including the later WSSE and WSU
        // editions.
        return ((String)getReverseMap().get(uri));
    }

    /**
     * Returns a read-only Map where the key is a Namespace prefix and value is the
     * associated Namespace URI.
     */
    public static Map getMap() {
        if (map == null) {
            // Locks on the Namespaces Class object, the same monitor a static synchronized method
            // would use.
            synchronized (Namespaces.class) {
                // Checked again under the lock, so two threads racing past the outer check build
                // the map only once.
                if (map == null) {
                    Map m = new HashMap();
                    for (int i=0; i<ALL.length; i++) {
                        // Keyed by prefix, so a later entry in ALL with the same prefix would
                        // replace an earlier one.
                        m.put(ALL[i].getPrefix(), ALL[i].getUri());
                    }
                    // Assigned only after filling, so callers only see the finished, read-only
                    // view. The fields are volatile, so the outer unlocked check sees it whole.
                    map = Collections.unmodifiableMap(m);
                }
            }
        }
                
        return (map);
    }

    /**
     * Returns a read-only Map where the key is a Namespace URI and value is its
     * preferred prefix.
     */
    private static Map getReverseMap() {
        if (rmap == null) {
            synchronized (Namespaces.class) {
                if (rmap == null) {
                    Map m = new HashMap();
                    for (int i=0; i<ALL.length; i++) {
                        // Keyed by URI; each URI in ALL appears once, so no entry is overwritten.
                        m.put(ALL[i].getUri(), ALL[i].getPrefix());
                    }
                    rmap = Collections.unmodifiableMap(m);
                }
            }
        }
                
        return (rmap);
    }

}
