/*
 * Exception whose message is StateManager.stateToString applied to the given integer state code.
 */
package com.welsavel.rhapsody.core.exception;

import com.welsavel.rhapsody.core.StateManager;

public class IllegalStateException extends RhapsodyException {

	public IllegalStateException(int state) {
		super(StateManager.stateToString(state));
	}
}
