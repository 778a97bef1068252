/*
 * Immutable name and value pair that an audit event hands to its parameter visitor.
 */
package com.welsavel.rhapsody.messagetracking;

public class TrackingAuditEventParameter
{
	private final String name;
	
	private final String value;
	
	public TrackingAuditEventParameter(final String name, final String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}
}
