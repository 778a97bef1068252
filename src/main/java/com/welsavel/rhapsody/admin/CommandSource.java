package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.admin.exception.LogOutputStreamNotReadyException;
import com.welsavel.rhapsody.event.SMEEventListener;

import java.io.OutputStream;

public interface CommandSource extends SMEEventListener{

    public void start();

    public void shutDown();

    /**
     * Returns the location of the connection as a human readable String
     */
    public String getLocation();
    
    /**
     * Returns the readable version of the command String descriptions;
     */
    public String getHelpString();

    /**
     * Returns the OutputStream where Rhapsody logging will be directed
     */
    public OutputStream getLogOutputStream()
	    throws LogOutputStreamNotReadyException;

    public String getConfig();
}
