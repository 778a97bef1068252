/*
 * Walks the children of one MessageElement for JXPath, returning only those the node test accepts.
 * On the child axis it moves forward from the first child, or from just after a given start node.
 * On the sibling axis it moves backward from the last child, or from just before the start node.
 * next and previous each step to one matching child and keep a one-based position; setPosition
 * reaches a position by repeating them, and getNodePointer wraps the current child with the alias
 * recorded by the latest match.
 */
package com.welsavel.rhapsody.xpath;

import com.orion.welsavel3.MessageElement;

import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;

/**
 * Iterates through a child nodeset of a MessageElement context node
 */
public class MessageElementIterator implements NodeIterator
{
    /**
     * Parent pointer; matchesTest casts it to MessageElementPointer to read the child alias.
     */
    private NodePointer contextPointer;
    private MessageElement contextElement;
    private MessageElement currentElement = null;
    private NodeTest nodeTest;
    private boolean siblingAxis;
    /**
     * Count of matches reached so far; 0 means before the first.
     */
    private int position = 0;
    /**
     * Alias from the latest match, passed to each pointer that getNodePointer creates.
     */
    private String childAlias = null;

    /**
     * current, when not null, is the node to start after. Both pointers must hold MessageElement
     * values or the casts throw ClassCastException.
     */
    public MessageElementIterator(NodePointer pointer, NodeTest test,
            boolean siblingAxis, NodePointer current)
    {
        contextPointer = pointer;

        contextElement = (MessageElement) pointer.getNodeValue();

        if (current != null)
            currentElement = (MessageElement) current.getNodeValue();

        nodeTest = test;

        this.siblingAxis = siblingAxis;
    }

    /**
     * Before any step has been taken, moves to the first match so there is something to return, or
     * returns null if no child matches.
     */
    public NodePointer getNodePointer()
    {
        if (currentElement == null)
        {
            if (setPosition(1))
            {
                //  Compensate for side effect of setPosition()
                position = 0;
            }
            else
            {
                return null;
            }
        }

        return new MessageElementPointer(contextPointer, currentElement,
                childAlias);
    }

    public int getPosition() {
        return position;
    }

    /**
     * next increments position before it searches, so a failed move leaves position past the last
     * match and the current child null. With two matches, setPosition(3) ends at position 3 and
     * returns false.
     */
    public boolean setPosition(int pos)
    {
        //  Try to perform this operation using next() or previous()
        while (position < pos)
            if (!next())
                return false;

        while (position > pos)
            if (!previous())
                return false;

        return true;
    }

    /**
     * Debug text giving the current child's name, the alias, the context's name, the position and
     * the axis flag, each after a fixed label.
     */
    public final String toString() {
     return "" +  decodeText("")+((currentElement != null) ? currentElement.getName() : decodeText("")) 
     + decodeText("") + ((childAlias != null) ? childAlias : decodeText("")) 
     + decodeText("") + ((contextElement != null) ? contextElement.getName() : decodeText(""))+ decodeText("") + position + decodeText("")
     + siblingAxis + "";
    }

    /**
     * Steps the opposite way to next: toward lower indexes on the child axis and toward higher
     * ones on the sibling axis. It skips children the test rejects and yields null past either
     * end.
     */
    private boolean previous()
    { 
    	int flag = MessageXPathContext.stopFlag;
        position--;
        if(!siblingAxis) {
            if (currentElement.getElementIndex() - 1 < 0) {
                currentElement = null;
                if (flag != 0)
                    currentElement = contextElement.getElementAt(currentElement
                            .getElementIndex()-1);
            } else {
                currentElement = contextElement.getElementAt(currentElement
                        .getElementIndex()-1);
            }
            while (true) {
                if (currentElement == null || matchesTest())
                    return currentElement != null;
                if (currentElement.getElementIndex() - 1 < 0) {
                    currentElement = null;
                    if (flag == 0)
                        continue;
                }
                currentElement = contextElement.getElementAt(currentElement
                        .getElementIndex()-1);
                if (flag != 0)
                    break;
            }
        }

        // On the sibling axis next walks backward, so going back means moving to the next higher
        // index.
        currentElement = contextElement
                .getElementAt(currentElement.getElementIndex()+1);

        while (currentElement != null && !matchesTest())
        {
            if (currentElement.getElementIndex() + 1 >= contextElement.getElementCount())
            {
                currentElement = null;
                if (flag == 0)
                    continue;
            }

            currentElement = contextElement
            .getElementAt(currentElement
                                          .getElementIndex()+1);
            if (flag != 0)
                break;
        } 
        return currentElement != null; 
    }

