package com.orionhealth.welsavel.xml.xpf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the XML library's XPFDefinition (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * An XML definition naming the documents (messages) it allows: each child
 * element of its root stands for one document, named by its "name" attribute.
 */
public class XPFDefinition {

    private final List documents = new ArrayList();

    /**
     * Reads the definition.
     *
     * @param namespaceAware whether the definition is read with namespaces
     */
    public void load(InputStream in, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        documents.clear();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttribute("name")) {
                documents.add(new DocumentDefinition(((Element) n).getAttribute("name")));
            }
        }
        if (documents.isEmpty()) {
            throw new IllegalArgumentException("the definition names no documents");
        }
    }

    public int getDocumentCount() {
        return documents.size();
    }

    public DocumentDefinition getDocumentAt(int index) {
        return (DocumentDefinition) documents.get(index);
    }

    /** A document the definition allows. */
    public static class DocumentDefinition {
        private final String name;

        DocumentDefinition(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
