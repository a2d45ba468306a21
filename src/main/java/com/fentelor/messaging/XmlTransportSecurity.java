package com.fentelor.messaging;

/**
 * What a transport tells a MessageProvider about its security.
 */
public interface XmlTransportSecurity {

    /** Return true if what is sent cannot be read by others on the way. */
    public boolean isTransportPrivate();
}
