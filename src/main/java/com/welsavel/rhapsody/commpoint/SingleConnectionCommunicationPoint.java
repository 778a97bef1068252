/*
 * A subtype of CommunicationPoint that declares no methods of its own.
 */
package com.welsavel.rhapsody.commpoint;

public interface SingleConnectionCommunicationPoint extends CommunicationPoint {}