    /**
     * With the stop flag at zero, the child-axis branch always returns from its loop, so the
     * sibling-axis code below runs only when siblingAxis is set.
     */
    private boolean next()
    { 
    	int flag = MessageXPathContext.stopFlag;
        position++;
        
        if(!siblingAxis) {
        	findStart: {
        		if (position == 1) { // start from first element
        			if (currentElement == null)
        			{
        				// A context whose node type is 0, or one with no children, gives no start,
        				// and the search ends with false.
        				if (contextElement.getNodeType() == 0) {
        					currentElement = null;
        					if (flag == 0)
        						break findStart;
        				}
        				if (contextElement.getElementCount() == 0) {
        					currentElement = null;
        					if (flag == 0)
        						break findStart;
        				}
        				currentElement = contextElement.getElementAt(0);
        				if (flag == 0)
        					break findStart;
        			}
        			if (currentElement.getElementIndex() + 1 >= contextElement.getElementCount()) { // start node is the last child
        				currentElement = null;
        				if (flag == 0)
        					break findStart;
        			}
        			currentElement = contextElement.getElementAt(currentElement.getElementIndex() + 1);
        			if (flag == 0)
        				break findStart;
        		}
        		if (currentElement.getElementIndex() + 1 >= contextElement.getElementCount()) {
        			currentElement = null;
        			if (flag != 0)
        				currentElement = contextElement.getElementAt(currentElement.getElementIndex() + 1);
        		} else {
        			currentElement = contextElement.getElementAt(currentElement.getElementIndex() + 1);
        		}
        	}
        	
        	// Skips children the test rejects until one matches or the index runs past the last
        	// child.
        	while (true) {
        		if (currentElement == null || matchesTest())
        			return currentElement != null;
        		if (currentElement.getElementIndex() + 1 >= contextElement.getElementCount()) {
        			currentElement = null;
        			if (flag == 0)
        				continue;
        		}
        		currentElement = contextElement.getElementAt(currentElement.getElementIndex() + 1);
        		if (flag != 0)
        			break;
        	}
        	
        }

        // Sibling Axis ... figure out initial index
        findReverseStart: {
        	// The first step starts from the last child, or from just before the given start node;
        	// later steps move one index down.
        	if (position == 1) {
        		if (currentElement == null) {
        			currentElement = contextElement.getElementAt(contextElement.getElementCount() - 1);
        			if (flag == 0)
        				break findReverseStart;
        		}
        		currentElement = contextElement.getElementAt(currentElement.getElementIndex() - 1);
        		if (flag != 0)
        			currentElement = contextElement.getElementAt(currentElement.getElementIndex() - 1);
        	} else {
        		currentElement = contextElement.getElementAt(currentElement.getElementIndex() - 1);
        	}
        }

        // Keeps moving toward index 0 until a child matches; stepping below 0 ends with null.
        while (currentElement != null && !matchesTest()) {
        	if (currentElement.getElementIndex() - 1 < 0) {
        		currentElement = null;
        		if (flag == 0)
        			continue;
        	}
        	currentElement = contextElement.getElementAt(currentElement.getElementIndex() - 1);
        	if (flag != 0)
        		break;
        }

        return currentElement != null;
       
    }

    /**
     * @return whether the current element matches the nodeTest of this
     *         iterator; on a match the child alias is recorded as well
     */
    private boolean matchesTest()
    {
        if (MessageElementPointer.testNode(
            contextPointer, currentElement, nodeTest))
        {
            // The alias is read only on a match, so childAlias always holds the alias of the
            // latest match.
            childAlias = ((MessageElementPointer) contextPointer).getChildAlias();
            return true;
        }
        else
        {
            return false;
        }
    }

    // XOR-decodes an obfuscated string literal with a five-value repeating key
    private static String decodeText(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] charArray = encoded.toCharArray();
        int length = charArray.length;
        int xorMod = 0;

        do
        {
            int xorCode;
            switch (xorMod % 5)
            {
            case 0:
                xorCode = '+';
                break;
            case 1:
                xorCode = '|';
                break;
            case 2:
                xorCode = '.';
                break;
            case 3:
                xorCode = 'p';
                break;
            default:
                xorCode = 12;
            }
            charArray[xorMod] = (char) (charArray[xorMod] ^ xorCode);
            xorMod++;
        } while (xorMod < length);

        return new String(charArray);
    }
}
