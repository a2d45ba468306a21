package com.fentelor.schema;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates documents against a set of W3C XML Schema documents.
 */
public class SchemaValidator {

    /**
     * A JAXP Schema is immutable and can be shared between threads; a Validator cannot.
     */
    private Schema schema;

    /**
     * Loads the schema documents, which may import one another.
     *
     * @throws SchemaLoaderException if they do not make a schema
     */
    public SchemaValidator(Document[] schemata) throws SchemaLoaderException {
        Source[] sources = new Source[schemata.length];
        for (int i = 0; i < schemata.length; i++)
            sources[i] = new DOMSource(schemata[i]);
        try {
            // All documents are compiled into one schema, so imports among them resolve against
            // one another.
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
        }
        catch (SAXException e) {
            throw new SchemaLoaderException("Cannot load schemas: " + e.getMessage(), e);
        }
    }

    /**
     * Validates the document.
     *
     * @return null if it is valid, else the text of the first error
     */
    public String validate(Document doc) {
        try {
            // Each call gets a fresh Validator, so concurrent calls share nothing mutable.
            schema.newValidator().validate(new DOMSource(doc));
            return null;
        }
        catch (SAXException e) {
            return e.getMessage();
        }
        catch (IOException e) {
            // toString keeps the exception class in the returned text.
            return e.toString();
        }
    }
}
