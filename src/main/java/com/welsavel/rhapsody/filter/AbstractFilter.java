/*
 * Base class for filters that keep a lifecycle state and check it before processing. configure
 * runs the subclass's doConfigure from the not-configured or stopped state and ends stopped. start
 * moves any configured filter to running, and stop or delete return a running filter to stopped.
 * processMessage forwards to doProcessMessage only while the filter is running and is not
 * synchronized, which matches the unlimited concurrency kind that getKind reports.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterConfigurationException;
import com.welsavel.rhapsody.core.exception.FilterNotConfiguredException;
import com.welsavel.rhapsody.core.exception.FilterNotRunningException;
import com.welsavel.rhapsody.core.exception.FilterNotStoppedException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.Configuration;

public abstract class AbstractFilter implements Filter {

	//Identifikation
	protected String filterID= null;
	// Status (8: nicht konfiguriert, 5: gestoppt, 7: laufend)
	protected int state= SMEConstants.NOT_CONFIGURED;
	/**
	 * Starts as the system log and is replaced by the filter's own log instance on each configure
	 * call.
	 */
	protected Logger log = LogManager.getSystemLog();


	public AbstractFilter(String filterID) {
		this.filterID = filterID;
	}

	public synchronized void configure(Configuration configuration) throws RhapsodyException {
		
		// Any state other than stopped or not configured, such as running, is refused, so a
		// running filter must be stopped before it is reconfigured.
		if(state != SMEConstants.STOPPED && state != SMEConstants.NOT_CONFIGURED) {
			throw new FilterNotStoppedException(this.filterID);
		}

		if (configuration == null)
			configuration = new Configuration("");
		
		// The log is switched before doConfigure so the subclass already logs under this filter's
		// ID.
		this.log = LogManager.getInstance().getLogInstance(this.filterID);
		
		try {
			doConfigure(configuration);
			
			this.state = SMEConstants.STOPPED;
		} catch (RhapsodyException e) {
			// A failed configuration leaves the filter not configured, so start refuses it until
			// configure succeeds.
			this.state = SMEConstants.NOT_CONFIGURED;
			throw e;
		}
	}

	public abstract void doConfigure(Configuration config) throws FilterConfigurationException;


	public Message[] processMessage(Message[] messages) 
		throws RhapsodyException {

		if(this.state != SMEConstants.RUNNING)
			throw new FilterNotRunningException(this.filterID);

		return doProcessMessage(messages);
	}


	public abstract Message[] doProcessMessage(Message[] messages)
		throws RhapsodyException;

	public synchronized void start() throws RhapsodyException {

		//Configuration aktiv?
		if (state == SMEConstants.NOT_CONFIGURED)
			throw (new FilterNotConfiguredException(this.filterID));


		state = SMEConstants.RUNNING;
	}

	public synchronized void stop() throws RhapsodyException {

		if(state == SMEConstants.RUNNING)
			state = SMEConstants.STOPPED;
	}

	public synchronized void delete() throws RhapsodyException {

		if(state == SMEConstants.RUNNING)
			state = SMEConstants.STOPPED;
	}

	public int getKind() {
		return Filter.UNLIMITED_CONCURRENCY_KIND;
	}

	public synchronized String toString() {
		return decodeString("") + filterID 
					  + decodeString("") + StateManager.stateToString(state);	
	}

	/** XOR-Decodierung verschluesselter Zeichenketten
	  */
	private static String decodeString(String string) {
		// Each character is XORed with one of five key characters picked by its index mod 5; for
		// example, index 7 uses the third. An empty string is returned at once, which also keeps
		// the do-while from reading index 0.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int n = 0;
		do
		{
			char c2 = chars[n];
			switch(n%5)
			{
				case 0:c2^='F';break;
				case 1:c2^='O';break;
				case 2:c2^='\f';break;
				case 3:c2^='j';break;
				default:c2^='T';
			}
			chars[n] = (char) c2;
			n++;
		} while (n < chars.length);
		return new String(chars);
	}
}
