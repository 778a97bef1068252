/*
 * Gives JXPath access to a parsed message tree of MessageElement objects. Paths written in the
 * user's bracket syntax are rewritten by toXPath, expandIndex and normalizeSegment into the
 * parser's path form, which is then evaluated against the context built on the root element.
 * Results come back as value lists, maps from matched path to value, counts, or inserted values.
 * The message comes either from a MessageContent passed to the constructor or from bytes parsed by
 * the mapper Definition in setMessage, and one of the two must have built the context before any
 * lookup. Pointer paths returned by JXPath are turned back into plain paths by toPlainPath.
 */
package com.welsavel.rhapsody.xpath;

import com.orion.welsavel3.MessageElement;
import com.orion.welsavel3.MessageFactory;
import com.welsavel.mapper.MapperException;
import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.core.Definition;
import com.welsavel.rhapsody.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;

public class EDIMessageXPathContext extends MessageXPathContext {
    private String messageName;

    static {
        // Runs once when the class loads, so every context created afterwards can use
        // MessageElementPointer nodes for MessageElement beans.
        JXPathContextReferenceImpl.addNodePointerFactory(new MessageElementPointerFactory());
    }

    /**
     * Expects the root content to be a MessageElement, otherwise the cast fails, and keeps the
     * message name for getMessageName.
     */
    public EDIMessageXPathContext(MessageContent mc) throws XPathException
    {
        MessageElement message = (MessageElement)mc.getRootContent();
        this.messageName = mc.getName();
        context = XPathContextFactory.newContext(message);
    }
    
    /**
     * Stores both definitions but builds no context; setMessage must run before any extraction or
     * insertion.
     */
    public EDIMessageXPathContext(Definition defn, com.welsavel.mapper.Definition def)
    {
        xml = false;
        this.defn = defn;
        this.definition = def;
    }
    
    public boolean xmlContext()
    {
        return false;
    }
    
    public void setMessage(byte[] message) throws XPathException
    {
        try {
            // The mapper definition parses the raw bytes, and a MapperException is wrapped into an
            // XPathException with the original as cause.
            MessageContent content = definition.parse(message);
            this.messageName = content.getName();
            context = XPathContextFactory.newContext((MessageElement)content.getRootContent());
        } catch (MapperException ex) {
            throw new XPathException(decode(""), ex);
        }
    }
    
    public byte[] getMessage()
    {
        // Re-encodes the current root element, so values inserted earlier are part of the result;
        // getBytes uses the platform default charset.
        return ((MessageElement)context.getContextBean()).getEncodedValue().getBytes();
    }

    public AbstractFactory getFactory()
    {
        // Returns a new MessageElementFactory on each call; JXPath uses an AbstractFactory when a
        // path operation has to create missing nodes.
        return new MessageElementFactory();
    }
    
    /**
     * Extracts the values addressed by the given path from the message.
     * A missing path with a wildcard or numeric index yields a single null value.
     */
    public List extractValue(String xpath0) throws XPathException
    {
        // The path is translated first, and extractXPaths tests whether it matches at all before
        // any value is read.
        String xpath = toXPath(xpath0);
        List list = extractXPaths(xpath);
        if (list == null) {
            // The wildcard test looks at the original path, because translation rewrites the
            // brackets.
            if (isWildcardIndex(xpath0)) {
                list = new ArrayList(); // tolerate wildcard segments when populating map and just return empty value
                list.add(null);
                return list;
            }
            else
                throw new XPathException(decode("") + xpath + decode(""));
        }

        // Values are read again from the translated path, because list holds pointer paths rather
        // than values.
        return extractXPathValue(xpath);
    }

    private boolean isWildcardIndex(String key)
    {
        // Only the first bracket pair is examined: "a[*]" and "a[12]" return true, "a[x]" returns
        // false, and "a[]" returns true because the empty loop rejects nothing.
        int sq1 = key.indexOf('[');
        if (sq1 == -1)
            return false;
        int sq2 = key.indexOf(']', sq1);
        if (sq2 == -1)
            return false;
        for (int i = sq1 + 1; i < sq2; i++) {
            char c = key.charAt(i);
            if (c != '*' && !Character.isDigit(c))
                return false;
            if (MessageXPathContext.stopFlag != 0)
                break;
        }
        return true;
    }
    
