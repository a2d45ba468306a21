/*
 * Computes HMAC-SHA1 codes and reports the algorithm's short name, namespace URI and one older
 * compatible URI. getMac takes a Mac engine from a per-instance stack, creating one when the stack
 * is empty, keys it, returns the digest, and pushes the engine back so later calls reuse it.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 Authentication Algorithm (Mac)
 */
public class XHMAC_SHA1 extends XMac {

    public static final String NAME = "HMAC-SHA1";

    public static final String NAMESPACE_URI = 
    "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

    public static final String[] COMPAT_NAMESPACE_URIs = {
        "http://www.w3.org/2000/03/xmldsig#hmac-sha1"
    };

    /**
     * pool of MAC engines
     */
    private Stack mac_engines = new Stack();

    /**
     * Return the (short) name of the Mac
     */
    public String getName() {
        return NAME;
    }

    /**
     * Return the Namespace URI of the specified Mac
     */
    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    /**
     * Return the compatible Namespace URIS for this Mac
     */
    public String[] getCompatibleNamespaceURIs(){
        return COMPAT_NAMESPACE_URIs;
    }

    // MAC
    public byte[] getMac(byte[] octets, byte[] key) {
        Mac  mac = null;
        try {
            if ( mac_engines.isEmpty() ) {
                try {
                    // Three provider names are tried in turn; only the last failure reaches the
                    // outer catch.
                    mac = Mac.getInstance("HmacSHA1");
                }
                catch (NoSuchAlgorithmException nsae) {
                    // fall back to alternative provider names
                    try {
                        mac = Mac.getInstance("HMAC-SHA1");
                    }
                    catch (NoSuchAlgorithmException nsae1) {
                        mac = Mac.getInstance("HMAC/SHA");
                    }
                }
            }
            else {
                mac = (Mac) mac_engines.pop();
            }

            SecretKeySpec shaMacKey  = new SecretKeySpec(key, "HmacSHA1");
            // init with the key resets the engine, so a reused Mac carries no state from earlier
            // calls.
            mac.init(shaMacKey);
            return(mac.doFinal(octets));
        }
        catch( Exception e) {
            e.printStackTrace();
            // Any failure, such as a bad key or no provider, yields an empty array instead of an
            // exception.
            return(new byte[0]);
        }
        finally {
            if (mac != null) {
                mac_engines.push(mac);
            }
        }
    }
}
