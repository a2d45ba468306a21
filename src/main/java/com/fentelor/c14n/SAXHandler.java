package com.fentelor.c14n;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Receives both the content and the lexical SAX events.
 */

public interface SAXHandler
    extends ContentHandler, LexicalHandler {
}
