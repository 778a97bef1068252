package com.welsavel.rhapsody.commpoint.commthread;

/**
* Runnable implementation that runs a CommunicationStrategy on a separate
* Thread
*/
class StrategyRunner implements Runnable
{
    private CommunicationStrategy   strategy;
    private final PairedCommunicationThread owner;
    
    StrategyRunner(final PairedCommunicationThread owner, final CommunicationStrategy cs)
    {
        this.owner = owner;
        strategy = null;
	strategy = cs;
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
	    PairedCommunicationThread.getHandler(owner).logError(strategy.getName() + decodeString("") + strategy.getName()
	        + "", t);
	    // notify handler about error
	    PairedCommunicationThread.getHandler(owner).fatalError(owner,
		strategy.getName() + decodeString("") + strategy.getName() + "");
	    
	    return;
	}
	finally
	{
	    // make sure the strategy is cleaned up
	    strategy.cleanup();
	    
	    // notify handler about finished thread 
	    // synchronize on owner while checking its active count
	    synchronized(owner)
	    {
		if(PairedCommunicationThread.decrementActiveCount(owner) == 0)
		{
		    PairedCommunicationThread.getHandler(owner).finishedThread(owner);
		    
		    if(OutInCommunicationStrategy.stopAfterFirst)
		    {
			owner.stop();
		    }
		}
		else
		{
		    owner.stop();
		}
	    }
	    
	    PairedCommunicationThread.getHandler(owner).logDebug(decodeString("") + strategy.getName()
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
                case 0: key = 37; break;
                case 1: key = 120; break;
                case 2: key = 102; break;
                case 3: key = 123; break;
                default: key = 102; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        return new String(c);
    }
}
