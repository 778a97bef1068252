/*
 * Predicate that decides whether a given Message matches.
 */
package com.welsavel.rhapsody.persistence;

public interface MessageCondition {

	boolean matches(Message message);
}
