/*
 * Delay run applies after each exchange through performDelay, which deregisterResendDelay cuts
 * short via interruptDelay.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface SendDelayTimer
{

	public void performDelay();

	public void interruptDelay();

}
