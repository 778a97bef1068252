package com.welsavel.rhapsody.xpath;

import com.orion.welsavel3.MessageElement;
import com.welsavel.rhapsody.log.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.ri.Compiler;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.compiler.NodeNameTest;
import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.compiler.NodeTypeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.util.TypeUtils;

/**
 * An implementation of <code>NodePointer</code> that wraps a <code>MessageElement</code>.
 *
 * @see org.apache.commons.jxpath.ri.model.NodePointer
 */
public class MessageElementPointer extends org.apache.commons.jxpath.ri.model.NodePointer {

    private MessageElement _element;
    private String _alias;

    private String _childAlias;
    private int _msgIdx = 0;
    private int _aliasIdx = -1;

    private NodePointer _valuePtr;

    static Class stringClass;

    /**
     * Creates a NodePointer pointing at the specified element in the specified
     * context.
     *
     * @param node   Message Element
     * @param locale Locale
     */
    public MessageElementPointer(MessageElement node, Locale locale) {
        super(null, locale);
        _element = (node);
        _alias = null;
        _childAlias = null;
    }

    /**
     * Creates a NodePointer pointing at the specified element in the specified
     * context.
     *
     * @param parent Parent Node Pointer
     * @param node   Message Element
     */
    public MessageElementPointer(NodePointer parent, MessageElement node) {
        super(parent);
        _element = node;
        _alias = null;
        _childAlias = null;
    }

    /**
     * Constructor for MessageElementPointer
     *
     * @param parent Node Pointer Parent
     * @param node   Message Element
     * @param alias  Alias String
     */
    public MessageElementPointer(NodePointer parent, MessageElement node, String alias) {
        super(parent);
        _element = node;
        _alias = alias;
        _childAlias = null;
    }

    /**
     * Set the Message Element as the node value
     *
     * @param node Message Element
     */
    public void setElement(MessageElement node) {
        _element = node;
    }

    /**
     * Test Node
     *
     * @param test NodeTest to test via
     * @return boolean
     * @see org.apache.commons.jxpath.ri.model.NodePointer#testNode(org.apache.commons.jxpath.ri
     * .compiler.NodeTest)
     */
    public boolean testNode(NodeTest test) {
        return testNode(this, _element, test);
    }


    /**
     * Split a string by separator
     *
     * @param text      String to split
     * @param separator String separator
     * @param trim      boolean, trim values?
     * @return List of Strings
     */
    private static List split(String text, String separator, boolean trim) {
        int ind = text.indexOf(separator);

        if (text.length() == 0) {
            return new LinkedList();
        }

        List list = new ArrayList(20);

        while (ind != -1) {
            String first = text.substring(0, ind);
            if (trim) {
                first = first.trim();
            }
            list.add(first);
            text = text.substring(ind + separator.length());
            ind = text.indexOf(separator);
            if (MessageXPathContext.stopFlag != 0) break;
        }

        if (trim) text = text.trim();
        list.add(text);

        return list;
    }

    /**
     * Unconvert string from XPath element name
     *
     * @param text XML String
     * @return String unconverted
     */
    private static String unescape(String text) {
        if (text != null && text.length() > 0 && text.indexOf(decodeString("")) != -1) {
            StringBuffer buf = new StringBuffer();
            List l =

                    split(text, decodeString(""), false);
            boolean first = true;
            Iterator i =
                    l.iterator();
            while (i.hasNext()) {
                String value = (String) i.next();
                if (first) {
                    buf.append(value);
                    first = false;
                    if (MessageXPathContext.stopFlag == 0)
                        continue;
                }

                buf.append("" + value);

                if (MessageXPathContext.stopFlag != 0) break;
            }

            return buf.toString();
        }

        return (text);
    }

