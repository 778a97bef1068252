package com.welsavel.rhapsody.dbutil;

import java.lang.reflect.Field;

/**
 * Structure class representing a named parameter in an SQL statement.
 */
public class Parameter
{
	/** Value representing a Property type. */
	public static final int PROPERTY = 1;
	
    	/** Value representing an SQL column name type */
	public static final int COLUMN_NAME = 2;
	
	/** Value representing a simple message field */
	public static final int MESSAGE_FIELD = 3;
	
	/** Value representing an XPath expression */
	public static final int XPATH_MESSAGE_FIELD = 4;
	
	/** Value representing an SQL OUT parameter */
	public static final int OUT_PARAMETER = 5;
	
	/** Wrap the value with a prefix. */
	public static final int BEFORE = 1;
	
	/** Wrap the value with a suffix. */
	public static final int AFTER = 2;
	
	/** Wrap the value with both a prefix and a suffix. */
	public static final int BEFORE_AFTER = 3;
	
	/** Don't wrap the value in anything. */
	public static final int NO_WRAP = 0;
	
	/** The wrapping is undefined */
	public static final int UNDEFINED = -1;

	/** Flow flag read by the parameter parsing loops */
	public static int loopFlag;
	
	/** The type of parameter represented by this object. */
	private int type;
	
	/** The name of the parameter. For a PROPERTY this is the key for the
     	* property Map, for a COLUMN_NAME type parameter this is the name of
     	* the data column */
	private String name;
	
	/** True when the type of the column is known with this structure */
	private boolean columnTypeKnown;
	
	/** The SQL type of this column if it is known and defined in the column type known flag */
	private int sqlType;

	/** Default value for the sqlType if it is not defined. */
	public final static int UNDEFINED_SQL_TYPE = Integer.MIN_VALUE;
	
	/** The wrapping applied to the value of the parameter. */
	private int wrapType;
	
	
	/**
     	* Defining a parameter from just its type and locator.
     	*
     	* @param type type for the parameter
	* @param name name for the parameter
	*/
	public Parameter( int type, String name )
	{
		this( type, name, 0 );
	}

	
	/**
     	* Defining a wrapped parameter.
     	*
     	* @param type type for the parameter
	* @param name name for the parameter
	* @param wrapType Specifies wrapping of the parameter's value.
	*/
	public Parameter( int type, String name, int wrapType )
	{
		this.type = type;
		this.name = name;
		this.wrapType = wrapType;
	}
	

	/**
     	* Return the type of the parameter.
     	*
     	* @return an <code>int</code> giving the type of this parameter,
     	* such as PROPERTY or COLUMN_NAME.
     	*/
	public int getType()
	{
		return type;
	}
	
	
	/**
	 * Returns the key used for a PROPERTY, or the column name
	 * to use the contents from in a COLUMN_NAME type parameter.
	 *
	 * @return the name of the parameter
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Return the type needed for wrapping in this parameter.
	 *
	 * @return an <code>int</code> representing the wrap type.
	 */
	public int getWrapType()
	{
		return wrapType;
	}
	
	/**
     	* Get the value of the parameter according to the wrapping type defined
     	*
     	* @param value value of the parameter
     	* @return the wrapped value
     	*/
	public String wrappedValue( String value )
	{
		if ( value == null )
		{
			return null;
		}
		
		switch ( wrapType )
		{
			case NO_WRAP:
				return value;
			case UNDEFINED:
				return value;
			case BEFORE:
				return new StringBuffer( "" )
					.append( value )
					.toString();
			case AFTER:
				return new StringBuffer( value )
					.append( "" )
					.toString();
			case BEFORE_AFTER:
				{
					return new StringBuffer( "" )
						.append( value )
						.append( "" )
						.toString();
				}
		}
		return value;
	}
	
    	/**
     	* Is the column SQL type known?
     	* @return true is the SQL TYPE is the object is known
     	*/
	public boolean isColumnTypeKnown()
	{
		return columnTypeKnown;
	}

    	/**
     	* Sets the column type.
     	* @param typeName type name of the column.
     	*/
	public void setColumnType( String typeName )
	{
		this.columnTypeKnown = true;
		this.sqlType = convertNameToType( typeName );
	}

    	/**
     	* Returns the SQL type.
     	* @return The SQL type as defined in java.sql.Types.
     	*/
	public int getSqlType()
	{
		return sqlType;
	}

	/**
	 * Transforms a SQL type representation of the type of the column into  its actual type value.
	 * As an example.<code>java.sql.Types.VARCHAR</code> will be return 12 - the integer value of
	 * the static field VARCHAR in the class <code>java.sql.Types</code>
	 *
	 * @param typeName the type representation to convert
	 * @return the integer value of the named static field, or UNDEFINED_SQL_TYPE
     	*          when the type name is null
	 * @throws IllegalArgumentException if the type name cannot be resolved
	 */
	public static int convertNameToType( String typeName ) throws IllegalArgumentException
	{
		// Protect for null strings
		if ( typeName == null )
		{
			return UNDEFINED_SQL_TYPE;
		}
		
		// use reflection to discover the type
		Field typeField = null;
		
		// split the type name around the last position of "."
		int lastDot =  typeName.lastIndexOf( '.' );
		String methodName;
		String className;
		
		if ( lastDot == -1 )
		{
			methodName =  typeName.toUpperCase();
			className = xorDecode("");
		}
		else
		{
			methodName =  typeName.substring( lastDot+1 );
			className =  typeName.substring( 0, lastDot );
		}
		
		try
		{
			Class typeTypesClass = Class.forName( className );
			typeField = typeTypesClass.getField( methodName );
			return typeField.getInt( null );
			
		}
		catch ( Exception re )
		{
			IllegalArgumentException nsme = new IllegalArgumentException( new StringBuffer( xorDecode("") )
							.append( typeName )
							.append( "" )
							.toString() );
			nsme.initCause( re );
			throw nsme;
		}
	}
	
	/**
	 * Decodes an XOR-encoded string.
	 * 
	 * @param xorEncodedString
	 *            The string to decode
	 * 
	 * @return The decoded string.
	 */
	private static String xorDecode(String xorEncodedString)
	{
		char[] msgChars =  xorEncodedString.toCharArray();
		for(int lpC = 0; lpC < msgChars.length; lpC++)
		{
			int keyIndex = lpC % 5;
			
			switch(keyIndex)
			{
				case 0:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^62;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 1:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^111;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 2:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^77;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 3:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^117;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				default:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^110;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
			}
		}
		return new String(msgChars);
	}
}