    public HashMap extractMap(String xpath0) throws XPathException
    {
        HashMap map = new HashMap();
        String xpath = toXPath(xpath0);
        List list = extractXPaths(xpath);
        if (list == null) {
            // Example: for "seg[*]" the bracket is at 3 and the character at 5 is ']', so any
            // single-character index, digit or '*', yields a null entry instead of an error.
            int ix1 = xpath0.indexOf('[');
            if (ix1 > -1 && xpath0.length() > ix1+2) {
                if (xpath0.charAt(ix1+2) == ']') {
                    map.put(xpath, null);
                    return map;
                }
            }
            // Otherwise a '*' still present in the translated path also yields one null entry
            // keyed by that path.
            if (xpath.indexOf('*') > -1) {
                map.put(xpath, null);
                return map;
            }
            
            throw new XPathException(decode("") + xpath + decode(""));
        }

        List values = extractXPathValue(xpath);

        // Paths matched but no values could be read, so the matched paths are joined into a debug
        // log line before the error is raised.
        if (values == null) {
            String temp = "";
            for (int i=0;i<list.size()-1;i++) {
                temp = temp + list.get(i) + decode("");
                if (MessageXPathContext.stopFlag != 0)
                    break;
            }
            temp = temp + list.get(list.size()-1) + "";
            LogManager.getSystemLog().debug(decode("") + xpath +
                                        decode("") + temp);
            throw new XPathException(decode("") + xpath + decode(""));
        }
        
        // Pairs the i-th pointer path with the i-th value, which relies on extractXPathValue
        // returning the same number of values in the same order as extractXPaths.
        for (int i=0;i<list.size();i++) {
            map.put(list.get(i), values.get(i));
            if (MessageXPathContext.stopFlag != 0)
                break;
        }
        
        return map;
    }

    public void insertValue(String xpath0, String content) throws XPathException
    {
        try {
            // Only JXPathException is wrapped with the original path; an XPathException raised
            // while translating propagates unchanged.
            String xpath = toXPath(xpath0);
            insertXPathValues(xpath, content);
        } catch (JXPathException e) {
            throw new XPathException(decode("") + xpath0, e);
        }
    }

    /**
     * Unlike insertValue, takes a path that is already in parser form and does no translation or
     * wrapping.
     */
    public void insertXPathValue(String xpath, String content) throws XPathException
    {
        insertXPathValues(xpath, content);
    }

    public List extractXPaths(String xpath)
    {
        Iterator iter;
        try {
            // Any failure while evaluating the path is reported as null, the same as no match, so
            // callers cannot tell a bad path from an absent one.
            iter = context.iteratePointers(xpath);
        } catch (Exception e) {
            return null;
        }

        if (iter == null || !iter.hasNext())
        {
            return null;
        }

        ArrayList arrlist = new ArrayList();
        String segName;
        while (iter.hasNext()) {
            // Each pointer becomes its path string by concatenation and is then normalized token
            // by token.
            segName = iter.next() + "";
            
            segName = toPlainPath(segName);
                        
            arrlist.add(segName);
            if (MessageXPathContext.stopFlag != 0)
                break;
        }
        return arrlist;
    }

    // get the actual pointer path of a mapping parameter
    public String getActualParamPointer(String xpathPrefix, String plainXPath)
    {
        // The prefix is applied by the inherited getActualXPath before the path is given to
        // JXPath.
        String newXPath = getActualXPath(xpathPrefix, plainXPath);

        // get the numeric equivalent of the xpath
        String actualXPath = context.getPointer(newXPath).asPath();
        return toPlainPath(actualXPath);
    }

    public void insertActualParam(String xpathPrefix, String plainXPath, String value) throws XPathException
    {
        // When the path matches, the value is written to every match; otherwise it is written
        // once, at the path of the pointer that context.getPointer returns.
        String newXPath = getActualXPath(xpathPrefix, plainXPath);
        List pathList = extractXPaths(newXPath);
        if (pathList == null) {
            // path does not exist in the message, insert at the pointer's path
            String actualXPath = context.getPointer(newXPath).asPath();
            insertXPathValue(toPlainPath(actualXPath), value);
        } else {
            Iterator iter = pathList.iterator();
            while (iter.hasNext()) {
                String str = (String)iter.next();
                insertXPathValue(str, value);
                if (MessageXPathContext.stopFlag != 0)
                    break;
            }
        }
    }