    /**
     * Test the Node
     *
     * @param pointer NodePointer
     * @param node    Message Element
     * @param test    NodeTest to compare
     * @return boolean
     */
    public static boolean testNode(NodePointer pointer, MessageElement node, NodeTest test) {

        if (test == null) {
            return true;
        }

        if (test instanceof NodeNameTest) {
            // If a node name test specifies a specific node name, we
            // need to test it.

            String nodeName = unescape(
                    ((NodeNameTest) test)
                            .getNodeName()
                            .getName()
            );

            if (nodeName.startsWith("")) {
                nodeName =
                        nodeName.substring(1);
            }

            if (nodeName.equals("")) {
                NodePointer parent = pointer.getParent();
                if (parent != null && parent instanceof MessageElementPointer) {
                    String alias =
                            ((MessageElementPointer) parent).getChildAlias();
                    if (alias != null) {
                        if (!node
                                .getName().equalsIgnoreCase(alias)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            if (nodeName.equalsIgnoreCase(getLocalName(node))) {
                return true;
            }

            if (matchChildName(pointer, node, nodeName)) {
                return true;
            }

            return false;
        }
        else {
            if ((test instanceof NodeTypeTest)) {
                int nodeType = node.getNodeType();

                switch (((NodeTypeTest) test).getNodeType()) {
                    case Compiler.NODE_TYPE_TEXT:
                        return (
                                nodeType == 4
                                        || nodeType == 3
                        );

                    case Compiler.NODE_TYPE_NODE:
                        return nodeType == 1;

                    case Compiler.NODE_TYPE_PI:
                        return nodeType == 7;

                    case Compiler.NODE_TYPE_COMMENT:
                        return nodeType == 8;
                }
            }
        }

        return false;
    }

    /**
     * Check to see if childName matches any child of pointer
     *
     * @param pointer    NodePointer
     * @param messageEle MessageElement
     * @param childName  String
     * @return boolean
     */
    private static boolean matchChildName(NodePointer pointer, MessageElement messageEle, String childName) {

        // only a MessageElementPointer can hold a child alias
        if (!(pointer instanceof MessageElementPointer)) return false;

        // an element of node type 3 takes the child name as its alias
        if (messageEle.getNodeType() == 3) {
            MessageElementPointer msgPointer = (MessageElementPointer) pointer;
            msgPointer.setChildAlias(childName);
            return true;
        }

        // an element of node type 1 whose parent is of node type 3
        if (((messageEle.getNodeType()) == 1) &&
                (messageEle.getParent() != null) &&
                (messageEle.getParent().getNodeType() == 3)
        ) {

                // if the given child name starts with the current element name
            if (childName.startsWith(messageEle.getName())
            ) {
                int lastUnderscore =

                        childName.lastIndexOf('_');

                if (lastUnderscore > 0 && childName.length() > lastUnderscore) {
                    String idx = childName.substring(lastUnderscore + 1,
                            childName.length());
                    try {

                        int aux = Integer.parseInt(idx);

                        // The numeric suffix must match the pointer's
                        // next message index
                        if (((MessageElementPointer) pointer).getMessageIndex() != aux) {
                            return false;
                        }

                        ((MessageElementPointer) pointer).setChildAlias(childName);
                        return true;
                    }
                    catch (NumberFormatException nfe) {
                        if (MessageXPathContext.stopFlag == 0) {
                            return false;
                        }
                    }
                }
                ((MessageElementPointer) pointer).setChildAlias(childName);
                return true;
            }
        }

        return false;
    }

    /**
     * Get current message index and advance it
     *
     * @return int
     */
    protected int getMessageIndex() {
        return _msgIdx++;
    }

    /**
     * Set Child Alias
     *
     * @param childAlias String
     */
    public void setChildAlias(String childAlias) {
        _childAlias = childAlias;
    }

    /**
     * Get Child Alias
     *
     * @return String
     */
    public String getChildAlias() {
        return _childAlias;
    }

    /**
     * Set the alias
     *
     * @param alias String
     */
    public void setAlias(String alias) {
        _alias = alias;
    }

    /**
     * Get Node Alias
     *
     * @return String
     */
    public String getAlias() {
        return _alias;
    }

    private static boolean equalsTrimmed(String s1, String s2) {
        if (s1 == null && s2 != null) {
            return false;
        }

        if (s1 != null && s2 == null) {
            return false;
        }

        if (s1 != null && !s1.trim().equals(s2.trim())) {
            return false;
        }
        return true;
    }

    /**
     * Return the Message Element, this value will be used to compare nodes
     *
     * @return Message Element
     */
    public Object getBaseValue() {
        return _element;
    }

    /**
     * Return the Message Element node value, implement to get the value via
     * NodePointer
     *
     * @return Message Element
     */
    public Object getNodeValue() {
        return _element;
    }

    public Object getImmediateNode() {
        return _element;
    }

    /**
     * Return true, this value is real
     *
     * @return boolean, true
     */
    public boolean isActual() {
        return true;
    }

    /**
     * Return false, not a collection
     *
     * @return boolean, false
     */
    public boolean isCollection() {
        return false;
    }

    /**
     * Return 1 - return number of element by the pointer
     *
     * @return int, 1
     */
    public int getLength() {
        return 1;
    }

    /**
     * Returns true if this NodePointer is a leaf. A leaf has a value that
     * does not contain other properties or collections.
     *
     * @return boolean true if _element is a leaf
     */
    public boolean isLeaf() {
        return (_element.getNodeType() == 0);
    }

    /**
     * Set the MessageElement value to value
     *
     * @param value Object
     */
    public void setValue(Object value) {

        String stringValue = null;

        if (value != null) {
            stringValue = (String) TypeUtils.convert(value, String.class);

        }


        if (_element.getNodeType() == 2) {

            for (int i = _element.getElementCount() - 1; i >= 0; i--) {
                if (_element.getElementAt(i).getNodeType() == 0) {
                    _element.removeElementAt(i);
                }

                if (MessageXPathContext.stopFlag != 0) {
                    break;
                }
            }

            if (stringValue == null) return;
            MessageElement child = _element.appendElement();

            child.setEncodedValue(stringValue);

            if (MessageXPathContext.stopFlag == 0) {
                return;
            }
        }

        if (stringValue != null) {
            _element.setValue(stringValue);
            if (MessageXPathContext.stopFlag == 0) {
                return;
            }
        }

        _element.setNull();
    }

    /**
     * Generate Java QName of the Message Element
     *
     * @return QName
     */
    public QName getName() {

        if (_alias != null)
            return new QName(null, _alias);

        String elementName = _element.getName();

        if (_element.getParent() != null &&
                _element.getParent().getNodeType() == 2) {
            return new QName(null, elementName +
                    "" +
                    _element.getElementIndex());
        }
        else if (_element.getParent() != null &&
                _element.getParent().getNodeType() == 3) {

        MessageElementPointer parentPointer = null;

        if (parent != null) {
            parentPointer = ((MessageElementPointer) parent);

                if (parentPointer.getAlias() != null) {
                    String name = parentPointer.getAlias();

                    if (_aliasIdx == -1)
                        _aliasIdx = parentPointer.getMessageIndex();

                    return new QName(null, name +
                            "" +
                            _aliasIdx);
                }
            }

            return new QName(null, _element.getParent().getName() +
                    "" +
                    _element.getElementIndex());
        }

        return new QName(
                null,
                elementName
        );
    }

    /**
     * Create MessageElement Iterator for <code>NodeTest</code>
     *
     * @param test    NodeTest
     * @param reverse boolean
     * @param start   NodePointer
     * @return MessageElementIterator
     */
    public NodeIterator childIterator(NodeTest test, boolean reverse, NodePointer start) {
        return new MessageElementIterator(this, test, reverse, start);
    }

    private AbstractFactory requireFactory(JXPathContext context) {
        AbstractFactory factory = context.getFactory();
        if (factory == null)
            throw new JXPathException(decodeString("") +
                    asPath());

        return factory;
    }

    public NodePointer createPath(JXPathContext context) {
        if (getNodeValue() == null) {
            if (!requireFactory(context).createObject(context, this, _element, getName()
                    .getName(), index + 1)) {
                throw new JXPathException(decodeString("") +
                        asPath());
            }
        }

        return this;
    }

    public NodePointer createChild(JXPathContext context, QName name, int index) {
        if (index == WHOLE_COLLECTION) {
            index = 0;
        }

        if (!requireFactory(context).createObject(context, this, _element, name.toString(),
                index + 1)) {
            String asPathString = asPath();
            String messageSource = asPathString + "" +
                    name;
            throw new JXPathException(decodeString("") + messageSource);
        }

        NodeIterator it = childIterator(new NodeNameTest(name), false, null);
        if (it != null && it.setPosition(index + 1)) {
            return it.getNodePointer();
        }
        throw new JXPathException(decodeString(""));
    }

    public NodePointer createChild(JXPathContext context, QName name, int index, Object value) {
        NodePointer ptr = createChild(context, name, index);
        ptr.setValue(value);
        return ptr;
    }

    public NodePointer getValuePointer() {
        if (_valuePtr == null) {
            Object value = getNodeValue();
            _valuePtr = NodePointer.newChildNodePointer(this, getName(), value);
        }
        return _valuePtr;
    }

    public int compareChildNodePointers(NodePointer pointer1, NodePointer pointer2) {
        MessageElement value1 = (MessageElement) pointer1.getBaseValue();
        MessageElement value2 = (MessageElement) pointer2.getBaseValue();

        if (value1 == value2) {
            return 0;
        }

        int count = _element.getElementCount();
        if (count == 0) {
            return 0;
        }

        int j = 0;
        MessageElement ele = (MessageElement) _element.getElementAt(j++);
        while (ele != null) {
            if (ele == value1) {
                return -1;
            }
            else if (ele == value2) {
                return 1;
            }
            ele = (MessageElement) _element.getElementAt(j++);

            if (MessageXPathContext.stopFlag != 0) break;
        }

        return 0;
    }

    /**
     * Return Prefix of MessageElement by colon character
     *
     * @param ele MessageElement
     * @return String
     */
    public static String getPrefix(MessageElement ele) {
        String name = ele.getName();

        int idx = name.lastIndexOf(':');

        if (idx == -1) {
            return null;
        }

        return name.substring(0, idx);
    }

    /**
     * Return Local Name of MessageElement
     *
     * @param ele MessageElement
     * @return String
     */
    public static String getLocalName(MessageElement ele) {
        String name = ele.getName();

        if (ele.getParent() != null &&
                ele.getParent().getNodeType() == 2) {
            return name +
                    "" +
                    ele.getElementIndex();
        }
        else if (ele.getParent() != null &&
                ele.getParent().getNodeType() == 3) {
            return ele.getParent().getName() +
                    "" +
                    ele.getElementIndex();
        }

        return name;
    }

    /**
     * Get the value of the MessageElement, this value will be used in the final
     * evaluation
     *
     * @return Object value of message
     */
    public Object getValue() {
        if (_element.isNull() || !_element.isPresent()) {
            return null;
        }

        return _element.getValue();
    }

    /**
     * Return the path of this pointer separated by '/'
     *
     * @return String
     */
    public String asPath() {
        StringBuffer buffer = new StringBuffer();
        if (parent != null) {
            buffer.append((parent).asPath());
            if (!(parent instanceof MessageElementPointer)) {
                LogManager
                        .getSystemLog()
                        .debug(decodeString("")
                                + parent.getClass()
                                .getName());
            }
        }

        if (parent != null && (MessageElement) parent.getNodeValue() != null) {
            buffer.append('/');
            buffer.append(getName());
        }

        return buffer.toString();
    }

    /**
     * Return the relative position by its name
     *
     * @param ele Message Element
     * @return int
     */
    public static int getRelativePositionByName(MessageElement ele) {
        MessageElement first = getFirstSibling(ele);

        if (first == null)

            return 0;

        if (first.getName().equals(ele.getName())) {
            return ele.getElementIndex();
        }
        else {
            MessageElement previous = getPreviousSibling(ele);

            int pos = 0;

            while (previous != null) {
                if (previous.getName().equals(ele.getName())) {
                    pos++;
                }
                previous = getPreviousSibling(previous);
                if (MessageXPathContext.stopFlag != 0) break;
            }
            return pos;
        }
    }

    /**
     * Return the first message element sibling
     *
     * @param ele Message Element
     * @return Message Element
     */
    private static MessageElement getFirstSibling(MessageElement ele) {
        MessageElement parent = ele.getParent();

        if (parent == null)
            return null;

        if (ele.getElementIndex() == 0) {
            return null;
        }

        return parent.getElementAt(0);
    }

    /**
     * Return the previous MessageElement sibling
     *
     * @param ele MessageElement
     * @return MessageElement
     */
    public static MessageElement getPreviousSibling(MessageElement ele) {
        MessageElement parent = ele.getParent();

        if (parent == null)
            return null;

        if (ele.getElementIndex() == 0) {
            return null;
        }

        return parent.getElementAt(ele.getElementIndex() - 1);
    }

    /**
     * Class Loader
     *
     * @param className String
     * @return Class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
        }
    }

    // Reverses the XOR masking of the embedded strings, cycling through five keys
    private static String decodeString(String target) {
        char masks[] = target.toCharArray();
        for (int i = 0; i < masks.length; i++)
        {
            switch(i % 5)
            {
            case 0:
                masks[i] ^= 3;
                break;

            case 1:
                masks[i] ^= 'q';
                break;

            case 2:
                masks[i] ^= 58;
                break;

            case 3:
                masks[i] ^= 68;
                break;

            default:
                masks[i] ^= 79;
                break;
            }
        }
        return new String(masks);
    }

}
