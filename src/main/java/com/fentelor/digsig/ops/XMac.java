package com.fentelor.digsig.ops;

/**
 * Base of the XML Signature message authentication code algorithms.
 */
public abstract class XMac {

    /** @return the (short) name of the algorithm. */
    public abstract String getName();

    /** @return the algorithm's URI. */
    public abstract String getNamespaceURI();

    /** @return older URIs accepted as the same algorithm. */
    public abstract String[] getCompatibleNamespaceURIs();

    /**
     * @param octets data to authenticate.
     * @param key the secret key.
     * @return the MAC of the data.
     */
    public abstract byte[] getMac(byte[] octets, byte[] key);
}
