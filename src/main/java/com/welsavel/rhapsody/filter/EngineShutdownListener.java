/*
 * Listens for administration events and, when the engine reports it is shutting down, writes a
 * debug log entry and cancels the timer held by LCFilterFactory; every other event is ignored.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.event.SMEEvent;
import com.welsavel.rhapsody.event.SMEEventListener;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.EngineShuttingDownEvent;
import com.welsavel.rhapsody.log.LogManager;

class EngineShutdownListener implements SMEEventListener {
    
    public EngineShutdownListener() {
        // Registration happens as a side effect of construction, so creating an instance is enough
        // to start receiving events.
        SMEEventManager.getInstance().addAdministrationEventListener(this);
    }

    public void receiveEvent(SMEEvent evt) {
        if (evt instanceof EngineShuttingDownEvent) {
            LogManager.getSystemLog().debug(decodeString (""));
            LCFilterFactory.getTimer().cancel();
        }
    }

	/**
	 * Decodes an obfuscated String by XOR-ing each character with a
	 * five-character key.
	 * @param s the encoded String
	 * @return the decoded String
	 */
	private static String decodeString (String s)
	{
		final char[] cc = s.toCharArray ();
		int i = 0;

		if (cc.length == 0)
			return s;
		do
		{
			final char c = cc[i];
			// Each character is XOR-ed with a value picked by its index modulo 5; index 4 of each
			// group of five keeps this default.
			int j = 22;
			switch (i % 5)
            {
            case 0: j = 100; break;
            case 1: j = 9; break;
            case 2: j = 88; break;
            case 3: j = 79; break;
            default: break;
            }
            cc[i] = (char) (c ^ j);
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}

}
