/*
 * Base for the DOM serialisers: it holds the target Document, so every element a subclass creates
 * belongs to that document and can be appended into its tree.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractSchemeConfigurationElementSerialiser implements SchemeConfigurationElementSerialiser {

    protected final Document document;

    public AbstractSchemeConfigurationElementSerialiser(Document document) { this.document = document; }

    protected Element createElement(String elementName) { return document.createElement(elementName);  }

}
