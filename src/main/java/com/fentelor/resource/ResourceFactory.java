package com.fentelor.resource;

/**
 * Hands out the XML resource implementation.
 */
public class ResourceFactory {

    /**
     * Created once when the class loads; every caller gets this same instance.
     */
    private static final XMLResource xmlResource = new JaxpXmlResource();

    /** @return the one XMLResource, shared by all callers. */
    public static XMLResource getXMLResource() {
        return xmlResource;
    }
}
