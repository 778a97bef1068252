package com.orion.mapper.rimu.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the mapping library's XMLTargetDoc (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * An XML message as the target of a mapping: as its source view, and an element
 * asked for that isn't there is appended. Without a document a new one is begun
 * with a root element of the given name.
 */
public class XMLTargetDoc extends XMLSourceDoc {

    public XMLTargetDoc(Document doc, XMLParserFile parserFile, String name, String namespaces,
            int encoding, String publicId, String systemId) {
        this(doc != null ? doc : newDocument(name, namespaces), parserFile);
    }

    private XMLTargetDoc(Document doc, XMLParserFile parserFile) {
        super(doc, parserFile, doc.getDocumentElement(), new String[0], true);
    }

    private static Document newDocument(String name, String namespace) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElementNS(namespace == null || namespace.length() == 0 ? null : namespace, name));
            return doc;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
