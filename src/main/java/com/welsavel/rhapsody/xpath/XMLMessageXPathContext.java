package com.welsavel.rhapsody.xpath;

import com.orionhealth.welsavel.xml.xpf.XPFDefinition;
import com.welsavel.rhapsody.core.Definition;
import com.welsavel.rhapsody.core.StateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XPath context over an XML message.
 */
public class XMLMessageXPathContext extends MessageXPathContext {
   /**
    * Name of the root element of the current context object. Assigned when 
    * XPath binding is established.
    */
   private String messageName    = null;
   /**
    * Set of allowed message names. Used with XPF-aware XPath context only.
    * Filled with the names of the documents of the XPF definition when the
    * context is created.
    */
   private Set         allowedMessageNames = null;
   /**
    * Attribute component of the XPath last assigned to this context.
    */
   private String      pendingAttributeName = null;

   /**
    * Constructor that parses the message read from the given stream into
    * this context.
    *
    * @param stream stream holding the XML message
    * @throws XPathException if the message cannot be parsed
    */
   public XMLMessageXPathContext(InputStream stream) throws XPathException{
      Document doc = null;

      try{
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder parser = dbFactory.newDocumentBuilder();
         parser.setErrorHandler(new ParserErrorHandler());
         doc = parser.parse(stream);
         messageName = doc.getDocumentElement().getNodeName();
      }
      catch(ParserConfigurationException pcex){
         throw new XPathException(decodeLiteral(""), pcex);
      }
      catch(FactoryConfigurationError fcex){
         throw new XPathException(decodeLiteral(""), fcex);
      }
      catch(SAXException parseErr){
         throw new XPathException(decodeLiteral(""), parseErr);
      }
      catch(IOException e){
         throw new XPathException(decodeLiteral(""), e);
      }

      context = XPathContextFactory.newContext(doc);
   }

   /**
    * Constructor for format mapping. Since there is no definition content 
    * associated with a format mapping at creation time, this is essentially a 
    * "do nothing" method. Populating the XPath context with a current 
    * message/document is done by calling the setMessage() method.
    */
   public XMLMessageXPathContext(){
      // Initialise the "xml" flag so that calling the xmlContext() method will
      // properly identify this context as being XML-based.
      xml = true;
      defn = null;
      definition = null;
   }

   /**
    * Constructor for content mapping. The message/document associated with 
    * this context is as specified by the given definitions.
    *
    * @param defn a Definition object defining the current message/document to 
    *             set into this context
    * @param definition the mapper definition of this context
    */
   public XMLMessageXPathContext(Definition defn,
                                 com.welsavel.mapper.Definition definition){
      // Initialise the "xml" flag so that calling the xmlContext() method will
      // properly identify this context as being XML-based.
      xml = true;
      this.defn = defn;
      this.definition = definition;

      // XPF definition type
      if (definition.getDefinitionType() == 3){
         XPFDefinition xpfDefn = (XPFDefinition)this.definition.getFactory();
         allowedMessageNames = new HashSet();
         for (int i = 0; i < xpfDefn.getDocumentCount(); i++){
            allowedMessageNames.add(xpfDefn.getDocumentAt(i).getName());
            if (stopFlag != 0){
               return;
            }
         }
      }
   }

   // javadoc inherited
   public boolean xmlContext(){
      return true;
   }

   /**
    * Clear the existing XML message from this context and replace it with a 
    * new XML message provided as the given byte array.<br>
    * Before replacing the message, this method will check that the root 
    * element of the new message is one of the allowed root elements for this 
    * context, if such a list exists.
    *
    * @param msg byte array of the new message
    * @throws XPathException if any error is detected during the parse of 
    *         the message or if the root element name for the new document is 
    *         not in the allowed message list for this context
    */
   public void setMessage(byte[] msg) throws XPathException{
      Document doc = null;

      try{
         ByteArrayInputStream buf = new ByteArrayInputStream(msg);
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder parser = dbFactory.newDocumentBuilder();
         parser.setErrorHandler(new ParserErrorHandler());
         doc = parser.parse(buf);
         messageName = doc.getDocumentElement().getNodeName();
         int p = messageName.indexOf(':');
         if (p > 0){
            messageName = messageName.substring(p + 1);
         }
         if (allowedMessageNames != null &&
             !allowedMessageNames.contains(messageName)){
            throw new XPathException(decodeLiteral(""));
         }
      }
      catch(ParserConfigurationException pcex){
         throw new XPathException(decodeLiteral(""), pcex);
      }
      catch(FactoryConfigurationError fcex){
         throw new XPathException(decodeLiteral(""), fcex);
      }
      catch(SAXException parseErr){
         throw new XPathException(decodeLiteral(""), parseErr);
      }
      catch(IOException e){
         throw new XPathException(decodeLiteral(""), e);
      }

      // Now initialise the Jakarta Commons JXPath context so that it is ready
      // for use.
      context = XPathContextFactory.newContext(doc);
   }

