/*
 * Forwards every message operation to a wrapped XML context, but only after that context has
 * parsed a message. A loaded flag records whether the last parse succeeded. It is set by the
 * stream constructor or by setMessage and reset by clear. While unloaded, the read methods return
 * empty, false or null results, and the methods that need the parsed message throw XPathException.
 */
package com.welsavel.rhapsody.xpath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.jxpath.AbstractFactory;

/**
 * Context that wraps an XML context and tolerates a failed parse.  If the
 * parse can NOT complete, then this will return empty results for most of
 * the operations and throw for the operations that need the message.
 */
public class NonParsingMessageXPathContext
    extends MessageXPathContext {
  /**
   * Never null after either constructor. When parsing fails, an empty XML context takes its place
   * so that a later setMessage still has a target.
   */
  private XMLMessageXPathContext delegate;
  /**
   * True only after a parse succeeded. Each forwarding method below checks it before touching the
   * delegate.
   */
  private boolean loaded = false;

  /**
   * Create from an InputStream.
   * @param in InputStream  the data to parse for the context
   */
  public NonParsingMessageXPathContext(InputStream in) {
    // Reset before parsing, so that an exception thrown by the delegate's constructor leaves the
    // flag false.
    loaded = false;
    try {
      delegate = new XMLMessageXPathContext(in);
      loaded = true;
    } catch (XPathException ex) {
      delegate = new XMLMessageXPathContext();
    }
  }

  /**
   * Create without any data that can be accessed until setMessage is called.
   */
  public NonParsingMessageXPathContext() {
    // The flag keeps its false default until setMessage parses successfully.
    delegate = new XMLMessageXPathContext();
  }

  /**
   * Set the data to parse.
   * @param message byte[]  the data to parse.
   */
  public void setMessage(byte[] message) throws XPathException {
    loaded = false; // in case it fails.
    // A parse failure is swallowed here, so this method does not throw. Callers only notice it
    // through the empty results that the unloaded state produces.
    try {
      delegate.setMessage(message);
      loaded = true;
    } catch (XPathException ex) {
    }
  }

  /**
   * Does nothing, so no definition reload is attempted for this context.
   */
  public void checkDefn() {
  }

  /**
   * Clears both this object's inherited context and the delegate's. It also marks the context
   * unloaded, so calls return empty results until the next successful setMessage.
   */
  public void clear() {
    super.clear();
    delegate.clear();
    loaded = false;
  }

  public void setIteratingElements(HashSet iteratingElements) {
    delegate.setIteratingElements(iteratingElements);
  }

  /**
   * Returns an empty array rather than null when unloaded, so callers can iterate without a null
   * check.
   */
  public String[] extractValues(String[] paths) throws XPathException {
    if (loaded)
      return delegate.extractValues(paths);
    else
      return new String[0];
  }

  public HashMap extractValueMap(String[] paths) throws XPathException {
    if (loaded)
      return delegate.extractValueMap(paths);
    else
      return new HashMap();
  }

  /**
   * The base implementation returns null when nothing matches. Here an unloaded context returns an
   * empty list instead, so callers may get either one.
   */
  public List extractXPathValue(String xpath) {
    if (loaded)
      return delegate.extractXPathValue(xpath);
    else
      return new ArrayList(0);
  }

  public List extractXPaths(String xpath) {
    if (loaded)
      return delegate.extractXPaths(xpath);
    else
      return new ArrayList(0);
  }

  public boolean setXPathValue(String xpath, String value) {
    if (loaded)
      return delegate.setXPathValue(xpath, value);
    else
      return false;
  }

  public boolean setXPathValues(String xpath, String value) {
    if (loaded)
      return delegate.setXPathValues(xpath, value);
    else
      return false;
  }

  public void removeXPath(String xpath) throws Exception {
    if (loaded)
      delegate.removeXPath(xpath);
  }

  public int getCount(String xpath) throws XPathException {
    if (loaded)
      return delegate.getCount(xpath);
    else
      return 0;
  }

  /**
   * Returns null when unloaded, so callers building paths must check for it.
   */
  public String getActualXPath(String expected, String actual) {
    if (loaded)
      return delegate.getActualXPath(expected, actual);
    else
      return null;
  }

  public String getActualElementPath(String pathNode, String docNode) {
    if (loaded)
      return delegate.getActualElementPath(pathNode, docNode);
    else
      return null;
  }

  public AbstractFactory getFactory() {
    if (loaded)
      return delegate.getFactory();
    else
      return null;
  }

  public boolean xmlContext() {
    if (loaded)
      return delegate.xmlContext();
    else
      return false;
  }

  public byte[] getMessage() {
    if (loaded)
      return delegate.getMessage();
    else
      return null;
  }

  /**
   * Returns null when unloaded, while toElementXPath below throws for the same state.
   */
  public String toXPath(String inXPath) throws XPathException {
    if (loaded)
      return delegate.toXPath(inXPath);
    else
      return null;
  }

  public String toElementXPath(String inXPath) throws XPathException {
    if (loaded)
      return delegate.toElementXPath(inXPath);
    else
      throw new XPathException(unscrambleMessage(
          ""));
  }

  /**
   * Returns null when unloaded, while extractMap below throws instead.
   */
  public List extractValue(String xpath) throws XPathException {
    if (loaded)
      return delegate.extractValue(xpath);
    else
      return null;
  }

  public HashMap extractMap(String xpath) throws XPathException {
    if (loaded)
      return delegate.extractMap(xpath);
    else
      throw new XPathException(unscrambleMessage(
          ""));
  }

  /**
   * Inserting needs a parsed document to write into, so an unloaded context throws rather than
   * silently ignoring the value.
   */
  public void insertXPathValue(String xpath, String value) throws
      XPathException {
    if (loaded)
      delegate.insertXPathValue(xpath, value);
    else
      throw new XPathException(unscrambleMessage(
          ""));
  }

  public void insertValue(String xpath, String value) throws XPathException {
    if (loaded)
      delegate.insertValue(xpath, value);
    else
      throw new XPathException(unscrambleMessage(
          ""));
  }

  public String getActualParamPointer(String expected, String actual) {
    if (loaded)
      return delegate.getActualParamPointer(expected, actual);
    else
      return null;
  }

  public String firstChildPath(String xpath) {
    if (loaded)
      return delegate.firstChildPath(xpath);
    else
      return null;
  }

  public void insertActualParam(String segName, String expected, String actual) throws
      XPathException {
    if (loaded)
      delegate.insertActualParam(segName, expected, actual);
    else
      throw new XPathException(unscrambleMessage(
          ""));
  }

  public String getMessageName() {
    if (loaded)
      return delegate.getMessageName();
    return null;
  }

    // Decodes a string scrambled with a five-key XOR.
    private static String unscrambleMessage(String scrambled){
    // Empty input is returned unchanged before any key is applied.
    if (scrambled.length() == 0) return scrambled;
    char [] chars = scrambled.toCharArray();
    int i = 0;
    boolean cont = chars.length <= 1? false: true;
    while (true) {
      if(cont){
         if(i < chars.length)
      	   cont = false;
         else
            break; 
      }
      // Each character's key is picked by its position modulo 5. For example, index 7 gives 7 % 5
      // = 2 and uses the third case.
      switch(i % 5){
         case 0: chars[i] ^=49; break; 
         case 1: chars[i] ^=124; break; 
         case 2: chars[i] ^=46; break; 
         case 3: chars[i] ^=32; break; 
         default: chars[i] ^=6; break; 
      }  
      i++;
      if(i < chars.length)
         cont = true;
      else
         break;
    }
  return new String(chars);
  }}
