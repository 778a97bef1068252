package com.orion.mapper.rimu.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the mapping library's XMLParserFile (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * The definition of an XML message: a skeleton document holding each element
 * the message may have once. An element of the skeleton without child elements
 * holds a value.
 */
public class XMLParserFile {

    private Document skeleton;

    /**
     * Loads the skeleton from a stream.
     *
     * @param in      the definition
     * @param dataLen the number of bytes to read, or -1 for all
     * @return false if the definition isn't well-formed XML
     */
    public boolean LoadFile(InputStream in, int dataLen) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int left = dataLen < 0 ? Integer.MAX_VALUE : dataLen;
        for (int n; left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) > 0; left -= n) {
            bytes.write(buf, 0, n);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            skeleton = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The name of the message's root element. */
    public String getRootName() {
        return skeleton.getDocumentElement().getNodeName();
    }

    /**
     * Tells whether the element at the path (names from the root's child down)
     * holds a value; null if the skeleton has no such element.
     */
    Boolean isValue(String[] path) {
        Element element = skeleton.getDocumentElement();
        for (int i = 0; i < path.length; i++) {
            element = XMLSourceDoc.child(element, path[i]);
            if (element == null) return null;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