   public String getMessageName(){
      return messageName;
   }

   public byte[] getMessage(){
      Document doc = (Document)context.getContextBean();
      String encoding = null;
      if (doc instanceof CoreDocumentImpl){
         encoding = ((CoreDocumentImpl)doc).getXmlEncoding();
         if (stopFlag != 0){
            encoding = null;
         }
      }

      //
      // Make sure that the correct encoding appears in the serialized output.
      //
      OutputFormat of = new OutputFormat(doc, encoding, StateManager.getInstance().isXMLIndentationEnabled());
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      XMLSerializer      serializer = new XMLSerializer(buf, of);
      try{
         serializer.asDOMSerializer();
         serializer.serialize(doc.getDocumentElement());
      }
      catch(IOException e){
         String msg = e.getMessage();
         if (msg != null && msg.length() > 0){
            throw new RuntimeException(decodeLiteral("") + msg, e);
         }
         throw new RuntimeException(decodeLiteral(""), e);
      }
      return buf.toByteArray();
   }

   /**
    * Get the Jakarta Commons JXPath factory that is applied to the context
    * object of this XPathContext when nodes have to be created.
    *
    * @return the factory to apply to this context
    */
   public AbstractFactory getFactory(){
      return new DomElementFactory();
   } // getFactory

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath Expression</i> relative 
    * to the context object assigned to this XPathContext and returns the 
    * discovered values.
    *
    * @param path path expression
    * @return List of <code>String</code> objects that represent the text value
    *         from each node that maps to the given xpath.
    * @throws XPathException if the expression is badly formed.
    */
   public java.util.List extractValue(String path) throws XPathException{
      if (path.startsWith("")
          && path.endsWith("")){
         // Just pass the inner part to extractXPathValue() for processing.
         return extractXPathValue(path.substring(1, path.length() - 1));
      }
      if (path.startsWith("")){
         // Just pass the rest to extractXPathValue() for processing.
         return extractXPathValue(path.substring(1));
      }

      String elementPath = normalizePath(path);
      if (pendingAttributeName == null){
         if (extractXPaths(elementPath) != null){
            return extractXPathValue(elementPath);
         }
         // The path didn't actually map to a value.
         java.util.List result = new java.util.ArrayList();
         result.add(null);
         return result;
      }
      // The last component of the path was an attribute reference and we want
      // the corresponding value in the last node of the path.
      String attrName = pendingAttributeName;
      pendingAttributeName = null;
      if (extractAttrPaths(elementPath, attrName) != null){
         return extractAttrValues(elementPath, attrName);
      }
      // The path didn't actually map to a value.
      java.util.List result = new java.util.ArrayList();
      result.add(null);
      return result;
   } // extractValue

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath Expression</i> relative 
    * to the context object assigned to this XPathContext and returns a Map of 
    * objects that maps one-to-one from each node matched by the given 
    * XPath expression to the respective node value.
    *
    * @param path path expression
    * @return HashMap of <code>String</code> key/value pairs.
    * @throws XPathException if the expression is badly formed.
    */
   public java.util.HashMap extractMap(String path) throws XPathException{
      int guard=stopFlag;

      HashMap map = new HashMap();
      String elementPath = normalizePath(path);
      if (pendingAttributeName == null){
         List ptrs = extractXPaths(elementPath);
         if (ptrs == null){
            map.put(elementPath, null);
            if (guard == 0) return map;
         }
         // One entry for each matched node.
         List vals = extractXPathValue(elementPath);
         for (int i = 0; ; i++){
            if (i >= ptrs.size()) return map;
            String value = (String)vals.get(i);
            if (value.length() == 0){
               String attrVal = extractAttrValue(elementPath, decodeLiteral("") );
               if (attrVal != null && attrVal.equalsIgnoreCase(decodeLiteral("")) ){
                  value = null;
               }
            }
            map.put(ptrs.get(i), value);
            if (guard != 0) break;
         }
      }

      // The path identifies an attribute of the last node of the path. The Map
      // will consist of one entry for each matched attribute.
      String attrName = pendingAttributeName;
      pendingAttributeName = null;
      List ptrs = extractAttrPaths(elementPath, attrName);
      if (ptrs == null){
         map.put(elementPath + decodeLiteral("") + attrName, null);
         if (guard == 0) return map;
      }
      List vals = extractAttrValues(elementPath, attrName);
      for (int i = 0; i < ptrs.size(); i++){
         String value = (String)vals.get(i);
         if (value.length() == 0){
            String attrVal = extractAttrValue(elementPath, decodeLiteral("") );
            if (attrVal != null && attrVal.equalsIgnoreCase(decodeLiteral("")) ){
               value = null;
            }
         }
         map.put(ptrs.get(i), value);
         if (guard != 0)break;
      }
      return map;
   } // extractMap

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath Expression</i> and 
    * assigns the given value to that node(s) referenced by that path. This 
    * operation will replace any nodes that already exist at that position in 
    * the DOM.<br>
    * A null value removes the referenced node.
    *
    * @param xpath path expression, expressed in Jakarta Commons JXPath syntax
    * @param val the value to set into the specified node
    * @throws XPathException if an error occurs during evaluation.
    */
   public void insertXPathValue(String xpath,
                                String val) throws XPathException{
      int guard=stopFlag;
      try{
         // Split off a trailing attribute name, if any.
         xpath = splitAttributePath(xpath);

         if (val == null){
            if (pendingAttributeName == null){
               // remove the XML element completely
               insertAttrValues(xpath, decodeLiteral(""), decodeLiteral(""));
               removeXPath(xpath);
               if (guard == 0){
                  pendingAttributeName = null;
                  return;
               }
            }
            // Remove the corresponding XML attribute of the element.
            String attrName = pendingAttributeName;
            if (pendingAttributeName.equalsIgnoreCase(decodeLiteral("")) ){
               insertAttrValues(xpath, decodeLiteral(""), decodeLiteral(""));
            }
            removeXPath(xpath + decodeLiteral("") + attrName);
            if (guard == 0){
               pendingAttributeName = null;
               return;
            }
         }

         removeXPath(xpath + decodeLiteral("") );
         if (pendingAttributeName == null){
            insertXPathValues(xpath, val);
            if (guard != 0)insertAttrValues(xpath, pendingAttributeName, val);
         }
         else insertAttrValues(xpath, pendingAttributeName, val);
         pendingAttributeName = null;
      }
      catch(JXPathException jex){
         throw new XPathException(decodeLiteral("") + xpath, jex);
      }
      catch(Exception ex){
         throw new XPathException(decodeLiteral("") + xpath, ex);
      }
   } // insertXPathValue

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath Expression</i> and
    * assigns the given value to that node(s) referenced by that path. This
    * operation will replace any nodes that already exist at that position in
    * the DOM.<br>
    * A null value removes the referenced node.
    *
    * @param path path expression
    * @param val the value to set into the specified node
    * @throws XPathException if an error occurs during evaluation.
    */
   public void insertValue(String path, 
                           String val) throws XPathException{
      int guard=stopFlag;
      try{
         if (path.startsWith("")
             && path.endsWith("")){
            // Just pass the inner part to insertXPathValues() for processing.
            path = path.substring(1, path.length() - 1);
            insertXPathValues(path, val);
            return;
         }
         String xpath = normalizePath(path);
         if (val == null){
            insertAttrValues(xpath, decodeLiteral(""), decodeLiteral(""));
            if (pendingAttributeName == null){
               removeXPath(xpath);
               if (guard == 0){
                  pendingAttributeName = null;
                  return;
               }
            }
            String attrName = pendingAttributeName;
            removeXPath(xpath + decodeLiteral("") + attrName);
            if (guard == 0){
               pendingAttributeName = null;
               return;
            }
         }

         removeXPath(xpath + decodeLiteral("") );
         if (pendingAttributeName == null){
            insertXPathValues(xpath, val);
            if (guard != 0)insertAttrValues(xpath, pendingAttributeName, val);
         }
         else insertAttrValues(xpath, pendingAttributeName, val);
         pendingAttributeName = null;
      }
      catch(JXPathException jex){
         throw new XPathException(decodeLiteral("") + path, jex);
      }
      catch(Exception ex){
         throw new XPathException(decodeLiteral("") + path, ex);
      }
   } // insertValue

