/*
 * Replaces the Rimu tree navigation of MessageContent with XPath queries on an
 * XMLMessageXPathContext, which handles reading values, inserting values and returning the message
 * bytes. The message name is read once at construction and cached. Child counts, root content and
 * sub-content extraction are not supported and throw UnsupportedOperationException.
 */
package com.welsavel.mapper;

import com.orionhealth.welsavel.xml.xpf.XPFDefinition;
import com.welsavel.rhapsody.xpath.XMLMessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.util.List;

/**
* MessageContent backed by an XPath context over a W3C XML message.
*/

public class W3CXMLMessageContent extends MessageContent {
  XPFDefinition definition;

  private XMLMessageXPathContext xpathContext;

  private String label;

  private String messageName;
  
  public W3CXMLMessageContent(XPFDefinition def, XMLMessageXPathContext context) {
    this.definition = def;
    this.xpathContext = context;
    // Read eagerly, so getName never queries the context again; a null context fails here with a
    // NullPointerException.
    messageName = xpathContext.getMessageName();
  }

  public Object extractContent(String pathToContent) {
    throw new UnsupportedOperationException(decryptString2(""));
  }

  public String getName() {
    return messageName;
  }

  public String extractValue(String xpath) {
    try {

      List nodes = xpathContext.extractValue(xpath);

      // Only the first matching node is returned, cast to String; no match and an XPathException
      // both yield null, so callers cannot tell them apart.
      if (nodes.size() <= 0)
        return null;
      else
        return (String) nodes.get(0);
    } catch (XPathException e) {
      return null;
    }
     
  }

  public String[] extractValues(String[] xpathList) {
    String[] values = new String[xpathList.length];

    for (int i = 0; i < xpathList.length; ++i) {
      values[i] = extractValue(xpathList[i]);
    }
      
    return values;
  }

  public byte[] getBytes() {
    return xpathContext.getMessage();
  }

  public int getChildCount() {
    throw new UnsupportedOperationException(decryptString2(""));
  }

  public Object getRootContent() {
    throw new UnsupportedOperationException(decryptString2(""));
  }

  public void insertValue(String xpath, String value)
    throws MapperException {
    try {
      xpathContext.insertValue(xpath, value);
    } catch (XPathException e) {
      // The XPathException is kept as the cause.
      throw new MapperException(decryptString2(""), e);
    }
  }

  public void insertValues(String[] path, String value[])
    throws MapperException {
    // Arrays are paired by index; a shorter value array raises ArrayIndexOutOfBoundsException, and
    // inserts already done stay applied if a later one fails.
    for (int i = 0; i < path.length; ++i) {
      insertValue(path[i], value[i]);
    }
  }

  /** XOR-decodes a string scrambled with a repeating five-value key. */
   private static  String decryptString2(String encryptedString) {
  if (encryptedString.length() == 0) return encryptedString;
  final char[] nnn = encryptedString.toCharArray();
  int n = nnn.length;
  int i = 0;
  do {
  switch (i % 5) {
  case 0:
    nnn[i] ^= 20;
    break;
  case 1:
    nnn[i] ^= 44;
    break;
  case 2:
    nnn[i] ^= 15;
    break;
  case 3:
    nnn[i] ^= 99;
    break;
  default:
    nnn[i] ^= 27;
    break;
  }
  i++;
  } while (i < n);
  return new String(nnn);
  }


}
