/*
 * Gives each thread its own Rhino Context and enters it on every get, so each get must be matched
 * by a later Context.exit on the same thread.
 */
package com.welsavel.rhapsody.js;

import org.mozilla.javascript.Context;

class ContextHolder extends ThreadLocal {
	protected Object initialValue() {
		return new Context();
	}
	public Object get() {
		Context c = (Context)super.get();
		Context.enter(c);
		return c;
	}
}
