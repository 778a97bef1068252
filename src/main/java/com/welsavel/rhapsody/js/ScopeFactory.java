/*
 * Builds one Rhino top-level scope per thread, created the first time get is called on that
 * thread. initialValue takes the thread's Context from the shared ContextHolder, whose get also
 * enters it. It then installs the standard objects and the JSROMessage, JSMessage and JSCollection
 * host classes, binds methods of GlobalVariables and EnvironmentVariables as global functions, and
 * adds the code's logger when there is one. The finally block exits the entered Context. Because
 * ThreadLocal keeps whatever initialValue returns, any failure leaves that thread's scope null on
 * later gets too.
 */
package com.welsavel.rhapsody.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class ScopeFactory extends ThreadLocal {
	private final JavaScriptCode code;
	private ScopeFactory(JavaScriptCode code) {
		this.code = code;
	}
	protected Object initialValue() {
		Scriptable scope = ((Context)JavaScriptCode.getContextHolder().get())
			.initStandardObjects(null);
		try {
			ScriptableObject.defineClass(scope, JSROMessage.class);
			ScriptableObject.defineClass(scope, JSMessage.class);
			ScriptableObject.defineClass(scope, JSCollection.class);
			// The getMethod parameter lists must match the Java methods exactly, or
			// NoSuchMethodException drops the whole scope to null.
			FunctionObject fn = new FunctionObject(decryptString(""),
				GlobalVariables.class.
				getMethod(decryptString(""), String.class), scope);
			scope.put(decryptString(""), scope, fn);
			fn = new FunctionObject(decryptString(""),
				GlobalVariables.class.
				getMethod(decryptString(""), String.class, int.class), scope);
			scope.put(decryptString(""), scope, fn);
			fn = new FunctionObject(decryptString(""),
				GlobalVariables.class.
				getMethod(decryptString(""), String.class, int.class), scope);
			scope.put(decryptString(""), scope, fn);
			fn = new FunctionObject(decryptString(""),
				EnvironmentVariables.class.
				getMethod(decryptString(""), String.class), scope);
			scope.put(decryptString(""), scope, fn);
			fn = new FunctionObject(decryptString(""),
				EnvironmentVariables.class.
				getMethod(decryptString(""), String.class), scope);
			scope.put(decryptString(""), scope, fn);
			// Context.toObject wraps the Java logger so scripts can call it as a JavaScript
			// object.
			if (JavaScriptCode.getLogger(code) != null)
				scope.put(decryptString(""), scope, Context.toObject(JavaScriptCode.getLogger(code), scope));
		}
		catch (Exception e) {
			return null;
		}
		finally {
			// Runs on success and on failure, undoing the Context.enter made by ContextHolder.get
			// above.
			Context.exit();
		}
		return scope;
	}
	ScopeFactory(JavaScriptCode code, ContextHolder holder) {
		this(code);
	}
	// XORs every character with a rotating five-value key
	private static String decryptString(String str) {
		// Empty input returns at once, because the do-while would otherwise index position 0. For
		// example, character 7 is XORed with the third key value, because 7 % 5 is 2.
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int sz = c.length, i = 0;
		do {
			c[i] ^= ((i % 5 == 0) ? 0x74 : (i % 5 == 1) ? 0x5C : (i % 5 == 2) ? 0x09 :
				(i % 5 == 3) ? 0x44 : 0x2B);
			i++;
		} while (i < sz);
		return new String(c);
	}
}
