package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractMultiTransformer extends AbstractFilter {

	public AbstractMultiTransformer(String id) {
		super(id);
	}

	public final Message[] doProcessMessage(Message[] messages) 
		throws RhapsodyException {

		OutputStream out = null;
		InputStream[] in = null;
		try {
			in = new InputStream[messages.length];
			for (int i=0; i<in.length; i++) {
				in[i] = messages[i].getBodyAsStream();
			}
			out = messages[0].getOutputStreamForNewBody();
			this.transform(in, out);
		} catch (IOException e) {
			messages[0].rollbackWrite();
			throw (new FilterProcessingException(
					decodeString13(""), e));
		} catch (RhapsodyException e) {
			messages[0].rollbackWrite();
			throw (e);
		} catch (RuntimeException e) {
			messages[0].rollbackWrite();
			throw e;
		} finally {
			if (in != null) {
				for (int i=0; i<in.length; i++) {
					try { in[i].close(); } catch (Exception e) {}
				}
			}
			if (out != null) {
				try { out.close(); } catch (Exception e) {}
			}
		}
		
		return new Message[] { messages[0] };
	}

	public abstract void transform(InputStream[] in, OutputStream out)
		throws IOException, RhapsodyException;

	/** Decoding-Methode
	  */
	private static String decodeString13(String string) {
	      if (string.length() == 0) return string;
	      char[] chars = string.toCharArray();
	      int n = 0;
	      do
	      {
	         char c2 = chars[n];
	         switch(n%5)
	         {
	            case 0:c2^='\u0006';break;
	            case 1:c2^='\035';break;
	            case 2:c2^='\024';break;
	            case 3:c2^='D';break;
	            default:c2^='(';
	         }
	         chars[n] = (char) c2;
	         n++;
	      } while (n < chars.length);
	      return new String(chars);
	   }
}
