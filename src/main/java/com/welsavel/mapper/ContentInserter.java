/*
 * Writes values into a message. A definition is loaded first; each insertValues call then parses
 * the given bytes with it, sets the named paths and returns the re-serialised bytes. Instances
 * come only from createContentInserter, and loadDefinition must run before insertValues, otherwise
 * definition is null.
 */
package com.welsavel.mapper;

/**
 * Implementation of content inserter.
 */
public class ContentInserter {

    /**
     * Set by loadDefinition and replaced on each call; shared by every later insertValues call on
     * this instance.
     */
    private Definition definition = null;

    /**
     * Private constructor - force to use factory.
     */
    private ContentInserter() {}

    public synchronized void loadDefinition(String definitionFile, boolean isSource) throws MapperException {
        definition = new Definition();
        definition.loadDefinition(definitionFile, isSource);
    }

    /**
     * Each call parses a new MessageContent from messageData, so no state carries over between
     * calls.
     */
    public synchronized byte[] insertValues(byte[] messageData, String xpathNames[], String xpathValues[]) throws MapperException {
        try {
            MessageContent messageImpl = definition.parse(messageData);
            messageImpl.insertValues(xpathNames, xpathValues);
            return messageImpl.getBytes();
        } catch (RuntimeException exception) {
            throw new MapperException(
                    decode("")
                    );
        }
    }

    public synchronized void delete() {
    }

    /**
     * Each call returns a new instance with no definition loaded.
     */
    public static ContentInserter createContentInserter() {
        return new ContentInserter();
    }

    /**
     * Decodes a string constant by XOR with a repeating five-value key.
     */
    private static String decode(String s) {
        // Uses the same scheme as the launcher's decoder with its own keys: index 6 gives 6 % 5 =
        // 1 and key 102.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        boolean checkEnd = length > 1;
        int i = 0;

        while (true) {
            if (checkEnd) {
                if (i >= length) {
                    return new String(chars);
                }
                checkEnd = false;
            } else {
                char[] target = chars;
                int index = i;

                while (true) {
                    char current = target[index];
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 104;
                            break;
                        case 1:
                            key = 102;
                            break;
                        case 2:
                            key = 50;
                            break;
                        case 3:
                            key = 57;
                            break;
                        default:
                            key = 19;
                    }
                    target[index] = (char) (current ^ key);
                    i++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    target = chars;
                    index = length;
                }
            }
        }
    }

}
