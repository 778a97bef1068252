package com.orion.welsavel3;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the message library's MessageElement (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * A node of a parsed message: the message (node type 1) holds its segments (1)
 * and lists of a repeating segment (3); a segment holds its fields, each a value
 * (0) or a list of repeats (2) holding values (0). A message encodes as segment
 * lines separated by carriage returns, fields by '|', repeats by '~'; a null value
 * is written as two double quotes.
 */
public class MessageElement {

    static final int VALUE = 0;
    static final int NODE = 1;
    static final int REPEAT = 2;
    static final int LIST = 3;

    static final String NULL_TEXT = "\"\"";

    private final String name;
    private final int nodeType;
    private MessageElement parent;
    private final List children = new ArrayList();
    /** For a list: an empty segment copied for each appended segment. */
    private MessageElement prototype;

    private String value;
    private boolean present;
    private boolean nullValue;

    MessageElement(String name, int nodeType) {
        this.name = name;
        this.nodeType = nodeType;
    }

    void setPrototype(MessageElement prototype) {
        this.prototype = prototype;
    }

    MessageElement add(MessageElement child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    MessageElement copy() {
        MessageElement copy = new MessageElement(name, nodeType);
        copy.prototype = prototype;
        copy.value = value;
        copy.present = present;
        copy.nullValue = nullValue;
        for (int i = 0; i < children.size(); i++) {
            copy.add(getElementAt(i).copy());
        }
        return copy;
    }

    public String getName() {
        return name;
    }

    public int getNodeType() {
        return nodeType;
    }

    public MessageElement getParent() {
        return parent;
    }

    public int getElementCount() {
        return children.size();
    }

    public MessageElement getElementAt(int index) {
        return (MessageElement) children.get(index);
    }

    public int getElementIndex() {
        return parent == null ? 0 : parent.children.indexOf(this);
    }

    public void removeElementAt(int index) {
        ((MessageElement) children.remove(index)).parent = null;
    }

    /** Appends a repeat to a repeating field. */
    public MessageElement appendElement() {
        if (nodeType == LIST) {
            return appendElement(name);
        }
        MessageElement child = add(new MessageElement(name, VALUE));
        child.present = true;
        return child;
    }

    /** Appends a segment to a list of a repeating segment. */
    public MessageElement appendElement(String childName) {
        if (nodeType != LIST || !name.equals(childName)) {
            throw new IllegalArgumentException(childName + " cannot be appended to " + name);
        }
        return add(prototype.copy());
    }

    public String getValue() {
        return nodeType == VALUE ? value : getEncodedValue();
    }

    public void setValue(String value) {
        this.value = value;
        this.present = true;
        this.nullValue = false;
    }

    public void setNull() {
        this.value = null;
        this.present = true;
        this.nullValue = true;
        children.clear();
    }

    public boolean isNull() {
        return nullValue;
    }

    public boolean isPresent() {
        if (nodeType == VALUE || nullValue) {
            return present;
        }
        for (int i = 0; i < children.size(); i++) {
            if (getElementAt(i).isPresent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return !isPresent();
    }

    /** Sets a value or repeats from their encoded text. */
    public void setEncodedValue(String text) {
        if (NULL_TEXT.equals(text)) {
            setNull();
        } else if (nodeType == REPEAT) {
            children.clear();
            String[] repeats = text.split("~", -1);
            for (int i = 0; i < repeats.length; i++) {
                appendElement().setEncodedValue(repeats[i]);
            }
        } else if (nodeType == VALUE) {
            if (text.length() == 0) {
                value = null;
                present = false;
                nullValue = false;
            } else {
                setValue(text);
            }
        } else {
            throw new IllegalArgumentException(name + " is not a field");
        }
    }

    public String getEncodedValue() {
        if (nullValue) {
            return NULL_TEXT;
        }
        StringBuffer sb = new StringBuffer();
        switch (nodeType) {
            case VALUE:
                return value == null ? "" : value;
            case REPEAT:
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) sb.append('~');
                    sb.append(getElementAt(i).getEncodedValue());
                }
                return sb.toString();
            case LIST:
                for (int i = 0; i < children.size(); i++) {
                    if (!getElementAt(i).isPresent()) continue;
                    if (sb.length() > 0) sb.append('\r');
                    sb.append(getElementAt(i).getEncodedValue());
                }
                return sb.toString();
            default:
                if (parent == null) {
                    for (int i = 0; i < children.size(); i++) {
                        MessageElement segment = getElementAt(i);
                        if (!segment.isPresent()) continue;
                        sb.append(segment.getEncodedValue()).append('\r');
                    }
                    return sb.toString();
                }
                sb.append(name);
                int last = children.size() - 1;
                while (last >= 0 && !getElementAt(last).isPresent()) last--;
                for (int i = 0; i <= last; i++) {
                    sb.append('|').append(getElementAt(i).getEncodedValue());
                }
                return sb.toString();
        }
    }
}
