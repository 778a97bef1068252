/*
 * Collects statement parameter definitions by type and, per input message, fills one value map per
 * type that statements read when binding parameters. addParam files each Parameter into the list
 * for its type. buildParamMap discards the previous values and refills the maps from the message,
 * the XPath context and the column and out parameter lists. Query code then writes row and out
 * values with setParamValue and setColumnParamValue and reads them with containsParam and
 * getValue. Column and out names are lowercased on every write and lookup, and a
 * ReadonlyOutParameter reads and writes the slot named by its delegate.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.xpath.MessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParameterMap implements Cloneable {
  /**
   * Parameter definitions for each type; clear and buildParamMap never empty these lists, so
   * definitions survive across messages.
   */
  private List xpathParams = new ArrayList();
  private List messageParams = new ArrayList();
  private List columnParams = new ArrayList();
  private List outParams = new ArrayList();

  /**
   * Values for the current message only; clear empties these four maps.
   */
  private Map messageValues = new HashMap();
  private Map xpathValues = new HashMap();
  private Map columnValues = new HashMap();
  private Map outValues = new HashMap();

  /**
   * Set by buildParamMap and needed by both path-taking methods, which resolve XPath keys through
   * it.
   */
  MessageXPathContext xpathContext;


  public ParameterMap() {
  }


  // Parameter types: 1 = message, 2 = column, 3 and 4 = xpath, 5 = out.
  public void addParam(Parameter param) {
    // A type outside 1 to 5 matches no case, so the parameter is silently not stored.
    switch (param.getType()) {
      case 1:
        messageParams.add(param);
        break;
      case 2:
        columnParams.add(param);
        break;
      case 3:
      case 4:
        xpathParams.add(param);
        break;
      case 5:
        outParams.add(param);
        break;
    }
  }


  public void buildParamMap(Message message, MessageXPathContext xpathContext)
      throws XPathException, UnsupportedEncodingException {
    // Clearing first also nulls xpathContext, so the context passed in is stored afterwards rather
    // than left from the previous message.
    clear();
    this.xpathContext = xpathContext;
    loadMessageValues(message);            // get the message TEXT and all message properties
    // With a null context nothing is loaded, so the XPath map stays empty for this message.
    loadXPathValues(xpathContext);
    loadColumnValues();
    loadOutValues();
  }


  public void clear() {
    xpathContext = null;
    messageValues.clear();
    xpathValues.clear();
    columnValues.clear();
    outValues.clear();
  }


  /**
   * Fills xpathValues with whatever entries extractMap returns for each XPath parameter name.
   */
  private void loadXPathValues(MessageXPathContext xpathContext)
      throws XPathException {
    if (xpathContext == null) {
      return;
    }
    for (Iterator it = xpathParams.iterator(); it.hasNext();) {
      Parameter param = (Parameter) it.next();
      String name = param.getName();
      // A name already present as a key is not extracted a second time.
      if (xpathValues.containsKey(name)) {
        continue;
      }
      try {
        Map values = xpathContext.extractMap(name);
        // putAll merges every entry returned, so a later extraction overwrites a key an earlier
        // one produced.
        xpathValues.putAll(values);
      } catch (XPathException xpe) {
        // store the error in place of a value so that later lookups can detect it
        xpathValues.put(xpathContext.toXPath(name), new NamedValue(xpe.getMessage()));
      }
    }
  }


  private void loadMessageValues(Message message) throws
      UnsupportedEncodingException {
    for (Iterator it = messageParams.iterator(); it.hasNext();) {
      Parameter p = (Parameter) it.next();
      String name = p.getName();
      if (messageValues.containsKey(name)) {
        continue;
      }
      // A name matching this constant, ignoring case, is read from the message body instead of
      // from a message property, and is stored under a fixed key so any spelling of the name
      // shares one slot.
      if (decodeString("").equalsIgnoreCase(name)) {
        String encoding = decodeString("");
        // This String constructor throws UnsupportedEncodingException for an unsupported charset
        // name, and the exception propagates out of buildParamMap.
        String messageText = new String(message.getBody(), encoding);
        messageValues.put(decodeString(""), messageText);
      } else {
        // Every other name takes the message property of that name, so a message without that
        // property yields whatever getProperty returns.
        messageValues.put(name, message.getProperty(name));
      }
    }
  }


  private void loadColumnValues() {
    for (Iterator it = columnParams.iterator(); it.hasNext();) {
      Parameter p = (Parameter) it.next();
      // Lowercasing makes lookups ignore case, so "Id" and "ID" share one slot.
      String name = p.getName().toLowerCase();
      if (columnValues.containsKey(name)) {
        continue;
      }
      // The null placeholder makes containsParam true before any row has supplied a value.
      columnValues.put(name, null);
    }
  }


  private void loadOutValues() {
    for (Iterator it = outParams.iterator(); it.hasNext();) {
      Parameter p = (Parameter) it.next();
      String name = p.getName().toLowerCase();
      if (outValues.containsKey(name)) {
        continue;
      }
      // Out names get a null placeholder too, keyed the same lowercase way.
      outValues.put(name, null);
    }
  }


  public void setParamValue(Parameter p, String val) {
    switch (p.getType()) {
      case 1:
        // Message values are written under the name exactly as given.
        messageValues.put(p.getName(), val);
        break;
      case 2:
        columnValues.put(p.getName().toLowerCase(), val);
        break;
      case 3:
      case 4:
        xpathValues.put(p.getName(), val);
        break;
      case 5:
        // Writing through the delegate's name makes a read-only out parameter and its delegate
        // share one slot.
        if (p instanceof ReadonlyOutParameter) {
          // out values are keyed by the lowercase name of the delegate
          OutParameter delegate = ((ReadonlyOutParameter) p).getDelegate();
          outValues.put(delegate.getName().toLowerCase(), val);
        } else {
          outValues.put(p.getName().toLowerCase(), val);
        }
        break;
    }
  }


  public void setColumnParamValue(String name, String value) {
    columnValues.put(name.toLowerCase(), value);
  }


  public void setColumnParamValue(Map map) {
    // A null or empty map leaves every column value as it was.
    if (map == null || map.size() == 0) {
      return;
    }
    // Only the map's values are used, and each must be a ColumnValue; the map's keys are ignored
    // and the name is taken from each ColumnValue.
    for (Iterator it = map.values().iterator(); it.hasNext();) {
      ColumnValue cValue = (ColumnValue) it.next();
      // Columns not named in this map keep their earlier values, so a value from a previous row
      // survives if the current row lacks that column.
      columnValues.put(cValue.getName().toLowerCase(), cValue.getValue());
    }
  }


  public boolean containsParam(Parameter param) {
    switch (param.getType()) {
      case 1:
        // The special message name is looked up under its fixed key, as loadMessageValues stored
        // it.
        if (decodeString("").equalsIgnoreCase(param.getName())) {
          return messageValues.containsKey(decodeString(""));
        } else {
          return messageValues.containsKey(param.getName());
        }
      case 2:
        return columnValues.containsKey(param.getName().toLowerCase());
      case 3:
      case 4:
        return xpathValues.containsKey(param.getName());
      case 5:
        // Out parameters are checked under their own lowercased name here.
        return outValues.containsKey(param.getName().toLowerCase());
    }
    return false;
  }


  /**
   * Same as containsParam without a path, except XPath parameters are resolved against the given
   * path and the special message name is always reported present.
   */
  public boolean containsParam(Parameter param, String path)
      throws XPathException {
    switch (param.getType()) {
      case 1:
        if (decodeString("").equalsIgnoreCase(param.getName())) {
          return true;
        } else {
          return messageValues.containsKey(param.getName());
        }
      case 2:
        return columnValues.containsKey(param.getName().toLowerCase());
      case 3:
      case 4:
        // The parameter name becomes an XPath expression and is then narrowed to the node under
        // path, so the key differs per iterated element.
        String expr = xpathContext.toXPath(param.getName());
        expr = xpathContext.getActualParamPointer(path, expr);
        return xpathValues.containsKey(expr);
      case 5:
        return outValues.containsKey(param.getName().toLowerCase());
    }
    return false;
  }


  /**
   * Returns the stored value by the same type-based key rules as containsParam; a missing key or
   * an unknown type gives null.
   */
  public String getValue(Parameter param) {
    String name;
    switch (param.getType()) {
      case 1:
        if (decodeString("").equalsIgnoreCase(param.getName())) {
          name = decodeString("");
        } else {
          name = param.getName();
        }
        return (String) messageValues.get(name);
      case 2:
        return (String) columnValues.get(param.getName().toLowerCase());
      case 3:
      case 4:
        return (String) xpathValues.get(param.getName());
      case 5:
        if (param instanceof ReadonlyOutParameter) {
          // out values are keyed by the lowercase name of the delegate
          OutParameter delegate = ((ReadonlyOutParameter) param).getDelegate();
          return (String) outValues.get(
              delegate.getName().toLowerCase());
        }
        return (String) outValues.get(param.getName().toLowerCase());
    }
    return null;
  }


  /**
   * Like getValue without a path, but XPath values are resolved relative to path and an extraction
   * error stored for the parameter is raised instead of returned.
   */
  public String getValue(Parameter param, String path) throws XPathException {
    String name;
    String expr;
    switch (param.getType()) {
      case 1:
        if (decodeString("").equalsIgnoreCase(param.getName())) {
          name = decodeString("");
        } else {
          name = param.getName();
        }
        return (String) messageValues.get(name);
      case 2:
        return (String) columnValues.get(param.getName().toLowerCase());
      case 3:
      case 4:
        expr = xpathContext.toXPath(param.getName());
        // The error check uses the unresolved expression, the key under which loadXPathValues
        // stored the failure.
        if (xpathValues.containsKey(expr) && isErrorValue(expr)) {
          throw new XPathException(param.getName() +
              decodeString(""));
        } else {
          // Only when no error was stored is the expression resolved against path and looked up.
          expr = xpathContext.getActualParamPointer(path, expr);
          return (String) xpathValues.get(expr);
        }
      case 5:
        if (param instanceof ReadonlyOutParameter) {
          // out values are keyed by the lowercase name of the delegate
          OutParameter delegate = ((ReadonlyOutParameter) param).getDelegate();
          return (String) outValues.get(
              delegate.getName().toLowerCase());
        }
        return (String) outValues.get(param.getName().toLowerCase());
    }
    return null;
  }


  private boolean isErrorValue(String expr) {
    Object value = xpathValues.get(expr);
    return (value != null && (value instanceof NamedValue));
  }


  /**
   * Object.clone is shallow, so the copy shares the parameter lists, the message, XPath and column
   * value maps and the context with this instance; only outValues is a new, empty map.
   */
  public ParameterMap copy() {
    try {
      ParameterMap clone = (ParameterMap) this.clone();
      clone.outValues = new HashMap();
      return clone;
    } catch (CloneNotSupportedException cnsex) {
      // The class implements Cloneable, so Object.clone does not throw here and this null return
      // is not reached.
      return null;
    }
  }


  // Decodes a string constant stored in obfuscated form.
  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    // Each character is XORed with a key picked by its index modulo 5, so applying the method
    // twice returns the input.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 72;
          break;
        default:
          key = 88;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