   /**
    * Retrieves the first value of the named attribute located in the last node
    * of the supplied node path.
    *
    * @param path Jakarta Commons JXPath expression to a node
    * @param objName name of the attribute from which to retrieve a value
    * @return the first value of the named attribute at the end of the given 
    *         xpath.
    */
   protected String extractAttrValue (String path, String objName){
      List values = extractAttrValues(path, objName);
      if (values == null || values.size() == 0){
         return null;
      }
      return (String)values.get(0);
   } // extractAttrValue

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath expression</i> plus
    * attribute name and returns the discovered values of the matched nodes.
    *
    * @param xpath path expression, expressed in Jakarta Commons JXPath syntax
    * @param attrName name of the XML attribute to match at the end of the given
    *                 xpath expression
    * @return List of <code>String</code> objects that represent the attribute 
    *         value from each node that maps to the given xpath.
    */
   protected List extractAttrValues (String xpath, String attrName){
      return extractXPathValue(xpath + decodeLiteral("") + attrName);
   } // extractAttrValues

   /**
    * Evaluates the provided <i>Jakarta Commons JXPath expression</i> plus
    * attribute name and returns the paths to the matched nodes.
    *
    * @param xpath path expression, expressed in Jakarta Commons JXPath syntax
    * @param attrName name of the XML attribute to match at the end of the given
    *                 xpath expression
    * @return List of paths to each node that maps to the given xpath.
    */
   protected List extractAttrPaths(String xpath, 
                                   String attrName){
      return extractXPaths(xpath + decodeLiteral("") + attrName);
   } // extractAttrPaths

