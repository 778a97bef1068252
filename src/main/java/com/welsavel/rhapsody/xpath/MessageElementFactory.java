/*
 * Lets JXPath create missing MessageElement children, chosen by the parent's numeric node type.
 * Type 2 appends an unnamed element, type 3 appends one named from the step, and type 1 succeeds
 * unchanged.
 */
package com.welsavel.rhapsody.xpath;

import com.orion.welsavel3.MessageElement;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

class MessageElementFactory extends AbstractFactory {
	public boolean createObject(
			JXPathContext context,
			Pointer pointer,
			Object parent,
			String name,
			int index) {
		
		if (!(parent instanceof MessageElement)) {
			return false;
		}
		
		MessageElement element = (MessageElement)parent;
		
		if (element.getNodeType() == 2) {
			element.appendElement();
			return true;
		}

		if (element.getNodeType() == 3) {
			// the name must end in '_' followed by one character; that suffix is stripped
			if (name.startsWith("_")) name = name.substring(1);
			// For example, "_seg_1" becomes "seg_1" and is appended as "seg". "seg1" is refused
			// because its last '_' is not second to last.
			if (name.length() < 2 || name.lastIndexOf('_') != name.length()-2) 
				return false;
			
			element.appendElement(name.substring(0, name.length()-2));
			return true;
		}

		if (element.getNodeType() == 1) {
			return true;
		}
		
		return false;
	}
}
