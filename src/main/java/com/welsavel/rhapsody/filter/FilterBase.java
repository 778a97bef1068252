/*
 * Base class for filters that handle one message per call. It holds a lifecycle state, the
 * accepted configuration, a busy flag and a per-instance log prefix. configure runs doConfigure
 * from the not-configured or stopped state and keeps the configuration only on success, while
 * start, stop and delete move the filter between stopped and running. processMessage requires the
 * running state and a one-message batch before calling doProcessMessage. setIsBusy marks the
 * filter as taken and processMessage releases it; the logging helpers prepend the prefix.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterNotConfiguredException;
import com.welsavel.rhapsody.core.exception.FilterNotRunningException;
import com.welsavel.rhapsody.core.exception.FilterNotStoppedException;
import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;
import com.welsavel.rhapsody.util.Configuration;

public abstract class FilterBase implements Filter, SMEConstants {

   // Status (8: nicht konfiguriert, 5: gestoppt, 7: laufend)
   private int state;
   private String filterID;
   private Configuration configuration;   
   /** Das Busy-Flag zeigt an, ob dieser Filter
 	 *  gerade eine Nachricht behandelt !
 	 */
    private volatile boolean busy;
   
   /**
    * Replaced by the filter's own log instance on each configure; getCategory returns whichever
    * logger is current.
    */
   protected Logger log = LogManager.getSystemLog();
   
   private String logPrefix = "";
   
   public FilterBase(String filterID) {
      this.state=NOT_CONFIGURED;
      this.filterID = null;
      this.configuration=null;
      this.busy=false;
   	  this.filterID = filterID;
   	  // The prefix joins the ID with this object's hash code in hex (a hash of 255 adds "ff"), so
   	  // two instances with the same ID can be told apart in the log.
   	  setLogPrefix(filterID + "" + Integer.toHexString(this.hashCode()) + decodeString(""));
   }

    public synchronized void configure(Configuration config) throws RhapsodyException {
   		
   		// Logged before the state check, so refused calls are logged too.
   		this.logDebug(decodeString("") + this.filterID);
   		
       if (this.state==STOPPED || this.state == NOT_CONFIGURED) {
       		
       		if (config == null) {
       			config = new Configuration("");
       		}
       		
       		this.log = LogManager.getInstance().getLogInstance(this.filterID);
       		
        	try {
                	this.doConfigure(config);
                	this.state=STOPPED;
                	// The configuration is kept only after doConfigure succeeds; on failure it is
                	// cleared, and toString then shows null.
                	this.configuration=config;
            } catch(RhapsodyException e) {
                this.state=NOT_CONFIGURED;
                this.configuration=null;
                throw e;
            }
       } else {
       		throw (new FilterNotStoppedException(this.filterID));
       }
    }

    public abstract void doConfigure(Configuration config) throws RhapsodyException;

    public Message[] processMessage(Message[] messages) throws RhapsodyException, PersistenceException {
       try {
			if (this.state != RUNNING)
				throw new FilterNotRunningException(this.filterID);
			// A batch must hold exactly one message, because doProcessMessage takes a single
			// message but may return several.
			if (messages.length != 1)
				throw new FilterProcessingException(
						decodeString(""));
			return doProcessMessage(messages[0]);
		} finally {
			// Runs after every call, including rejected ones, so the busy flag set by setIsBusy is
			// released whatever the outcome.
			synchronized (this) {
				busy = false;
			}
		}
    }

   /** Verarbeitet eine einzelne Nachricht; es koennen
     *  mehrere Nachrichten zurueckgegeben werden.
     */
   public abstract Message[] doProcessMessage(Message message) throws RhapsodyException, PersistenceException;

   public synchronized void start() throws RhapsodyException {
   
   		if (this.state == NOT_CONFIGURED) {
   			throw new FilterNotConfiguredException(this.filterID);
   		}
       this.state=RUNNING;
   }
   public synchronized void stop() throws RhapsodyException {
   		if (this.state == RUNNING)
       		this.state=STOPPED;
   }
   public synchronized void delete() throws RhapsodyException {
   		if (this.state == RUNNING)
       		this.state=STOPPED;
   }
   
   public synchronized int getState() {
      return this.state;
   }
   
   public int getKind() {
   		return Filter.UNLIMITED_CONCURRENCY_KIND;
   }
   
   public Message duplicateMessage(Message message) {
   		// Delegates entirely to Message.copy and touches no filter state.
   		return message.copy();   		
   }

   public synchronized void setState(int state) {
      // Sets the state directly, bypassing the checks done in configure, start and stop.
      this.state=state;
   }
   public synchronized String getID() {
      return this.filterID;
   }
   public synchronized void setID(String id) {
      this.filterID=id;
   }
   
   public synchronized String toString() {
      return decodeString("") + filterID + decodeString("") + StateManager.stateToString(state) + decodeString("") + configuration;   
   }
   
    /**
     * Setze den Beschaeftigt-Status und gebe zurueck,
     * ob ich vorher beschaeftigt war.
     *
     *
     * @return    true: Ich war schon beschaeftigt.
     * @return    false: Ich war noch nicht beschaeftigt
     *                   (diesmal aber).
     */
    synchronized public boolean setIsBusy()
    {
        // Test-and-set under the instance lock: the first caller gets false and takes the filter,
        // and later callers get true until processMessage clears the flag.
        if (this.busy)
            return true;
        
        this.busy = true;
        return false;
    }
    
    synchronized public boolean isBusy()
    {
        return busy;
    }
    
   	
	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}
	
	/**
	 * Ausgabe Logmessages ("Info" = log)
	 */
	public void log(String message) {
		this.log.info(logPrefix + message);
	}
	
	/**
	 * Ausgabe Logmessages ("debug")
	 */
	public void logDebug(String message) {
		this.log.debug(logPrefix + message);
	}
	
	/**
	 * Ausgabe Logmessages ("Warn" = warning)
	 */
	public void logWarn(String message) {
		this.log.warn(logPrefix + message);
	}
	
	/**
	 * Ausgabe Logmessages ("Error")
	 */
	public void logError(String message) {
		this.log.error(logPrefix + message);
	}
	
	/**
	 * Ausgabe Logmessages ("Exception")
	 */
	public void logExceptionMsg(String message) {
		// Writes at error level exactly like logError.
		this.log.error(logPrefix + message);
	}
	
	/**
	 * Ausgabe Logmessages ("Exception")
	 */
	public void logException(Throwable e) {
		logException(e, false);
	}
	
	/**
	 * Ausgabe Logmessages ("Exception")
	 */
	public void logException(Throwable e, boolean printStackTrace) {
		// Unlike the other helpers, these calls omit the log prefix; with printStackTrace set, the
		// throwable itself is also passed to the logger.
		if (printStackTrace) {
			this.log.error(e.getMessage(), e);
		} else {
			this.log.error(e.getMessage());			
		}
	}

	
	public Logger getCategory() {
		return this.log;
	}
	
	/** XOR-Decodierung verschluesselter Zeichenketten
	  */
	private static String decodeString(String string) {
	      // Each character is XORed with one of five key characters chosen by its index mod 5. An
	      // empty string is returned at once, which also keeps the do-while from reading index 0.
	      if (string.length() == 0) return string;
	      char[] chars = string.toCharArray();
	      int n = 0;
	      do
	      {
	         char c2 = chars[n];
	         switch(n%5)
	         {
	            case 0:c2^='#';break;
	            case 1:c2^='\036';break;
	            case 2:c2^='\n';break;
	            case 3:c2^='#';break;
	            default:c2^='+';
	         }
	         chars[n] = (char) c2;
	         n++;
	      } while (n < chars.length);
	      return new String(chars);
	   }
}
