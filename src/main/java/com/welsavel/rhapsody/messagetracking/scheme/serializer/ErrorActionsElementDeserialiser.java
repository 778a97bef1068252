/*
 * Reads error-action entries under a parent path and records each one on a
 * BaseSchemeConfiguration. For every matching node it reads two required attributes and converts
 * them through ErrorType.valueOf and ActionType.valueOf. It reads a destination only when the
 * action is REROUTE_TO_COMM_POINT. It then passes the built ErrorAction to setErrorAction, so the
 * configuration is updated node by node as the read goes on.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.ActionType;
import com.welsavel.rhapsody.messagetracking.scheme.BaseSchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorAction;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorType;

import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.ri.model.NodePointer;

public class ErrorActionsElementDeserialiser extends AbstractSchemeConfigurationElementDeserialiser {

    /**
     * Updated directly as each node is read, so a failure partway through leaves the actions from
     * earlier nodes already set.
     */
    private final BaseSchemeConfiguration configuration;

    public ErrorActionsElementDeserialiser(JXPathContext context, BaseSchemeConfiguration configuration) {
        super(context);
        this.configuration = configuration;
    }

    public void deserializeElement(String parentElementPath) throws SchemeSerializationException {
        String elementPath = parentElementPath + "" + decode("");
        try {
            Iterator pathIterator = context.iteratePointers(elementPath);
            while (pathIterator.hasNext()) {
                NodePointer nodePointer = (NodePointer) pathIterator.next();
                String nodePath = nodePointer.asPath();
                // Both type attributes are required; a missing or blank one aborts the whole read,
                // not just this node.
                ErrorType errorType = ErrorType.valueOf(getRequiredAttributeValue(nodePath, decode("")));
                ActionType actionType = ActionType.valueOf(getRequiredAttributeValue(nodePath,
                                                                                     decode("")));
                String destination = null;
                // Only rerouting needs a destination; for any other action it stays null and no
                // destination attribute is read.
                if (actionType == ActionType.REROUTE_TO_COMM_POINT)
                    destination = getRequiredAttributeValue(nodePath, decode(""));
                ErrorAction errorAction = new ErrorAction(errorType, actionType, destination);
                configuration.setErrorAction(errorAction);
            }
        } catch (Exception e) {
            // Covers failures from the attribute reads, from both valueOf lookups and from
            // setErrorAction, and reports them under the parent path.
            throw new SchemeSerializationException(decode("") + parentElementPath +
                                                   "", e);
        }

    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 20; break;
                case 1: key = 78; break;
                case 2: key = 10; break;
                case 3: key = 61; break;
                default: key = 42; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

}