    /**
     * Replaces each wildcard ('*') in the path by the name of the segment
     * before it followed by a fixed suffix.
     */
    public String firstChildPath(String xpath)
    {
        StringBuffer firstChildXPath = new StringBuffer();
        String parentXPath = "";
        int lastSlash = -1;
        char[] xpathChars = xpath.trim().toCharArray();
        for (int i = 0; i < xpathChars.length; i++) {
            if (xpathChars[i] == '*') {
                firstChildXPath.append(parentXPath + decode(""));
                if (MessageXPathContext.stopFlag == 0)
                    continue;
            }
            if (xpathChars[i] == '/') {
                parentXPath = xpath.trim().substring(lastSlash + 1, i);
                lastSlash = i;
                firstChildXPath.append(xpathChars[i]);
                if (MessageXPathContext.stopFlag != 0)
					firstChildXPath.append(xpathChars[i]);
            }
            else
                firstChildXPath.append(xpathChars[i]);
            if (MessageXPathContext.stopFlag != 0)
                break;
        }
        // if there is a trailing '/' in xpath, do not remove it.
        return firstChildXPath.toString();
    }
        
    public String toXPathStr(String xpath) throws XPathException
    {
        return toXPath(xpath);
    }

    /**
     * Alias of toXPath, like toXPathStr; getCount and resolvePath call this one.
     */
    public String toElementXPath(String str) throws XPathException
    {
        return toXPath(str);
    }

    /**
     * first implementation of toXPath: based only on expansions based on iterating segments.
     */
    public String toXPath_old(String str) throws XPathException
    {
        if (str == null || str.length() == 0)
            return str;

        str = str.trim();

        StringBuffer parserXpath = new StringBuffer();
        // we have to keep track of the string leading up to this point
        StringBuffer currXpath = new StringBuffer();

        StringTokenizer xpstTknzr = new StringTokenizer(str, decode(""));
        boolean first = true;
        while (xpstTknzr.hasMoreTokens()) {
            String tag = xpstTknzr.nextToken();
           if (!first)
               currXpath.append("");
            first = false;
            
            // check for plain tag at this segment.
            if (tag.indexOf('[') == -1) {
                currXpath.append(tag);
                // Unlike toXPath, every plain iterating segment gets the suffix, whatever segment
                // follows it.
                if (isIteratingElement(currXpath.toString())) { // if iterating, append with a suffix
                    parserXpath.append("" + normalizeSegment(tag) + decode(""));
                    if (MessageXPathContext.stopFlag == 0)
						continue;
				} 
				parserXpath.append("" + normalizeSegment(tag));
                if (MessageXPathContext.stopFlag == 0)
					continue; 
            } 
                
            currXpath.append(tag);
            // check for general indexes
            tag = expandIndex(tag, str);
            // check to see if there are two tags in the case of an element at a particular index
            // that is inside of a group.
            int tagsSplit = tag.indexOf('/');
            if (tagsSplit > -1 && tag.length() > tagsSplit)
                tag = normalizeSegment(tag.substring(0, tagsSplit)) + "" + normalizeSegment(tag.substring(tagsSplit+1, tag.length())) ;
            parserXpath.append("" + tag);
            
            if (MessageXPathContext.stopFlag != 0)
				break;
		}
        
        return parserXpath.toString();
    }

