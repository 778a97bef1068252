package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;

public abstract class AbstractBatcher extends AbstractFilter {

	public AbstractBatcher(String id) {
		super(id);
	}

	public abstract void batch(Message[] messages, Message outputMessage)
		throws RhapsodyException; 
	
	/**
	 * Batches werden in ein Ziel-Batch gemerged.
	 */
	public Message[] doProcessMessage(Message[] messages)
		throws RhapsodyException, PersistenceException {
		
		// Eingangs-Batch zum Ziel-Batch umfunktionieren
		Message outputMessage = messages[0];
		mergeBatchAttributes(messages, outputMessage);
		
		// alle Batch-Elemente behandeln
		try {
			batch(messages, outputMessage);
		} catch (RhapsodyException e) {
			outputMessage.rollbackWrite();
			throw (e);
		} catch (RuntimeException e) {
			outputMessage.rollbackWrite();
			throw (e);
		}
		
		return new Message[] { outputMessage };
	}	
	
	/**
	 * Beim zusammenfassen der Nachrichten wird ueberprueft ob die Properties ID und 
	 * Source fuer alle Nachrichten gleich sind 
	 *
	 * @param messages
	 * 		Zu batchende Nachrichten
	 *
	 * @param outputMessage
	 * 		Zusammengefasste Nachricht
	 *
	 */
	private static void mergeBatchAttributes(Message[] messages, Message outputMessage) 
	{
		// aeltesten Timestamp der Eingangsnachrichten
		long oldestInputTimestamp = Long.MAX_VALUE;
		
		boolean allTest = messages.length > 0;
		
		String firstId = null,
			   firstSource = null;
		
		for (int i = 0; i < messages.length; i++) {
			oldestInputTimestamp = Math.min(oldestInputTimestamp, 
							 				messages[i].getInputTimestamp());
			 
			
			allTest = allTest 
						&& decodeString12("").equalsIgnoreCase(messages[i].getProperty(decodeString12("")));
			 
			if (i == 0) {
				firstId = messages[i].getConnectionNode();
				firstSource = messages[i].getOriginCommPoint();
			} else {
				if (firstId != null 
					&& !firstId.equals(messages[i].getConnectionNode()))
					firstId = null;
				if (firstSource != null
					&& !firstSource.equals(messages[i].getOriginCommPoint()))
					firstSource = null;
			}
		}
		outputMessage.setInputTimestamp(oldestInputTimestamp);
		
		// stimmen die Werte der Property bei allen Nachrichten ueberein
		if(allTest)
		{
			outputMessage.setProperty(decodeString12(""), decodeString12(""));
		}
		else
			outputMessage.setProperty(decodeString12(""), null);
		
		// define the firstId as the ID of the outputMessage
		outputMessage.setConnectionNode(firstId);
		outputMessage.setOriginCommPoint(firstSource);
	}

	/** XOR-Decodierung verschluesselter Zeichenketten
	  */
	private static String decodeString12(String string) {
	      if (string.length() == 0) return string;
	      char[] chars = string.toCharArray();
	      int n = 0;
	      do
	      {
	         char c2 = chars[n];
	         switch(n%5)
	         {
	            case 0:c2^='T';break;
	            case 1:c2^='Y';break;
	            case 2:c2^='V';break;
	            case 3:c2^='O';break;
	            default:c2^='6';
	         }
	         chars[n] = (char) c2;
	         n++;
	      } while (n < chars.length);
	      return new String(chars);
	   }
}