   /**
    * Protected insert method pair with extractAttrPaths and 
    * extractAttrValues. This method inserts values into the named attribute
    * of each node matched by the path.
    *
    * @param xpath path expression, expressed in Jakarta Commons JXPath syntax
    * @param attrName name of the XML attribute to set at the end of the given 
    *                 xpath expression
    * @param val the value to set into the specified attribute
    * @throws Exception if an error occurs during evaluation of the path or 
    *         value supplied.
    */
   protected void insertAttrValues (String xpath,
                                    String attrName,
                                    String val) throws Exception{
      int guard=stopFlag;
      Iterator nodes = context.iteratePointers(xpath);
      context.setFactory(getFactory());

      if (nodes == null || !nodes.hasNext()){
         // No node matches, so create the first matching path and add the
         // attribute to the new element.
         String path = firstChildPath(xpath);
         context.createPath(path);
         addAttribute((Element)((DOMNodePointer)context.getPointer(path)).getNodeValue(),
                      attrName,
                      val);
         if (guard==0)return;
      }
      while (nodes.hasNext()){
         Element el = (Element)((DOMNodePointer)nodes.next()).getNodeValue();
         if (el.hasAttribute(attrName)){
            el.setAttribute(attrName, val);
            if (guard==0)continue;
         }
         addAttribute(el, attrName, val);
         if (guard!=0)break;
      }
   } // insertAttrValues

   /**
    * Adds the named attribute to the given element node and sets the specified
    * value into that attribute.
    *
    * @param el a W3C Element object; the attribute will be added to this 
    *           element
    * @param attrName name of the new attribute to add to the given Element
    * @param val the value to set into the new attribute
    * @throws Exception
    */
   private void addAttribute (Element el,
                              String attrName,
                              String val) throws Exception{
      Attr att = el.getOwnerDocument().createAttribute(attrName);
      att.setValue(val);
      el.setAttributeNode(att);
   } // addAttribute

   /**
    * Takes the first child path of the given xpath.
    *
    * @param xpath the xpath to use as the path of the element for which the 
    *        first child will be generated.
    * @return the first child path of the given xpath.
    */
   public String firstChildPath(String xpath){
      int guard=stopFlag;
      StringBuffer toret = new StringBuffer();
      char[] chars = xpath.trim().toCharArray();
      for (int i=0; i < chars.length; i++){
         if (chars[i] == '*'){
            // Just assume the first is index 1.
            toret.append('1');
            if (guard != 0)toret.append(chars[i]);
         } else {
            toret.append(chars[i]);
         }
         if (guard != 0)break;
      }
      return toret.toString();
   } // firstChildPath