    /**
     * converts the passed XPath expression  from its xml representation to its parser context representation.
     */
    public String toXPath(String str) throws XPathException
    {
        if (str == null || str.length() == 0)
            return str;

        str = str.trim();

        StringBuffer parserXpath = new StringBuffer();
        // we have to keep track of the string leading up to this point
        StringBuffer currXpath = new StringBuffer();
    
        // Tokens are collected into an array first, so that each segment can look at the one after
        // it.
        StringTokenizer xpstTknzr = new StringTokenizer(str, decode(""));
        boolean first = true;
        String[] tagArr = new String[xpstTknzr.countTokens()];
        
        int cnt = 0;
        while (cnt < tagArr.length) {
                tagArr[cnt] = xpstTknzr.nextToken();
                cnt++;
                if (MessageXPathContext.stopFlag != 0)
					break;
        }

        // currXpath gathers the original segments, so isIteratingElement is asked about the whole
        // path up to the current segment.
        for (cnt = 0; cnt < tagArr.length; cnt++)  {
            String tag = tagArr[cnt];
           if (!first)
               currXpath.append("");
            first = false;
            
            // check for plain tag at this segment.
            if (tag.indexOf('[') == -1) {
                currXpath.append(tag);
                if (isIteratingElement(currXpath.toString())) { // if iterating, append with a suffix
                    // The last segment has no successor, so an iterating last segment gets the
                    // suffix.
                    if (cnt == tagArr.length-1) {
                        parserXpath.append("" + normalizeSegment(tag) + decode(""));
                        if (MessageXPathContext.stopFlag == 0)
							continue;
					}
                    // Otherwise the suffix is added only when the next token does not match the
                    // regular expression built from this token plus a fixed pattern; when it
                    // matches, the plain name is used.
                    if (!tagArr[cnt+1].matches(tagArr[cnt] + decode(""))) {
                        //not the same element
                        parserXpath.append("" + normalizeSegment(tag) + decode(""));
                        if (MessageXPathContext.stopFlag == 0)
							continue;
					}
                    parserXpath.append("" + normalizeSegment(tag));
                    if (MessageXPathContext.stopFlag == 0)
                        continue;
                }
                parserXpath.append("" + normalizeSegment(tag));
                if (MessageXPathContext.stopFlag == 0)
					continue; 
            } 
            
            // Bracketed segments go through expandIndex, and if its result contains a '/', the two
            // halves are normalized separately before being joined.
            currXpath.append(tag);
            // check for general indexes
            tag = expandIndex(tag, str);
            // check to see if there are two tags in the case of an element at a particular index
            // that is inside of a group.
            int tagsSplit = tag.indexOf('/');
            if (tagsSplit > -1 && tag.length() > tagsSplit)
                tag = normalizeSegment(tag.substring(0, tagsSplit)) + "" + normalizeSegment(tag.substring(tagsSplit+1, tag.length())) ;
        
            parserXpath.append("" + tag);
            
            if (MessageXPathContext.stopFlag != 0)
				break;
        }
        
        return parserXpath.toString();
    }

    /**
     * Normalizes each token of a pointer path.
     */
    private String toPlainPath(String xpath)
    {
        // Null or empty input is returned unchanged; otherwise each token is normalized and the
        // results are concatenated.
        if (xpath == null || xpath.length() == 0)
            return xpath;
        
        StringTokenizer xpstTknzr = new StringTokenizer(xpath, "");
        StringBuffer plainXpath = new StringBuffer();
        
        while (xpstTknzr.hasMoreTokens()) {
                String token = xpstTknzr.nextToken();
                plainXpath.append("" + normalizeSegment(token));
                if (MessageXPathContext.stopFlag != 0)
					break;   
        }
        return plainXpath.toString();
    }
    
    /**
     * Joins the tokens of a segment, separated by a fixed string.
     * @param index the segment to join
     * @return the joined string
     */
    private String joinTokens(String index)
    {
        // Null or empty input is returned unchanged; the first token is appended bare and each
        // later token follows a fixed separator.
        if (index == null || index.length() <= 0)
            return index;

        StringTokenizer tkn = new StringTokenizer(index, "");

        StringBuffer joinedIndex = new StringBuffer();
        String next = null;
        boolean start = true;
        while (tkn.hasMoreTokens()) {
            next = tkn.nextToken();
            if (start)
                joinedIndex.append(next);
            else
                joinedIndex.append(decode("") + next);

            start = false;
			if (MessageXPathContext.stopFlag != 0)
				break;
        }

        return joinedIndex.toString();
    }

    /*
     * Normalizes a segment by joining its tokens; segments starting with a digit get a prefix.
     */
    private String normalizeSegment(String tag)
    {
        // A segment that starts with a digit, such as "12", gets a fixed prefix before its joined
        // tokens, while "a12" does not.
        if (tag.length() > 0 && tag.charAt(0) >= '0' && tag.charAt(0) <= '9' )
            return "" + joinTokens(tag);
        else
            return joinTokens(tag);
    }
    
    private boolean isIteratingElement(String tag)
    {
        // The accumulated original path must equal an entry of the inherited iteratingElements
        // exactly; a null or empty collection means nothing iterates.
        boolean iserting = true;
        if (iteratingElements == null || iteratingElements.size() == 0)
            iserting = false;
        else 
            iserting = iteratingElements.contains(tag);
       
        return iserting;
    }

