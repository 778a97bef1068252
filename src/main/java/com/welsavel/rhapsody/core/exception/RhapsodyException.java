/*
 * Base exception for the core package, layered on NestedException. It gives subclasses a shared
 * helper that turns a property or route name into its display form.
 */
package com.welsavel.rhapsody.core.exception;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.util.NestedException;

public class RhapsodyException extends NestedException {

	// flipped by ReadOnlyPropertyException while NestedException.toggleFlag is set
	public static boolean guardFlag;

	public RhapsodyException(String msg) {
		super(msg);
	}

	public RhapsodyException(String msg, Throwable t) {
		super(msg,t);
	}


	/**
	 * Package-private, so only exceptions in this package use it. It delegates to the StateManager
	 * singleton, so building a subclass message with a name depends on that singleton being
	 * available.
	 */
	static String displayName(String property){
		return 
			StateManager
			.getInstance()
			.displayName(property);
	}

}
