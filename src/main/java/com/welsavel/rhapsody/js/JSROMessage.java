/*
 * Wraps a persistence Message for Rhino scripts with read-only access. Plain getters read body,
 * fields, repeat counts, properties and errors from msg. The jsGet_ properties and jsFunction_
 * methods that scripts see call those getters. msg must be set before any accessor runs, because
 * each getter dereferences it.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.ParseFailureException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Representation of a Message object for scripts.
 *
 * This is a read-only version of JSMessage.
 *
 */

public class JSROMessage extends ScriptableObject {

  public Message msg;
  /**
   * This static flag is shared by all instances and read by JSMessage and JSCollection. Their
   * store-and-return paths run only when it is 0.
   */
  public static int guard = 0;

  public JSROMessage() {
  }

  public String getClassName() {
    return decodeString("");
  }

  /**
   * Decodes with the platform default charset, whereas getText(charset) names one explicitly.
   */
  public String getText() {
    return new String(msg.getBody());
  }

  public byte[] getBody() {
    return msg.getBody();
  }

  public String getText(String charset)
        throws UnsupportedEncodingException {
    return new String(msg.getBody(), charset);
  }

  public String getField(String loc)
        throws ParseFailureException {
    return msg.getField(loc);
  }

  public String getRepeatCount(String loc)
        throws ParseFailureException {
    // String concatenation turns the int count into decimal text, so 3 becomes "3".
    return "" + msg.getRepeatCount(loc);
  }

  public String getProperty(String loc) {
    return msg.getProperty(loc);
  }

  public List getPropertyAsList(String loc) {
    return msg.getPropertyAsList(loc);
  }

  public Iterator getPropertyNames() {
    return msg.getPropertyNames();
  }

  public Scriptable getErrors() {
    // A null error list yields an empty script array rather than null.
    String[] msgErrors = new String[0];
    List errors = msg.getErrors();
    if(errors != null) {
      // With a zero-length String[], toArray allocates a new array of the right size. A non-String
      // element throws ArrayStoreException.
      msgErrors = (String[])errors.toArray(msgErrors);
    }
    // The script array is built in this object's parent scope through the current Context.
    return Context.getCurrentContext().newArray(getParentScope(), msgErrors);
  }

  public void jsConstructor() {
  }

  public String jsGet_text() {
    return getText();
  }

  public byte[] jsGet_body() {
    return getBody();
  }

  public byte[] jsFunction_getBody() {
    return getBody();
  }

  public String jsFunction_getText(String cs)
        throws UnsupportedEncodingException {
    return getText(cs);
  }

  public String jsFunction_getField(String location)
        throws ParseFailureException {
    return getField(location);
  }

  public String jsFunction_getRepeatCount(String location)
        throws ParseFailureException {
    return getRepeatCount(location);
  }

  public String jsFunction_getProperty(String loc) {
    return getProperty(loc);
  }

  public List jsFunction_getPropertyAsList(String loc) {
    return getPropertyAsList(loc);
  }

  public Iterator jsFunction_getPropertyNames() {
    return getPropertyNames();
  }

  public Scriptable jsFunction_getErrors() {
    return getErrors();
  }
	
	// XOR-decodes an obfuscated string constant.
	private static String decodeString(final String value) {
		// The do-while body runs before its test, so this early return keeps an empty input from
		// indexing past the array.
		if (value.length() == 0) return value;
		final char[] buf = value.toCharArray();
		final int length = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ ("\032\063\003J\b".toCharArray())[i % 5]);
			i++;
		} while (i < length);
		return new String(buf);
	}
}
