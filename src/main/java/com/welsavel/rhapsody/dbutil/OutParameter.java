package com.welsavel.rhapsody.dbutil;

/**
 * Structure class representing an OUT parameter.
 *
 * <p>A stored procedure can be declared to return some values using an OUT parameter.</p>
 */
public class OutParameter extends Parameter
{
	
	/** The SQL TYPE of the returned field. */
	private int sqlType;
	
	/** The IndexedStatement which defined the OUT parameter */
	private IndexedStatement indexedStatement;
	
	/** Whether the parameter is writable; true by default */
	private boolean writable;
	
	
	/**
	 * Create an OUT parameter whereby the column name holding it is known.
	 *
	 * @param columnName The name of the parameter
	 * @param sqlType    The JDBC TYPE of the OUT parameter.
	 * @param stat the indexed statement
	 */
	public OutParameter( String columnName, int sqlType, IndexedStatement stat )
	{
		super( Parameter.OUT_PARAMETER, columnName );
		
		this.writable = true;
		
		this.sqlType = sqlType;
		this.indexedStatement = stat;
	}	
	
	/**
	 * Creates an OUT parameter
	 *
	 * @param columnName The name of the parameter
	 * @param typeName    The type name or field representing the SQL type
	 * @param stat the indexed statement
	 */
	public OutParameter( String columnName, String typeName, IndexedStatement stat )
	{
		this( columnName, Parameter.convertNameToType( typeName ), stat );
	}
	
	/**
     	* Returns the OUT parameter type.
     	* @return the type expected for the parameter
     	*/
	public int getSqlType()
	{
		return sqlType;
	}

	/**
     	* Sets the type of the parameter
     	* @param t the type expected for the parameter
     	*/
	public void setSqlType( int t )
	{
		this.sqlType = t;
	}
	
	/**
     	* Sets the type of the parameter
     	* @param typeName the type representation.
     	* @see Parameter#convertNameToType(java.lang.String)
     	*/
	public void setSqlType( String typeName )
	{
		setSqlType( Parameter.convertNameToType( typeName ) );
	}

	/**
	 * Obtains a reference to the indexed statement that defined this OutParameter object.
	 * 
	 * @return A reference to the IndexedStatement
	 */
	public IndexedStatement getIndexedStatement()
	{
		return indexedStatement;
	}

	/**
	 * Method checking out whether the object is still writable or not.
	 * 
	 * @return True if the field is still writable, false otherwise.
	 */
	public synchronized boolean isWritable()
	{
		return writable;
	}

	/**
	 * Sets the writable flag to the desired value.
	 * 
	 * @param flag the new writable state
	 */
	public final synchronized void setWritable( boolean flag )
	{
		this.writable = flag;
	}
}