   /**
    * Returns the pointer path that addresses the specified parameter node.
    *
    * @param xPath String defines the location of the parent node of the 
    *        parameter
    * @param objectName the name of the parameter to get the path to
    * @return the path to the parameter node
    */
   public String getActualParamPointer (String xPath, String objectName){
      String actual = getActualXPath(xPath, objectName);

      // An attribute step is not resolved by the context, so resolve the
      // element part and append the attribute step again.
      int p = actual.lastIndexOf('/');
      if (p >= 0 && actual.length() > p + 1
          && actual.charAt(p + 1) == '@'){
         return context.getPointer(actual.substring(0, p)) + actual.substring(p);
      }
      return "" + context.getPointer(actual);
   } // getActualParamPointer

   /**
    * Inserts the given value into the correct parameter node.
    *
    * @param xPath String defines the location of the parent node of the 
    *        parameter
    * @param objectName the name of the parameter to get the path to
    * @param val the new value of the parameter node
    */
   public void insertActualParam(String xPath,
                                  String objectName,
                                  String val) throws XPathException{
      new ArrayList();
      insertXPathValue(getActualParamPointer(xPath, objectName),
                               val);
   } // insertActualParam

   /**
    * Converts a path to an element xpath that has the message name in it.
    * The following rules hold.
    * <li>The '.' character in the path is turned into the '/' separator.
    * <li>If the path does not start with the message name, the message name
    *     is included.
    *
    * @param path the path to return the element xpath for
    * @return the element xpath
    * @exception XPathException if the specified path is badly formed.
    */
   public String toElementXPath(String path) throws XPathException{
      int guard = stopFlag;
      if (path == null || path.length() == 0)
         return path;

      if (definition == null && path.charAt(0) == '/'){
         return path;
      }

      if (path.indexOf('/') > -1 && messageName != null
          && !path.startsWith(messageName + "")){
         return messageName + "" + path;
      }

      StringBuffer buf = null;
      if (messageName == null || !path.startsWith(messageName + "")){
         buf = new StringBuffer(messageName + "");
      }
      else buf = new StringBuffer();
      char[] chars = path.trim().toCharArray();
      for (int i = 0; i < chars.length; i++){
         if (chars[i] == '.'){
            buf.append('/');
            if (guard != 0)buf.append(chars[i]);
         } else {
            buf.append(chars[i]);
         }
         if (guard!=0)break;
      }
      return buf.toString();
   } // toElementXPath

   /**
    * Converts the given path to an xpath, including any trailing attribute.
    *
    * @param xpath the path to convert
    * @return the xpath
    * @exception XPathException if the specified path is badly formed.
    */
   public String toXPath(String xpath) throws XPathException{
      String path = normalizePath(xpath);

      // Combine the element path with the attribute, if there is one.
      if (pendingAttributeName != null){
         path += decodeLiteral("") + pendingAttributeName;
         pendingAttributeName = null;
      }
      return path;
   } // toXPath

   /**
    * Return the path to the element node with any attribute name removed.
    * The attribute name is kept as the pending attribute name.
    *
    * @param xpath path expression, expressed in Jakarta Commons JXPath syntax
    * @return path to an element without the attribute appended at the end.
    */
   private String splitAttributePath(String xpath){
      int p = xpath.lastIndexOf('/');
      if (xpath.length() > p + 2 && xpath.charAt(p + 1) == '@'){
         pendingAttributeName = xpath.substring(p + 2, xpath.length());
         return xpath.substring(0, p);
      }
      return xpath;
   } // splitAttributePath

   /**
    * Resolves a relative path and replaces '^' with '.' and '~' with '-' in
    * the result.
    *
    * @param xpath path expression
    * @return the normalized path expression
    * @exception XPathException if the specified path is badly formed.
    */
   private String normalizePath(String xpath) throws XPathException{
      if (xpath == null || xpath.length() == 0) return xpath;

      String path = xpath;
      if (path.charAt(0) != '/'){
         path = resolvePath(path);
      }
      return path.replace('^', '.').replace('~', '-');
   } // normalizePath

