/*
 * Gives scripts read-write access to the wrapped Message by adding setters for body, text, fields
 * and properties to the inherited read-only accessors. Before delegating to the parent, each body
 * or text read first calls msg.commitWrite(). Field, property, repeat-count and error reads
 * delegate directly.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.ParseFailureException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Representation of a Message object for scripts.
 *
 * This object supports read/write access to
 * the message contents.
 */
public class JSMessage extends JSROMessage {

  public JSMessage() {

  }

  public String getClassName() {
    return decodeString("");
  }

  public void jsConstructor() {

  }

  /**
   * getBytes() with no argument encodes with the platform default charset. setText takes an
   * explicit charset name and throws UnsupportedEncodingException for an unknown one.
   */
  public void jsSet_text(String text) {
    msg.setBody(text.getBytes());
  }

  public void jsFunction_setText(String text, String charset)
        throws UnsupportedEncodingException {
    msg.setBody(text.getBytes(charset));
  }

  public void jsFunction_setField(String location, Object text)
        throws ParseFailureException {
    // A script passing undefined gets a runtime error instead of a stored value, while a null
    // value leads to setField with null.
    if(text == Context.getUndefinedValue()) {
      throw Context.reportRuntimeError(decodeString(""));
    }
    // With guard at 0, a non-null value is stored as its toString() and the method returns, so
    // setField(loc, 5) stores "5". Otherwise control falls through and the field is set to null.
    if(text != null) {
      msg.setField(location, text.toString());
      if(guard == 0) {
        return;
      }
    }
    msg.setField(location, null);

  }

  public void jsFunction_setProperty(String prop, Object value) {

    // Unlike setField, undefined is not an error here. With guard at 0 it sets the property to
    // null, the same as a null value.
    if(value == Context.getUndefinedValue()) {
      msg.setProperty(prop, null);
      if(guard == 0) {
        return;
      }
    }
    if(value != null) {
      msg.setProperty(prop, value.toString());
      if(guard == 0) {
        return;
      }
    }
    msg.setProperty(prop, null);

  }

  /**
   * With guard at 0, a non-null value is appended as its toString() and undefined resets the
   * property through setProperty. A null value is passed to addPropertyValue as null.
   */
  public void jsFunction_addPropertyValue(String prop, Object value) {

    if(value == Context.getUndefinedValue()) {
      msg.setProperty(prop, null);
      if(guard == 0) {
        return;
      }
    }
    if(value != null) {
      msg.addPropertyValue(prop, value.toString());
      if(guard == 0) {
        return;
      }
    }
    msg.addPropertyValue(prop, null);

  }

  public void jsFunction_setBody(Object o) {

    // The argument is cast straight to byte[], so any other type raises ClassCastException.
    msg.setBody((byte[])o);
  }

  public String jsGet_text() {
    // commitWrite runs before every body or text read in this class, but the field and property
    // getters below skip it.
    msg.commitWrite();
    return super.jsGet_text();
  }

  public byte[] jsGet_body() {
    msg.commitWrite();
    return super.jsGet_body();
  }

  public byte[] jsFunction_getBody() {
    msg.commitWrite();
    return super.jsFunction_getBody();
  }

  public String jsFunction_getText(String charset)
        throws UnsupportedEncodingException {
    msg.commitWrite();
    return super.jsFunction_getText(charset);
  }

  /**
   * These overrides only delegate to JSROMessage.
   */
  public String jsFunction_getField(String location)
        throws ParseFailureException {
    return super.jsFunction_getField(location);
  }

  public String jsFunction_getRepeatCount(String location)
        throws ParseFailureException {
    return super.jsFunction_getRepeatCount(location);
  }

  public String jsFunction_getProperty(String loc) {
    return super.jsFunction_getProperty(loc);
  }

  public List jsFunction_getPropertyAsList(String loc) {
    return super.jsFunction_getPropertyAsList(loc);
  }

  public Iterator jsFunction_getPropertyNames() {
    return super.jsFunction_getPropertyNames();
  }

  public Scriptable jsFunction_getErrors() {
    return super.jsFunction_getErrors();
  }
	
	// XOR-decodes an obfuscated string constant.
	private static String decodeString(final String value) {
		if (value.length() == 0) return value;
		final char[] buf = value.toCharArray();
		final int length = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ ("1w+E~".toCharArray())[i % 5]);
			i++;
		} while (i < length);
		return new String(buf);
	}
}
