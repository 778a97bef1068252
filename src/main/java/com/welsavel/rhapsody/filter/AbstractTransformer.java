/*
 * Adapts single-message processing to a stream transform. doProcessMessage requires exactly one
 * message, exposes it to the current thread, and lets the subclass's transform read the old body
 * and write a new body into the same message. On any failure the new body is rolled back and the
 * error is rethrown, with an IOException wrapped in a FilterProcessingException.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractTransformer extends AbstractFilter {

	// each processing thread sees the message it is transforming
	private final ThreadLocal message = new ThreadLocal();
	
	public AbstractTransformer (String id) {
		super(id);
	}

	public final Message[] doProcessMessage(Message[] messages) 
		throws RhapsodyException, PersistenceException {
		
		OutputStream messageBodyOutputStream = null;
		InputStream messageBodyInputStream = null;
		
		if (messages.length != 1) {
			throw new RhapsodyException(
					decodeString14(""));
		}
		
		try {
			
			// Set before transform so that getMessage works inside it; through the ThreadLocal
			// each thread sees only its own message.
			setMessage(messages[0]);
			messageBodyInputStream = messages[0].getBodyAsStream();
			messageBodyOutputStream = messages[0].getOutputStreamForNewBody();
			
			this.transform(messageBodyInputStream, 
						 messageBodyOutputStream);
			
			// The streams are closed here only after transform returns normally; on the error
			// paths below only the input stream is closed.
			messageBodyInputStream.close();
			messageBodyOutputStream.close();
		} catch (IOException e) {
			if (messageBodyInputStream != null) {
				try { messageBodyInputStream.close(); } catch (Exception ignore) {}
			}
			messages[0].rollbackWrite();
			throw new FilterProcessingException(
					decodeString14(""), e);
		} catch (RhapsodyException e) {
			if (messageBodyInputStream != null) {
				try { messageBodyInputStream.close(); } catch (Exception ignore) {}
			}
			messages[0].rollbackWrite();
			throw e;
		} catch (RuntimeException e) {
			if (messageBodyInputStream != null) {
				try { messageBodyInputStream.close(); } catch (Exception ignore) {}
			}
			messages[0].rollbackWrite();
			throw e;
		} finally {
			// Cleared in every case, so getMessage returns null outside a call on this thread.
			setMessage(null);
		}
	
		return new Message[] { messages[0] };
	}
	
	private void setMessage(Message m) {
		this.message.set(m);
	}
	
	/**
	 * Meant for use from transform; returns null when the current thread is not inside
	 * doProcessMessage.
	 */
	public Message getMessage() {
		return (Message) this.message.get();
	}
	
	public abstract void transform(InputStream in, OutputStream out)
		throws IOException, RhapsodyException;
	
	/** Methode fuer Decoding
	  */
	private static String decodeString14(String string) {
	       if (string.length() == 0) return string;
	       char[] chars = string.toCharArray();
	       int n = 0;
	       do
	       {
	          char c2 = chars[n];
	          switch(n%5)
	          {
	             case 0:c2^='g';break;
	             case 1:c2^='\002';break;
	             case 2:c2^='9';break;
	             case 3:c2^='G';break;
	             default:c2^='*';
	          }
	          chars[n] = (char) c2;
	          n++;
	       } while (n < chars.length);
	       return new String(chars);
	    }
}
