/*
 * Runs two communication strategies side by side, each on its own Thread named after the strategy
 * and driven by a StrategyRunner that holds a reference back to this object. The constructor only
 * builds the threads; start launches both and stop interrupts both. The handler and an active
 * counter starting at 2 are exposed through static accessors so that each runner can reach the
 * shared state.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

class PairedCommunicationThread implements CommunicationThread {

    private Thread firstThread = null;
    private Thread secondThread = null;

    private CommunicationStrategy firstStrategy = null;
    private CommunicationStrategy secondStrategy = null;
    private CommunicationPointHandler handler = null;

    private int activeCount = 2;

    PairedCommunicationThread(CommunicationStrategy firstStrategy, 
                          CommunicationStrategy secondStrategy, 
                          CommunicationPointHandler handler) {
                          
        this.firstStrategy = firstStrategy;
        this.secondStrategy = secondStrategy;
        this.handler = handler;
        
        firstThread = new Thread(new StrategyRunner(this, firstStrategy), firstStrategy.getName());                          
        secondThread = new Thread(new StrategyRunner(this, secondStrategy), secondStrategy.getName());
    }

    public void start() {
    	firstThread.start();
    	secondThread.start();
    }
    
    public void stop() {
    	firstThread.interrupt();
    	secondThread.interrupt();
    }
    
    static CommunicationPointHandler getHandler(PairedCommunicationThread pairedCommunicationThread) {
    	return pairedCommunicationThread.handler;
    }
    
    /**
     * Returns the count after decrementing, so the first call yields 1 and the second yields 0.
     */
    static int decrementActiveCount(PairedCommunicationThread pairedCommunicationThread) {
    	return --pairedCommunicationThread.activeCount;
    }
}
