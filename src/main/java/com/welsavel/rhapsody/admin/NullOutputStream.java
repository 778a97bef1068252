/*
 * Throws away every byte written to it; the constructor's stream argument is never stored or used.
 */
package com.welsavel.rhapsody.admin;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream {
	NullOutputStream(OutputStream ignored) {
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// do nothing
	}
	
	public void write(int b) throws IOException {
		// do nothing
	}
}