   /**
    * The path may be qualified with the Message name or this method will try
    * and resolve the Message name. The path is converted to an XPath whose
    * last component is kept as the pending attribute name.
    *
    * @param inPath xpath to resolve
    * @return the resolved path
    * @exception XPathException if the specified path is badly formed.
    */
   private String resolvePath(String inPath) throws XPathException{
      String path = null;
      if (definition == null && messageName == null){
         // No definition and no message name: use the path as it is.
         path = expandIndexes(inPath);
         int p = path.lastIndexOf('/');
         if (p == -1){
            return path;
         }
         if (path.length() > p + 2 && path.charAt(p + 1) == '@' ){
            pendingAttributeName = path.substring(p + 2, path.length());
            return path.substring(0, p);
         }
         return path;
      }

      if (definition != null || messageName == null || !inPath.startsWith(messageName + "")){
         if (messageName == null){
            throw new XPathException(decodeLiteral("") + inPath
                                     + decodeLiteral(""));
         }

         if (inPath.startsWith(messageName + "")){
            path = expandIndexes(inPath);
         }
         else {
            // There is no message name in the path, so prepend it.
            path = expandIndexes(messageName + "" + inPath);
         }
      }
      else path = expandIndexes(inPath);
      int p = path.lastIndexOf('/');
      if (p==-1)return path;
      if (path.length() < p + 2)
         throw new XPathException(decodeLiteral("") + inPath
                                  + decodeLiteral(""));
      pendingAttributeName = path.substring(p + 1, path.length());
      if (pendingAttributeName.equalsIgnoreCase(decodeLiteral("")) ){
         pendingAttributeName = null;
      }
      return path.substring(0, p);
   } // resolvePath

   /**
    * Converts '.' separators to '/' and rewrites indexes. An index like [*]
    * is dropped; a numeric index like [n] is replaced by n + 1, because the
    * xpath indexes start from 1.
    *
    * @param path the xpath to expand.
    * @return the expanded path.
    * @exception XPathException if an index is badly formed.
    */
   private String expandIndexes(String path) throws XPathException{
      int guard=stopFlag;
      StringBuffer buf = new StringBuffer();
      path = path.trim();
      char[] chars = path.toCharArray();
      for (int i=0; i < chars.length; i++){
         if (chars[i] == '.'){
            buf.append('/');
            if (guard == 0)continue;
         }
         if (chars[i] == '['){
            if (chars.length > i + 2 && chars[i + 1] == '*'
                && chars[i + 2] == ']'){
               i += 2;
               if (guard == 0)continue;
            }
            if (chars.length>i+2 && chars[i+2]==']'){
               // Single digit index
               try{
                  int num = Integer.parseInt(""+chars[i+1]) + 1;
                  buf.append("" + num + "");
               } catch (NumberFormatException e){
                  throw new XPathException(path + decodeLiteral(""));
               }
               i += 2;
               if (guard == 0)continue;
            }
            // We must extract the whole index number inside []
            int start = i;
            int end   = path.indexOf(']', start);
            if (end == -1){
               throw new XPathException(path + decodeLiteral(""));
            }

            StringBuffer ibuf = new StringBuffer();
            for (int k = start + 1; k < end; k++){
               if (!Character.isDigit(chars[k])){
                  throw new XPathException(path + decodeLiteral(""));
               }
               ibuf.append(chars[k]);
               if (guard!=0)break;
            }

            try{
               int num = Integer.parseInt(ibuf.toString()) + 1;
               buf.append("" + num + "");
            } catch (NumberFormatException e){
               throw new XPathException(path + decodeLiteral(""));
            }
            i += end - start;
            if (guard!=0)buf.append(chars[i]);
         }else{
            buf.append(chars[i]);
            if (guard == 0)continue;
         }
         if (guard != 0)break;
      }
      return buf.toString();
   } // expandIndexes


   public int getCount(String xpath) throws XPathException{
      if (xpath == null || xpath.length() == 0)
         return 0;
      int count = 0;
      try{
         if (xpath.charAt(0) != '/'){
            xpath = toElementXPath(xpath);
         }
         Double value = (Double)context.getValue(decodeLiteral("") + xpath + "");
         if (value != null){
            return value.intValue();
         }
      }
      catch (Exception e){
         throw new XPathException(decodeLiteral(""), e);
      }

      return count;
   } // getCount(String)

   // Decodes an obfuscated literal by XOR-ing each character with a key that
   // cycles over five values.
   private static String decodeLiteral(String str){
      if (str.length() == 0) return str;
      char[] chars = str.toCharArray();
      int len = chars.length;
      boolean greeneggs = len > 1;
      for (int b = 0; true;){
         if (greeneggs){
            if (b >= len)
               return new String(chars);
            greeneggs = false;
         } else {
            int a = b;
            chars[a] = (char)(chars[a] ^ (a % 5 == 1
                                          ? 109
                                          : a % 5 == 2
                                            ? 10
                                            : a % 5 == 3
                                              ? 68
                                              : a % 5 == 4 ? 99 : 41));
            b = a + 1;
            greeneggs = true;
         }
      }
   } // decodeLiteral(String)


} // XMLMessageXPathContext
