package com.welsavel.rhapsody.xpath;

import com.orion.welsavel3.MessageElement;

import java.util.Locale;

import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;

/**
 * An implementation of a <code>NodePointerFactory</code> for Message Element
 *
 * @see org.apache.commons.jxpath.ri.model.NodePointer
 * @see org.apache.commons.jxpath.ri.model.NodePointerFactory
 */
public class MessageElementPointerFactory implements NodePointerFactory {

    public static final int MESSAGE_ELEMENT_POINTER_FACTORY_ORDER = 100;

    /**
     * Return the factory order
     *
     * @return MESSAGE_ELEMENT_POINTER_FACTORY_ORDER
     */
    public int getOrder() {
        return MESSAGE_ELEMENT_POINTER_FACTORY_ORDER;
    }

    /**
     * If object is a Message Element then create a Node Pointer
     *
     * @param name   QName
     * @param object Object
     * @param locale Locale
     * @return NodePointer
     */
    public NodePointer createNodePointer(QName name, Object object, Locale locale) {
        if (object instanceof MessageElement) {
            return new MessageElementPointer((MessageElement) object, locale);
        }

        return null;
    }

    /**
     * If object is a Message Element then create a Pointer
     *
     * @param parent NodePointer
     * @param name   QName
     * @param object Object
     * @return NodePointer
     */
    public NodePointer createNodePointer(NodePointer parent, QName name, Object object) {
        if (object instanceof MessageElement) {
            return new MessageElementPointer(parent, (MessageElement) object);
        }

        return null;
    }
}
