package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

/**
 * Default implementation of the CommunicationThread interface based around the CommunicationStrategy
 * interface
 */
class StrategyThread implements CommunicationThread, Runnable
{
    private Thread					thread = null;
    
    private CommunicationStrategy   strategy = null;
    
    private CommunicationPointHandler	handler = null;
    
    StrategyThread(CommunicationStrategy communicationStrategy, CommunicationPointHandler h)
    {
	strategy = communicationStrategy;
	handler = h;
	thread = new Thread(this, communicationStrategy.getName());
    }
    
    public void start()
    {
	thread.start();
    }
   

    public void stop()
    {
        thread.interrupt();	
    }
    
    public void run()
    {
	try
	{
	    // start strategy
	    strategy.run();
	}
        catch(Throwable t) // plain Throwable to ensure we notify the handler about any uncaught errors
	{
	    // log error
	    handler.logError(strategy.getName() + decodeString("") + strategy.getName()
	        + "", t);
	    // notify handler about error
	    handler.fatalError(this,
		strategy.getName() + decodeString("") + strategy.getName() + "");
	    
	    return;
	}
	finally
	{
	    // make sure the strategy is cleaned up
	    strategy.cleanup();
	    
	    // notify handler about finished thread
	    handler.finishedThread(this);
	    
	    handler.logDebug(decodeString("") + strategy.getName()
	        + decodeString(""));
	}
    }

    // XOR-decodes a string constant
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        for(int j = 0; j < c.length; j++)
        {
            int key;
            switch(j % 5)
            {
                case 0: key = 4; break;
                case 1: key = 109; break;
                case 2: key = 46; break;
                case 3: key = 42; break;
                default: key = 2; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        return new String(c);
    }
}
