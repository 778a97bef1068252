/*
 * Prepares and clears one script scope for a message. initialize first publishes the message, when
 * there is one, as a JSMessage object under a global name, then runs the wrapped initializer.
 * deinitialize removes that name and then deinitializes the wrapped initializer, so the two calls
 * bracket a script run on the same scope.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class ScopeInitializer implements ModuleInitializer {
	private final JavaScriptCode code;
	private final Message message;
	private final Initializer initializer;
	ScopeInitializer(JavaScriptCode code, Message message, Initializer initializer) {
		this.code = code;
		this.message = message;
		this.initializer = initializer;
	}
	public void initialize(Context context, Scriptable scope) throws Exception {
		if (message != null) {
			// newObject runs the constructor found in the scope under that name, so the scope must
			// already hold the JSMessage host class for the cast below to succeed.
			Scriptable jsMessage = context.newObject(scope, decryptString(""));
			((JSMessage)jsMessage).msg = message;
			scope.put(decryptString(""), scope, jsMessage);
		}
		if (initializer != null)
			initializer.initialize(context, scope);
	}
	public void deinitialize(Context context, Scriptable scope) throws Exception {
		// Without a message nothing was published, so there is nothing to delete.
		if (message != null)
			scope.delete(decryptString(""));
		if (initializer != null)
			initializer.deinitialize(context, scope);
	}
	public ClassLoader getContextClassLoader() {
		// Only a wrapped initializer that is itself a ModuleInitializer can supply a class loader;
		// in every other case the result is null.
		if (initializer instanceof ModuleInitializer)
			return ((ModuleInitializer)initializer).getContextClassLoader();
		else
			return null;
	}
	// XORs every character with a rotating five-value key
	private static String decryptString(String str) {
		// Empty input returns at once; otherwise position i uses key value i % 5, so position 5
		// reuses the first.
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int sz = c.length, i = 0;
		do {
			c[i] ^= ((i % 5 == 0) ? 0x3D : (i % 5 == 1) ? 0x0E : (i % 5 == 2) ? 0x5D :
				(i % 5 == 3) ? 0x3F : 0x57);
			i++;
		} while (i < sz);
		return new String(c);
	}
}
