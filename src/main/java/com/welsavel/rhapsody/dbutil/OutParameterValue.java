package com.welsavel.rhapsody.dbutil;

/**
 * Structure class holding the value of an OUT parameter which is returned by a stored procedure.
 */
public class OutParameterValue extends ColumnValue
{
	/**
     	* Creates an OutParameterValue object from the name of the column expecting it.
     	*
     	* @param name the name of the column.
     	* @param value the value of the column
     	*/
	public OutParameterValue( String name, String value )
	{
		super( name, value );
	}
}
