package com.orion.mapper.rimu.xml;

import com.orion.mapper.rimu.Collection;
import com.orion.mapper.rimu.Context;
import com.orion.mapper.rimu.MonikerImpl;
import com.orion.mapper.rimu.Ref;
import com.orion.mapper.rimu.Referent;
import com.orion.mapper.rimu.RimuError;
import com.orion.mapper.rimu.ValueObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the mapping library's XMLSourceDoc (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * The mapper's view of an XML message as a source: the root element and every
 * element the definition ({@link XMLParserFile}) gives children are
 * {@link Context}s whose child elements are found by name (several of one name
 * are a {@link Collection}); the others hold values ({@link Ref}).
 */
public class XMLSourceDoc extends Context {

    final Document doc;
    final XMLParserFile parserFile;
    private final Element element;
    private final String[] path;
    private final boolean target;

    public XMLSourceDoc(Document doc, XMLParserFile parserFile) {
        this(doc, parserFile, doc.getDocumentElement(), new String[0], false);
    }

    XMLSourceDoc(Document doc, XMLParserFile parserFile, Element element, String[] path, boolean target) {
        this.doc = doc;
        this.parserFile = parserFile;
        this.element = element;
        this.path = path;
        this.target = target;
    }

    public String getName() {
        return element.getNodeName();
    }

    public String getEncodedValue() {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (element != doc.getDocumentElement()) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            transformer.transform(new DOMSource(element == doc.getDocumentElement() ? (Node) doc : element),
                    new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public Referent getReferent(MonikerImpl moniker) throws RimuError {
        if (moniker.getType() == MonikerImpl.SELF) {
            return this;
        }
        List found = children(element, moniker.getName());
        String[] childPath = new String[path.length + 1];
        System.arraycopy(path, 0, childPath, 0, path.length);
        childPath[path.length] = moniker.getName();
        if (found.isEmpty()) {
            if (!target) {
                throw new RimuError(RimuError.NOT_FOUND, moniker.getName() + " not found in " + getName());
            }
            found.add(element.appendChild(doc.createElementNS(element.getNamespaceURI(), moniker.getName())));
        }
        if (found.size() > 1) {
            return new Elements(this, found, childPath);
        }
        return wrap((Element) found.get(0), childPath);
    }

    Referent wrap(Element child, String[] childPath) {
        Boolean value = parserFile == null ? null : parserFile.isValue(childPath);
        if (value == null) {
            value = Boolean.valueOf(child(child, null) == null);
        }
        if (value.booleanValue()) {
            return new ElementValue(child);
        }
        return new XMLSourceDoc(doc, parserFile, child, childPath, target);
    }

    /** The first child element of the name (any name if null), or null. */
    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    static List children(Element parent, String name) {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                list.add(n);
            }
        }
        return list;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** An element holding a value. */
    private static class ElementValue extends Ref {
        private final Element element;

        ElementValue(Element element) {
            this.element = element;
        }

        public String getName() {
            return element.getNodeName();
        }

        public String getEncodedValue() {
            return element.getTextContent();
        }

        public ValueObject getReferentValue() {
            return new ValueObject(element.getTextContent());
        }

        public void setReferentValue(String value) {
            element.setTextContent(value);
        }
    }

    /** Several elements of one name. */
    private static class Elements extends Collection {
        private final XMLSourceDoc parent;
        private final List elements;
        private final String[] path;

        Elements(XMLSourceDoc parent, List elements, String[] path) {
            this.parent = parent;
            this.elements = elements;
            this.path = path;
        }

        public String getName() {
            return path[path.length - 1];
        }

        public String getEncodedValue() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < elements.size(); i++) {
                sb.append(parent.wrap((Element) elements.get(i), path).getEncodedValue());
            }
            return sb.toString();
        }

        public int getSize() {
            return elements.size();
        }

        public Referent getReferent(int index) throws RimuError {
            if (index >= 0 && index < elements.size()) {
                return parent.wrap((Element) elements.get(index), path);
            }
            if (parent.target && index == elements.size()) {
                Element last = (Element) elements.get(elements.size() - 1);
                Element added = (Element) last.getParentNode().insertBefore(
                        parent.doc.createElementNS(last.getNamespaceURI(), last.getNodeName()), last.getNextSibling());
                elements.add(added);
                return parent.wrap(added, path);
            }
            throw new RimuError(RimuError.NOT_FOUND, getName() + " has no repeat " + index);
        }
    }
}
