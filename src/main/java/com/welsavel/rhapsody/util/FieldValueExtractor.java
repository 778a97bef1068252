/*
 * Walks a bracketed field expression over a MessageContent tree, either gathering trimmed leaf
 * values or building the concrete indexed field names those values live under. Both public getters
 * run a recursive collector that appends into the shared values list, then copy the list into an
 * array, returning null when nothing was added. The list is created once in the constructor and no
 * method clears it, so repeated or mixed getter calls on one instance add to earlier results. At
 * each list level the name before '[' is looked up as a container, its children are visited by
 * index, and the rest of the expression is parsed again against each child.
 */
package com.welsavel.rhapsody.util;

import com.welsavel.mapper.MessageContent;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FieldValueExtractor {

    private String fieldExpression;
    private MessageContent content;
    /**
     * Output of whichever collector ran: leaf values for getFieldValues, field names for
     * getActualFieldNames.
     */
    private ArrayList values = null;

    /**
     * Construct with a field expression and its related Message Content
     */
    public FieldValueExtractor(String fieldExpression, MessageContent content) {
        this.fieldExpression = fieldExpression;
        this.content = content;
        values = new ArrayList();
    }

    /**
     * Get the field values according to the construction params
     */
    public String[] getFieldValues() throws Exception {
        // Null rather than an empty array is returned when no non-empty value was found.
        collectValues(fieldExpression, content);

        /*
         * turn the values list into an array
         */
        if (values.size() == 0) {
            return null;
        } else {
            String[] result = new String[values.size()];
            return (String[]) values.toArray(result);
        }
    }

    /**
     * Collect all values into the array accroding to the construction params
     * Be careful to catch the exceptions thrown from this method
     */
    private void collectValues(String fieldExpression, MessageContent messageContent) throws Exception {
        // The expression is split into tokens; the first one holds the field name and, for a list,
        // its trailing '['.
        StringTokenizer tokenizer = new StringTokenizer(fieldExpression, "");
        // nextToken throws NoSuchElementException when there is no token, so an empty expression
        // fails here rather than at the length check below.
        String fieldName = tokenizer.nextToken();
        if (fieldName == null || fieldName.length() == 0) return;//no tokens parsed
        // The last character of the first token decides between a list level and a leaf field.
        char nextChar = fieldName.charAt(fieldName.length() - 1);

        if (nextChar == '[') {
            //this field is a list?
            fieldName = fieldName.substring(0, fieldName.length() - 1);//ignore the '['
            // The closing ']' must sit two characters past the name, with the expression long
            // enough to hold it; for the name "items" (5 characters) the expression needs at least
            // 8 characters and index 7 must be ']'.
            if ((fieldExpression.length() >= fieldName.length() + 3) && (fieldExpression.charAt(fieldName.length() + 2) == ']')) {
                if (!tokenizer.hasMoreTokens()) {
                    throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                } else {
                    String anotherToken = tokenizer.nextToken();
                    // A second token must exist and start with ']', otherwise the expression is
                    // malformed.
                    if (anotherToken.length() == 0 || anotherToken.charAt(0) != ']') {
                        throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                    }
                    //now we must make sure that it is really a list
                    MessageContent listContent = (MessageContent) messageContent.extractContent(fieldName);
                    if (listContent == null) {
                        throw new Exception(decodeString("") + fieldName + decodeString(""));
                    }
                    /*
                     * check if it is "allData" request
                     */
                    if (fieldName != null && fieldName.length() > 0) {
                        // Removing the last three characters and comparing with the name, ignoring
                        // case, detects that this list is the final level, so the values of all
                        // its children are gathered directly.
                        String temp = fieldExpression.substring(0, fieldExpression.length() - 3);
                        if (temp.equalsIgnoreCase(fieldName)) {
                            //get the values of all field at this level
                            for (int i = 0; true; i++) {
                                // The loop returns once every child has been read, so the
                                // recursion below is skipped; when Configuration.guard is nonzero
                                // only the first child is read and control falls through to the
                                // recursion.
                                if (i >= listContent.getChildCount()) return;
                                // Child values are read through the parent content using the list
                                // name and index, not through listContent.
                                String value = messageContent.extractValue(fieldName + "" + i + "");
                                if ((value != null) && (value.length() > 0)) {
                                    values.add(value.trim());
                                }
                                if (Configuration.guard != 0) break;
                            }
                        }
                    }

                    // The remainder drops the name plus four characters; for "items" the first 9
                    // characters are cut.
                    fieldExpression = fieldExpression.substring(fieldName.length() + 4);
                    for (int i = 0; i < listContent.getChildCount(); i++) {
                        // Children are fetched from the parent by name and index; a null child is
                        // skipped without error.
                        MessageContent childContent = (MessageContent) messageContent.extractContent(fieldName + "" + i + "");
                        if (childContent != null) {
                            collectValues(fieldExpression, childContent);
                        }
                        if (Configuration.guard != 0) break;
                    }
                }
            } else {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            }
        } else {
            //no tokens from now on
            if (tokenizer.hasMoreTokens()) {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            } else {
                //get the value of leaf field
                String value = messageContent.extractValue(fieldName);
                if ((value != null) && (value.length() > 0)) {
                    values.add(value.trim());
                }
            }
        }

        return;
    }

    /**
     * Get the actual field names at leaf values not the expression of "alldata"
     */
    public String[] getActualFieldNames() throws Exception {
        // Starts with an empty prefix; names are built up as the recursion descends into indexed
        // children.
        collectFieldNames(fieldExpression, content, "");

        /*
         * turn the values list into an array
         */
        if (values.size() == 0) {
            return null;
        } else {
            String[] result = new String[values.size()];
            return (String[]) values.toArray(result);
        }
    }

    /**
     * Collect the actual field names at leaf values not the expression of "alldata"
     */

    private void collectFieldNames(String fieldExpression, MessageContent messageContent, String actualFieldName) throws Exception {
        // Parsing matches collectValues, but a name prefix is carried down instead of reading
        // values.
        StringTokenizer tokenizer = new StringTokenizer(fieldExpression, "");
        String fieldName = tokenizer.nextToken();
        if (fieldName == null || fieldName.length() == 0) return;//no tokens parsed
        char nextChar = fieldName.charAt(fieldName.length() - 1);

        if (nextChar == '[') {
            //this field is a list?
            fieldName = fieldName.substring(0, fieldName.length() - 1);//ignore the '['
            if ((fieldExpression.length() >= fieldName.length() + 3) && (fieldExpression.charAt(fieldName.length() + 2) == ']')) {
                if (!tokenizer.hasMoreTokens()) {
                    throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                } else {
                    String anotherToken = tokenizer.nextToken();
                    if (anotherToken.length() == 0 || anotherToken.charAt(0) != ']') {
                        throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                    }

                    // An empty name before '[' ends the walk, and the prefix built so far becomes
                    // the result.
                    if (fieldName == null || fieldName.length() == 0) {
                        //add the field name where token is null
                        if (actualFieldName != null && actualFieldName.length() > 0) {
                            values.add(actualFieldName);
                        }
                        return;
                    } else {
                        String temp = "";
                        // The remainder stays empty unless the expression extends beyond the name
                        // and its bracket part.
                        if (fieldExpression.length() - 3 > fieldName.length()) {
                            temp = fieldExpression.substring(fieldName.length() + 4);
                        }
                        //now we must make sure that it is really a list
                        MessageContent listContent = null;
                        // messageContent is null when this call came from the branch below that
                        // passes no content.
                        if (messageContent != null && messageContent instanceof MessageContent) {
                            listContent = (MessageContent) messageContent.extractContent(fieldName);
                        }
                        // The list is walked when it exists or when nothing remains after it;
                        // otherwise the else branch extends the prefix and recurses with null
                        // content, so names are still produced where no data exists.
                        if ((messageContent != null && listContent != null) || (temp == null || temp.length() <= 0)) {
                            /*
                             * check if it is "allData" request
                             * call the method recursively if it is not
                             */
                            if (fieldExpression.substring(0, fieldExpression.length() - 3).equalsIgnoreCase(fieldName)) {
                                //get the initial names and correct indexes of field at this level
                                String levelName;
                                // The level name joins the inherited prefix with this list's name.
                                if (actualFieldName != null && actualFieldName.length() != 0) {
                                    levelName = actualFieldName + "" + fieldName;
                                } else {
                                    levelName = fieldName;
                                }

                                // Without list content a single name is added, and the method
                                // returns when Configuration.guard is zero.
                                if (listContent == null) {
                                    values.add(levelName + decodeString(""));
                                    if (Configuration.guard == 0) return;
                                }
                                for (int i = 0; true; i++) {
                                    // One indexed name is added per child and the method returns
                                    // when the child count is reached.
                                    if (i >= listContent.getChildCount()) return;
                                    values.add(levelName + "" + i + "");
                                    if (Configuration.guard != 0) break;
                                }
                            }

                            //go through all the list fields from the beginning for the new index value
                            for (int i = 0; i < listContent.getChildCount(); i++) {
                                // childContent may be null; the recursive call then takes the
                                // branch that extends the prefix without data.
                                MessageContent childContent = (MessageContent) messageContent.extractContent(fieldName + "" + i + "");
                                String childFieldName;
                                if (actualFieldName != null && actualFieldName.length() != 0) {
                                    // Each child's prefix carries the parent prefix, the list name
                                    // and the child index.
                                    childFieldName = actualFieldName + "" + fieldName + "" + i + "";
                                } else {
                                    childFieldName = fieldName + "" + i + "";
                                }
                                collectFieldNames(temp, childContent, childFieldName);
                                if (Configuration.guard != 0) break;
                            }
                        } else {
                            //pass this element and jump forward
                            if (actualFieldName != null && actualFieldName.length() != 0) {
                                // The prefix is extended even though this level has no content to
                                // walk.
                                actualFieldName += "" + fieldName + decodeString("");
                            } else {
                                actualFieldName = fieldName + decodeString("");
                            }
                            // Passing null content keeps every deeper level on the no-data path.
                            collectFieldNames(temp, null, actualFieldName);
                        }
                    }
                }
            } else {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            }
        } else {
            //no tokens from now on
            if (tokenizer.hasMoreTokens()) {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            } else {
                // With no prefix the bare leaf name is stored; otherwise the prefix and leaf name
                // are joined.
                if (actualFieldName == null || actualFieldName.length() == 0) {
                    values.add(fieldName);
                    if (Configuration.guard == 0) return;
                }
                values.add(actualFieldName + "" + fieldName);
                return;
            }
        }

        return;
    }


    /**
     * Check the field expression and print the list levels found in it
     */
    public void extractFieldValuesTest(String fieldExpression) throws Exception {

        // Uses the same parsing as the collectors but prints each list level instead of reading
        // content.
        StringTokenizer tokenizer = new StringTokenizer(fieldExpression, "");
        String fieldName = tokenizer.nextToken();
        if (fieldName == null || fieldName.length() == 0) return;//no tokens parsed
        char nextChar = fieldName.charAt(fieldName.length() - 1);

        if (nextChar == '[') {
            //this field is a list
            fieldName = fieldName.substring(0, fieldName.length() - 1);//ignore the '['
            if ((fieldExpression.length() >= fieldName.length() + 3) && (fieldExpression.charAt(fieldName.length() + 2) == ']')) {
                if (!tokenizer.hasMoreTokens()) {
                    throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                } else {
                    String anotherToken = tokenizer.nextToken();
                    if (anotherToken.length() == 0 || anotherToken.charAt(0) != ']') {
                        throw new Exception(decodeString("") + fieldExpression + decodeString(""));
                    }
                    /*
                     * check if it is "allData" request
                     */
                    System.out.println(decodeString("") + fieldExpression.substring(0, fieldExpression.length() - 3));
                    // The final level is detected by comparing the whole expression with the name
                    // plus a fixed suffix, ignoring case.
                    if (fieldName != null && fieldName.length() > 0 &&
                            fieldExpression.equalsIgnoreCase(fieldName + decodeString(""))) {
                        //print the field name of this level
                        System.out.println(decodeString("")
                                + fieldName + decodeString(""));
                        if (Configuration.guard == 0) return;
                    }
                    // Recurses on the remainder after the name plus four characters, exactly as
                    // the collectors do.
                    extractFieldValuesTest(fieldExpression.substring(fieldName.length() + 4));
                }
            } else {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            }
        } else {
            //no tokens from now on
            if (tokenizer.hasMoreTokens()) {
                throw new Exception(decodeString("") + fieldExpression + decodeString(""));
            } else {
                return;
            }
        }

        return;
    }


    public static void main(String[] args) {
        String fExp = decodeString("");
        // Null content is enough here because the test parse never reads content; exceptions are
        // printed rather than propagated.
        FieldValueExtractor extractor = new FieldValueExtractor(fExp, null);
        try {
            extractor.extractFieldValuesTest(fExp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each character is XORed with a key picked by its position, and a new string is built from
     * the result; an empty input comes back unchanged.
     */
    private static String decodeString(String string) {
        if (string.length() == 0) return string;
        int guard;
        char[] c = string.toCharArray();
        if (c.length <= 1) guard = 0;
        else guard = 1;

        int i = 0;
        int length = c.length;

        for (; ; ) {
            while (guard != 0) {
                if (i >= length) return new String(c);
                guard = 0;
            }

            for (; ; ) {
                int key;
                // Keys repeat with period five; index 7 uses case 2.
                switch (i % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 21;
                }

                c[i++] ^= key;

                if (length == 0) break;
                guard = 1;
                break;
            }
        }

    }

}