    /**
     * Moves the numeric indexes of a segment into separate path steps;
     * an empty index is replaced by a fixed string.
     */
    private String expandIndex(String tag, String orig) throws XPathException
    {
        // Example: "seg[3]" copies "seg", then on ']' parses 3 and appends '/' followed by the
        // name before the bracket and the number joined by a fixed literal.
        StringBuffer groupTkn = new StringBuffer();
        
        char[] tagArr = tag.toCharArray();
        boolean readingIndex = false; // true while reading the characters of an index
        StringBuffer indexCnt = new StringBuffer();
        int prevIndx = -1;
        for (int i = 0; i<tagArr.length;i++) {
            if (tagArr[i] == '[') {
                readingIndex = true;
                prevIndx = i;
				if (MessageXPathContext.stopFlag != 0) {
					indexCnt.append(tagArr[i]);
					groupTkn.append(tagArr[i]);
				}
            } else if (tagArr[i] == ']') {
                // A ']' with no open '[' is rejected, and the message names the whole original
                // path.
                if (!readingIndex)
                    throw new XPathException(decode("") + orig + decode(""));
                readingIndex = false;
                // An empty index, as in "a[]", is replaced by a fixed string; any other index must
                // parse as an integer, otherwise an XPathException is raised with the parse error
                // as cause.
                if (indexCnt.toString().equalsIgnoreCase("")) {
                    groupTkn.append(decode(""));
				} else {
                    try {
                        int index2 = Integer.parseInt(indexCnt.toString());
                        groupTkn.append('/');
                        groupTkn.append(tag.substring(0, prevIndx) + "" + index2);
                    } catch (NumberFormatException e) {
                        throw new XPathException(decode("") + orig + decode(""), e);
                    }
                }
                // Cleared after each ']' so that several bracketed indexes in one segment are
                // parsed one at a time.
                indexCnt.setLength(0);

            } else {
                if (readingIndex) {
                    indexCnt.append(tagArr[i]);
                    if (MessageXPathContext.stopFlag != 0)
						groupTkn.append(tagArr[i]);
                } else {
                    groupTkn.append(tagArr[i]);
                }
            }

            if (MessageXPathContext.stopFlag != 0)
				break;
        }
        return groupTkn.toString();
    }

    public int getCount(String xpath) throws XPathException
    {
        if (xpath == null || xpath.length() == 0)
            return 0;
        
        try {
            Object value = null;                
            // Unless the path ends with a fixed suffix, resolvePath chooses either the leaf path
            // or its suffixed form, JXPath evaluates that path between a fixed prefix and ending,
            // and a non-null result is returned at once.
            if (!xpath.endsWith(decode(""))) {
                String path = resolvePath(xpath);
                
                value = context.getValue(decode("") + path + "");
                if (value != null)
                    return ((Double)value).intValue(); 
            }
            // normal iteration case
            value = context.getValue(decode("") + toElementXPath(xpath) + "");
            // Numeric results are read as Double, the type JXPath gives numbers, and truncated by
            // intValue; null means zero, and any exception, including a failed cast, is wrapped
            // into XPathException.
            if (value == null)
                return 0;
            
            return ((Double)value).intValue();
                
        } catch (Exception e) {
            throw new XPathException(decode(""), e);
        }
    }
    
    // Uses the element path if its first match is a leaf, otherwise the path extended by a fixed suffix.
    private String resolvePath(String xpath) throws XPathException
    {
        String path1 = toElementXPath(xpath);
        // Errors while probing the first match are ignored, so the code falls through to the
        // suffixed path.
        try {
            Iterator i = context.iteratePointers(path1);
            if (i != null && i.hasNext() && ((MessageElementPointer) i.next()).isLeaf())
                return path1;
        } catch (Exception e) {}
        
        return toElementXPath(xpath + decode(""));
    }

    public String getMessageName()
    {
        // Set by the first constructor or by the latest setMessage; it stays null after the
        // definition-based constructor until a message is set.
        return messageName;
    }
    
     public final void setOption(String key, Object value)
    {
        // Forwards to the MessageFactory of the mapper definition, and without a definition the
        // option is dropped; the assert checks the factory type only when assertions are enabled,
        // otherwise another factory type fails at the cast.
        if(definition != null) {
            assert definition.getFactory() instanceof MessageFactory;
            ((MessageFactory)definition.getFactory()).setOption(key, value);
        }
    }

    public final Object getOption(String key)
    {
        // Returns null when no mapper definition is set.
        if(definition != null) {
            assert definition.getFactory() instanceof MessageFactory;
            return ((MessageFactory)definition.getFactory()).getOption(key);
        } else {
            return null;
        }
    }

    private static String decode(String text)
    {
        // XORs each character with a key taken by its position modulo 5 from a fixed cycle of five
        // values, so applying it twice gives back the input.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
