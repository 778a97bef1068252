/*
 * Lets JXPath create missing DOM elements. When a path step names an absent child of an Element,
 * createObject appends new children with that name so the step can resolve. Any other parent gets
 * false.
 */
package com.welsavel.rhapsody.xpath;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DomElementFactory extends AbstractFactory {
	public boolean createObject(
			JXPathContext context,
			Pointer pointer,
			Object parent,
			String name,
			int index) {
		
		if (parent instanceof Element) {
			switch (((Element)parent).getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.ENTITY_NODE:
				appendElements((Node)parent, index, name);
				return true;
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return false;
			}
		}
		return false;
	}
	
	// appends child elements named name until one exists at position index
	private void appendElements(Node node, int index, String name) {
		// The flag is read once per call. When it is nonzero, each loop stops after its first
		// pass, so at most one child is counted and one element is appended.
		int stopper = MessageXPathContext.stopFlag;
		int position = 0;
		for (Node iterNode=node.getFirstChild(); iterNode!=null; iterNode=iterNode.getNextSibling()) {
			if (iterNode.getNodeName().equals(name)) {
				position++;
			}
			if (stopper != 0) {
				break;
			}
		}
		
		if (index == -1) {
			index = 0;
		}

		// Appends index-position+1 elements. With one existing match and index 2, two are
		// appended, making three. Nothing is appended when enough already exist.
		for (int i=position; i<=index; i++) {
			Document document = node.getOwnerDocument();
			Element element = document.createElement(name);
			node.appendChild(element);
			if (stopper != 0) {
				break;
			}
		}
	}
}
