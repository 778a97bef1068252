/*
 * Gives Rhino scripts a growable list of message wrappers. append makes a new script object in
 * this collection's parent scope, sets its msg from copy() of the argument's msg, and stores it.
 * item, get and remove then reach entries by position.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A collection of JSMessages.  This allows the scripter to create collections of
 * messages; appended messages are copied into the collection.
 *
 */

public class JSCollection extends ScriptableObject {
  public ArrayList messages;
  public Message inputMsg;

  public JSCollection() {
    messages = new ArrayList();
    return;
  }

  public void jsConstructor() {

  }

  public String getClassName() {
    return decodeString("");
  }

  public int jsGet_length() {
    return messages.size();
  }

  /**
   * The new object is created through the current Context in the parent scope and cast to
   * JSMessage, so it is a scripted instance.
   */
  public JSMessage jsFunction_append(Scriptable m)
        throws Exception {
    JSMessage j = (JSMessage)Context.getCurrentContext().
          newObject(getParentScope(), decodeString(""));
    // With guard at 0, a JSMessage or JSROMessage argument is stored and returned, so only other
    // types reach the throw.
    if(m instanceof JSMessage) {
      j.msg = ((JSMessage)m).msg.copy();
      if(JSROMessage.guard == 0) {
        messages.add(j);
        return j;
      }
    }
    if(m instanceof JSROMessage) {
      j.msg = ((JSROMessage)m).msg.copy();
      if(JSROMessage.guard == 0) {
        messages.add(j);
        return j;
      }
    }
    throw new JavaScriptException(decodeString(""));
  }

  /**
   * Removal shifts later entries down by one, and an out-of-range offset throws
   * IndexOutOfBoundsException.
   */
  public void jsFunction_remove(int offset) {
    messages.remove(offset);
  }

  public JSMessage jsFunction_item(int offset) {
    return (JSMessage)messages.get(offset);
  }

  /**
   * Indexed script access such as coll[0] returns the list entry directly, so an out-of-range id
   * throws from ArrayList.
   */
  public Object get(int id, Scriptable start) {
    return messages.get(id);
  }
	
	// XOR-decodes an obfuscated string constant.
	private static String decodeString(final String value) {
		if (value.length() == 0) return value;
		final char[] buf = value.toCharArray();
		final int length = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ ("i\006.aX".toCharArray())[i % 5]);
			i++;
		} while (i < length);
		return new String(buf);
	}
}
