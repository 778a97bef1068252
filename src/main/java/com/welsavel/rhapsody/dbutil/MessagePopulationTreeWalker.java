package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.util.TreeNode;
import com.welsavel.rhapsody.xpath.MessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Creates a tree walker to iterate over the SQL statement tree and populates an 
 * incoming message with results from the statements along the way.
 *
 * <p>The walking involves running the statements in the tree recursively.</p>
 *
 * <p>The property list returned has the path it's property is referencing 
 *    converted to an absolute path</p>
 *
 * @see DatabaseConnection
 */
public class MessagePopulationTreeWalker extends SQLTreeWalker 
{
	/** The property list handed back to the controller */
	private List propertyMap;

	/** Whether the fields within the message have changed since parsing. */
	private boolean fieldsChanged;
	
	/**
     	* Creates a tree walker from a pre-defined tree.
     	*
	* @param db the DatabaseConnection to use
	* @param sqlTreeRoot the SQL tree to iterate over
	* @param replyOnError passed on to the superclass
	* @param autoCommit passed on to the superclass
      	*/
	public MessagePopulationTreeWalker( DatabaseConnection db,
					    List sqlTreeRoot,
					    boolean replyOnError,
					    boolean autoCommit ) throws DBConnectionFailedException
	{
		super( db, sqlTreeRoot, replyOnError, autoCommit );
	}
	
	/**
	 * Returns the output message context.  It is the context and the corresponding document for the
	 * currently processing message.
	 *
	 * @return the XPathContext object
	 */
	public MessageXPathContext getOutputMessageContext()
	{
		return inputMsgContext;
	}

	/**
	 * Populates the inbound message with the retrieved rows.
	 *
  	 * <p>It also makes the paths held by properties absolute rather than
  	 * relative to the statement's path.</p>
 	 */
	public void startWalk( MessageXPathContext msgXPathContext, 
			       ParameterMap params ) 
		throws DBConnectionFailedException, StatementFailedException
	{		
		inputMsgContext = msgXPathContext;
		propertyMap = new ArrayList();
		
		// Dive right into populating the message
		walkNode( sqlTreeRoot, params, "", "" );
	}
	

	/** 
	* Walks the node into which this statement belongs.
	*
	* @param statement The tree node holding the statement.
	* @param values The current parameter values.
	* @param srcPath The source path for the current statement if it runs on a sub-element.
	* @param idxSrcPath The indexed source path for the current statement if it runs on a sub-element.
	 */
	private void walkNode( TreeNode statement, ParameterMap values, 
			       String srcPath, String idxSrcPath )
		throws DBConnectionFailedException, StatementFailedException
	{		
		// get the IndexedStatement itself
		setStatName( statement.getName() );
		IndexedStatement compositionStat =  (IndexedStatement)statement.getValue();
	
		// keep a reference to the Store Procedure executor
		StoredProcedureExecutor spExecutor = new StoredProcedureExecutor( values );
	
		if ( compositionStat.getIteratingElement() == null )
		{
			processStatement( statement, values, compositionStat, 
					  srcPath, idxSrcPath, spExecutor );
		}
		else
		{
			try
			{
				// resolve the iterating XPath.
				String iterElementAbs =  inputMsgContext.toElementXPath( compositionStat.getIteratingElement() );
	
				// adjust the source XPath relative to the iterating element
				String adjParentPath =  inputMsgContext.getActualElementPath( srcPath, iterElementAbs );
	
				// adjust the indexed source XPath relative to the iterating element
				String adjIndexedSrcPath = mergeElementPaths( idxSrcPath, 
						 		compositionStat.getIteratingElement() );
	
				List outputMessageContexts = inputMsgContext.extractXPaths(adjParentPath);
		
				// update the value of the element count
				String elementCountProp = compositionStat.getElementCountProperty();
				if ( elementCountProp != null && elementCountProp.length() > 0 )
				{
					if ( outputMessageContexts == null )
					{
						propertyMap.add( new ColumnValue ( elementCountProp, "" ) );
					}
					else
					{
						propertyMap.add( new ColumnValue ( elementCountProp, 
								new StringBuffer( "" ).append( outputMessageContexts.size() ).toString() ) );
					}
				}
	
				// loop over the list of extracted nodes from the document
				if(outputMessageContexts != null && outputMessageContexts.size() > 0)
				{
					for ( int iLine=0; iLine < outputMessageContexts.size(); iLine++ )
					{	
						processStatement( statement, values, compositionStat,
								  (String) outputMessageContexts.get(iLine),
								  new StringBuffer( adjIndexedSrcPath ).append( '[' ).append( iLine ).append( ']' ).toString(), 
								  spExecutor );
					}
				}
			}
			catch ( XPathException xpe )
			{
				throw new StatementFailedException ( new StringBuffer().append( statName )
								.append( xorDecode("") )
								.toString(), xpe );
			}
		}
	}


	private void processStatement( TreeNode statement, ParameterMap values, 
				       IndexedStatement compositionStat,
				       String nodeSrcPath, 
				       String nodeIdxSrcPath,
				       StoredProcedureExecutor spExecutor ) 
		throws DBConnectionFailedException, StatementFailedException
	{
		try
		{		
			Test statementTest = compositionStat.getTest();
			
			// Check that the Test condition before statement execution
			// which means that the statement may not have to be run.
			if ( statementTest != null && !statementTest.test( values, nodeSrcPath ) )
			{
					debug(new StringBuffer().append( xorDecode("") ).append( statName ).append( xorDecode("") ).toString());
					return;
			}
			
			List resultData =  new ArrayList();
			
			//is the statement a Stored Procedure ?
			boolean isCallable = compositionStat.getProcedure();
			
			// skip statement if it is a null statement 
			if( !compositionStat.isNullStatement() )
			{
				// Generate SQL statement
				PreparedStatement ps = null;
				if ( isCallable )
				{
					ps = compositionStat.generateCallableStatement( values, nodeSrcPath, convertNullFields );
				}
				else
				{
					ps = compositionStat.generatePreparedStatement( values, nodeSrcPath, convertNullFields );
				}
				
				// read the result set directly if
				// we don't have to bind the result to a subfield
				if( compositionStat.getSubstituteFields() == null 
				    || compositionStat.getSubstituteFields().size() == 0 )
				{
					// Execute the statement
					// with Stored Procedure we use the SP Executor
					ResultSet rs = null;
					if ( isCallable )
					{
						rs = spExecutor.execute( (CallableStatement) ps, 
									 compositionStat.getExecutionMethod(),
									 compositionStat );
					}
					else
					{
						rs = executeStat( compositionStat.getExecutionMethod(), ps );
					}
					// get the result
					if( rs != null )
					{
						int nbColumns = rs.getMetaData().getColumnCount();
						
						while( rs.next() )
						{
							// Store all the columns from this row.
							Map aRow =  new HashMap();					
							for( int lpC = 1; lpC <= nbColumns; lpC++ )
							{
								ColumnValue theCol =  new ColumnValue ();
								theCol.setName( rs.getMetaData().getColumnName(lpC) );
								theCol.setValue( rs.getString(lpC) );
	
								aRow.put( theCol.getName().toLowerCase(), theCol );
							}
							
							resultData.add( aRow );
						} // Move to next row of result set.
						
						// close the result set
						rs.close();
					}

					debug(new StringBuffer().append( xorDecode("") ).append( statName ).append( xorDecode("") ).toString());
				}
				else
				{
					// bind the fields to the column result
					resultData = fetchResultRows( compositionStat, 
							  ( isCallable ? spExecutor : null  ),
							  nodeSrcPath,
							  ps, resultData, values );
					debug(new StringBuffer().append( xorDecode("") ).append( statName ).append( xorDecode("") ).toString());
				}
			}
			else
			{	
				applySubstituteFields( compositionStat, nodeSrcPath, values );
			}
			
			// apply any OUT parameters.
			applySubstituteOutParameters( compositionStat, nodeSrcPath, values );
			
			// populate the properties holding a path, relocated
			// relative to the indexed source path of this node
			List spPropertyList = compositionStat.getWelsavelPathPropertyList();
			if ( spPropertyList != null && spPropertyList.size() > 0 )
			{
				for ( int lC = 0; lC < spPropertyList.size(); lC++ )
				{
					ColumnValue pathProp = (ColumnValue) spPropertyList.get( lC );
					String propName = pathProp.getName();
					String propVal = pathProp.getValue();
					
					// re-locate that path
					propVal = mergeElementPaths( nodeIdxSrcPath, propVal );
					propertyMap.add( new ColumnValue( propName, propVal ) );
				}
			}			
			
			// Check whether there are children to this node
			if ( resultData.size() == 0 )
			{
				Iterator chIt = statement.children().iterator();
				while ( chIt.hasNext() )
				{
					walkNode( (TreeNode)chIt.next(), values, nodeSrcPath, 
						  nodeIdxSrcPath );
				}
				return;
			}
			
			// For each row of the result set.
			// Go through child nodes with an updated set of values based upon this row.
			for ( int lpRs = 0; lpRs < resultData.size(); lpRs++ )
			{
				Map aRow = (Map)resultData.get(lpRs);
			
				// our hierarchical walk has been called with a row in mind.
				values.setColumnParamValue( aRow );
				
				Iterator chIt = statement.children().iterator();
				while ( chIt.hasNext() )
				{
					walkNode( (TreeNode)chIt.next(), values, nodeSrcPath,
						  nodeIdxSrcPath );
				}
			} // end row looping
		}
		catch ( InvalidTestException ite )
		{
			throw new StatementFailedException( new StringBuffer( xorDecode("") )
							.append( statName )
							.append( xorDecode("") )
							.toString(), ite);
		}
		catch ( XPathException xpe )
		{
			throw new StatementFailedException( new StringBuffer( xorDecode("") )
							.append( statName )
							.append( xorDecode("") )
							.toString(), xpe);
		}
		catch ( SQLException sqle )
		{
			// determine the cause
			try
			{
				Connection statConnection =  null;
				// get the connection
				if ( compositionStat.getDatabase() != null || compositionStat.getDBConnection() != null )
				{
					statConnection =  compositionStat.getDBConnection().getDBConnection();
				}
				
				if ( statConnection != null && statConnection.isClosed() )
				{
					throw new DBConnectionFailedException( new StringBuffer( xorDecode("") )
									.append( statName )
									.append( xorDecode("") )
									.toString(), sqle );
				}
			}
			catch ( SQLException closeExc )
			{
				throw new DBConnectionFailedException( new StringBuffer( xorDecode("") )
								.append( statName )
								.append( xorDecode("") )
								.toString(), sqle );
			}
			
			throw new StatementFailedException( new StringBuffer( xorDecode("") )
							.append( statName )
							.append( xorDecode("") )
							.toString(), sqle );
		}
	}

	
	/**
	 * Executes the statement and binds the returned columns to the substitute fields.
	 *    
	 * @param compositionStat  The statement
	 * @param spExecutor	   The stored procedure executor if calling a stored procedure
	 * @param nodeSrcPath	   The path to a node within the document (can be the root or a node)
	 * @param ps			   The prepared statement to be executed
	 * @param resultData	   The list of Map objects for storing the result rows
	 * @param values		   The parameters used to resolve the statement
	 * 
	 * @return The list of result rows as Map objects.
	 * 
	 * @throws XPathException
	 * @throws SQLException
	 * @throws StatementFailedException
	 */
	private List fetchResultRows( IndexedStatement compositionStat, 
				      StoredProcedureExecutor spExecutor,
				      String nodeSrcPath, 
				      PreparedStatement ps,
				      List resultData, ParameterMap values )
		throws XPathException, SQLException, StatementFailedException
	{
		// Execute the statement
		ResultSet rs = null;
		if ( spExecutor != null )
		{
			rs = spExecutor.execute( (CallableStatement) ps, 
						 compositionStat.getExecutionMethod(),
						 compositionStat );
		}
		else
		{
			rs = executeStat( compositionStat.getExecutionMethod(), ps );
		}
		if ( rs != null )
		{	
			int nbColumns = rs.getMetaData().getColumnCount();
			if ( rs.next() )
			{
				// Store all the columns from this row.
				Map aRow =  new HashMap();
				
				for( int lpC = 1; lpC <= nbColumns; lpC++ )
				{
					ColumnValue theCol =  new ColumnValue ();
					theCol.setName( rs.getMetaData().getColumnName(lpC) );
					theCol.setValue( rs.getString(lpC) );
					
					// add this column to our list of values
					aRow.put( theCol.getName().toLowerCase(), theCol );
					
					// bind as field to the message
					bindSubstituteField( compositionStat, nodeSrcPath, theCol );
				}
				
				resultData.add( aRow );
			}
			// handle empty result set
			else
			{
				handleNullResult( compositionStat, nodeSrcPath, values );
			}
			
			// read the remaining results if any
			readResultLines ( compositionStat, nodeSrcPath, 
					  rs, resultData, nbColumns );
			
			rs.close();
		}
		else
		{
			handleNullResult( compositionStat, nodeSrcPath, values );
		}	

		// the result rows are returned as a list of Map objects
		return resultData;
	}

	
	/**
	 * Assigns the substitution values to a message
	 * 
	 * @param compositionStat
	 * @param nodeSrcPath
	 * @param values
	 * 
	 * @throws XPathException
	 */
	private void applySubstituteFields ( IndexedStatement compositionStat, 
					     String nodeSrcPath, 
					     ParameterMap values )
		throws XPathException, StatementFailedException
	{
		// check whether there are any fields declared
		Map subs = compositionStat.getSubstituteFields();

		if( subs == null 
		    || subs.size() == 0 )
		{
			return;
		}

		// loop around the fields to apply them
		Set set = subs.keySet();
		Iterator it = set.iterator();
		
		while(it.hasNext())
		{
			String name = (String) it.next();
			String value = values.getValue( new Parameter( Parameter.COLUMN_NAME, name ) );
			
			// update the list of properties and the message
			bindFieldValues( compositionStat, nodeSrcPath, 
					 new ColumnValue( name, value ),
					 (List) subs.get( name ) );
		}
	}
	
	
	/**
	 * Assigns the value of any OUT Parameter defined
	 * to message fields
	 * 
	 * @param compositionStat
	 * @param nodeSrcPath
	 * @param values
	 * 
	 * @throws XPathException
	 */
	private void applySubstituteOutParameters ( IndexedStatement compositionStat, 
								    			String nodeSrcPath, 
								    			ParameterMap values )
		throws XPathException, StatementFailedException
	{
		// check whether there are any outparameters declared
		Map outParameters = compositionStat.getSubstituteOutParameters();
		
		if( outParameters == null 
		    || outParameters.size() == 0 )
		{
			return;
		}
		
		// loop around the OUT parameters to apply them
		Set set = outParameters.keySet();
		Iterator it = set.iterator();
		while(it.hasNext())
		{
			String name = (String) it.next();
			String value = values.getValue( new Parameter( Parameter.OUT_PARAMETER, name ) );
			
			// update the list of properties and the message
			bindFieldValues( compositionStat, nodeSrcPath, 
					 new OutParameterValue( name, value ),
					 (List) outParameters.get( name ) );
		}
	}

	
	/**
	 * Bind a list of substitution values or out parameter fields to a given value.
	 * 
	 * When the value is null, the default value defined by the statement for the
	 * column is bound instead, unless the value belongs to an OUT parameter.
	 * 
	 * @param compositionStat  The statement
	 * @param nodeSrcPath	   The path to a node within the document (can be the root or a node)
	 * @param theCol		   The parameter value being assigned
	 * @param subs		   The substitute field names
	 * 
	 * @throws XPathException
	 * @throws StatementFailedException
	 */
	private void bindFieldValues( IndexedStatement compositionStat, 
								  String nodeSrcPath, 
								  ColumnValue theCol, List subs )
		throws XPathException, StatementFailedException
	{
		// bind the field value to the message
		if ( theCol.getValue() != null )
		{		
			for ( int i = 0; i < subs.size(); i++ )
			{
				// check whether that field is a property set
				String theSub = (String) subs.get(i);
				if ( theSub.length() > 1 && theSub.charAt( 0 ) == '$' )
				{
					// update the list of properties
					propertyMap.add( new ColumnValue( theSub.substring( 1 ), theCol.getValue() ) );
					continue;
				}
				
				// convert it to an XPath
				String theSubXPath = inputMsgContext.toXPath( theSub );
				
				// update the Message with the value
				fieldsChanged = true;
				inputMsgContext.insertActualParam( nodeSrcPath, theSubXPath, theCol.getValue() );
			}
			return;
		}
		
		// If there is no value and if the column is marked as an
		// OUT parameter then no NULL or undefined substitution
		// must take place
		if ( theCol instanceof OutParameterValue )
		{
			return;
		}

		// Otherwise, if there is no value, check whether there is
		// a null value specifier
		for ( int i = 0; i < subs.size(); i++ )
		{
			// check whether there is a default value defined.
			String theDefaultValue = null;
			
			if ( compositionStat.getDefaultValues().containsKey( theCol.getName().toLowerCase() ) )
			{
				theDefaultValue = (String)compositionStat.getDefaultValues().get( theCol.getName().toLowerCase() );
			}
			
			// handle the null value detection flag
			if ( xorDecode("").equalsIgnoreCase( theDefaultValue ) )
			{
				throw new StatementFailedException( new StringBuffer( xorDecode("") )
								.append( theCol.getName() )
								.append( xorDecode("") )
								.toString() );
			}
			
			// check whether that field is a property set
			String theSub = (String) subs.get(i);
			if ( theSub.length() > 1 && theSub.charAt( 0 ) == '$' )
			{
				// update the list of properties
				propertyMap.add( new ColumnValue( theSub.substring( 1 ), theDefaultValue ) );
				continue;
			}
			
			// convert it to an XPath
			String theSubXPath = inputMsgContext.toXPath( theSub );
			
			// update the Message with the default value
			fieldsChanged = true;
			inputMsgContext.insertActualParam( nodeSrcPath, theSubXPath, theDefaultValue );
		}
	}

	
	/**
	 * Binds the column value to the message fields and the property list.
	 * 
	 * @param compositionStat
	 * @param nodeSrcPath
	 * @param theCol
	 *  
	 * @throws XPathException
	 * @throws StatementFailedException
	 */
	private void bindSubstituteField( IndexedStatement compositionStat, String nodeSrcPath, ColumnValue theCol )
		throws XPathException, StatementFailedException
	{
		// check if the column is in a list of messages to be updated
		if ( compositionStat.getSubstituteFields() == null 
		     || compositionStat.getSubstituteFields().containsKey( theCol.getName().toLowerCase() ) == false )
		{
			return;
		}		
		
		// bind the field
		bindFieldValues( compositionStat, nodeSrcPath, theCol, 
				 (List) compositionStat.getSubstituteFields().get( theCol.getName().toLowerCase() ) );
	}

	
	/**
     	* Read the result set to the end.
     	* @param compositionStat The statement being executed.
     	* @param nodeSrcPath The path to a node within the document.
     	* @param rs The result set containing all the results.
     	* @param aData The resulting lines in the from of rows of ColumnValues.
     	* @param nbColumns The number of columns in the result set.
     	*/
	private void readResultLines( IndexedStatement compositionStat, 
				      String nodeSrcPath, ResultSet rs, List aData, int nbColumns )
		throws XPathException, SQLException, StatementFailedException
	{
		// check whether a result table is to be expected
		if ( compositionStat.oneLineResultSet() )
		{
			// fail if there is more than one line.
			if ( rs.next() )
			{
				// error here, only one line was expected.
				throw new StatementFailedException( new StringBuffer( xorDecode("") )
								.append( statName )
								.append( xorDecode("") )
								.append( compositionStat.getStatement().toString() )
								.append( "" ).toString() );
			}
			return;
		}
		
		// read the result set if instructed to do so
		if ( compositionStat.readFirstLine() || compositionStat.readAllLines() == false )
		{
			return;
		}
		
		while( rs.next() )
		{
			// Store all the columns from this row.
			Map aRow =  new HashMap();
			
			for( int lpC = 1; lpC <= nbColumns; lpC++ )
			{
				ColumnValue theCol =  new ColumnValue ();
				theCol.setName(  rs.getMetaData().getColumnName(lpC) );
				theCol.setValue( rs.getString(lpC) );
								
				// add this column to our list of values
				aRow.put( theCol.getName().toLowerCase(), theCol );
				
				// bind the column as a substitute field
				bindSubstituteField( compositionStat, nodeSrcPath, theCol );
			}
			aData.add( aRow );
		} 
		// Move to next row of result set. 
	}

	
	/**
     	* Method generating null fields into the message
     	*
     	* <p>Applies the default values of the substitution fields when no result
     	* is returned. Fails if the statement treats a null result set as an error.</p>
     	*
     	* @param compositionStat The statement being executed.
     	*/
	private void handleNullResult( IndexedStatement compositionStat, String nodeSrcPath, 
				       ParameterMap values ) 
		throws XPathException, StatementFailedException
	{
		// a null result set is an error for this statement
		if ( compositionStat.nullResultSetErrorOn() )
		{
			var val =  new StringBuffer( xorDecode("") )
							.append( statName )
							.append( xorDecode("") )
							.append( compositionStat.getStatement().toString() )
							.append( "" ).toString();
			throw new StatementFailedException( val );
		}
		
		Map subs = compositionStat.getSubstituteFields();
		if ( subs == null )
		{
			return;
		}

		// loop around the fields to apply them
		Set set = subs.keySet();
		Iterator it = set.iterator();
		while( it.hasNext() )
		{
			String name = (String) it.next();
			List subList = (List) subs.get( name );
			int subNb = subList.size();
			
			// loop around the substitution fields as there could be more than one occurrence
			for( int i = 0; i < subNb; i++ )
			{
				String theDefaultValue = null;
				
				if ( compositionStat.getDefaultValues().containsKey( name ) )
				{
					theDefaultValue = (String)compositionStat.getDefaultValues().get( name );
				}
				
				// handle the null value detection flag.
				if ( xorDecode("").equalsIgnoreCase( theDefaultValue ) )
				{
					throw new StatementFailedException( new StringBuffer( xorDecode("") )
									.append( (String) subList.get(i) )
									.append( xorDecode("") )
									.toString() );
				}
				
				// check whether that field is a property set
				String theSub = (String) subList.get(i);
				if ( theSub.length() > 1 && theSub.charAt( 0 ) == '$' )
				{
					// update the list of properties
					propertyMap.add( new ColumnValue( theSub.substring( 1 ), theDefaultValue ) );
					continue;
				}
				
				// convert it to an XPath
				String theSubXPath = inputMsgContext.toXPath( theSub );
				
				// update the Message with the value
				fieldsChanged = true;
				inputMsgContext.insertActualParam( nodeSrcPath, theSubXPath, theDefaultValue );
			}
		}
	}
  
	
	/**
	 * Returns the Property list passed back to the controller
	 *
	 * @return the property list
	 */
	public List getPropertyMap()
	{
		return propertyMap;
	}

	
	/**
     * Returns the output message from the XPath context.
     *
     * @return the output message
     */
	public byte[] getOutputMessage() throws XPathException
	{
		return inputMsgContext.getMessage();
	}


	/**
	 * Returns whether the document has been altered or not.
	 *
	 * @return true if the document has been altered, false otherwise
	 */
	public boolean isFieldsChanged()
	{
		return fieldsChanged;
	}	
	
	/**
	 * Merges two paths together.
	 *
	 * <p>Leading nodes of the first path that start with the matching node of the
	 *    second path are kept; from the first node that differs on, the rest of
	 *    the second path is used.</p>
	 *
	 * <p>If the first path is null or empty then the second path is merely returned.</p>
	 *
	 * @param aPath the first part of the path
	 * @param an2 the second part of the path
	 * @return the merged paths
	 */
	private String mergeElementPaths( String aPath, String an2 )
	{
		// If the first is empty there is nothing to do here
		if ( aPath == null || aPath.length() == 0 )
		{
			return an2;
		}
		
		// A null second path is treated as empty
		if ( an2 == null )
		{
			an2 = "";
		}
		
		// Split both paths into nodes
		StringTokenizer aT = new StringTokenizer( aPath, "" );
		StringTokenizer an2T = new StringTokenizer( an2, "" );
		
		// Allocate a string buffer to put the result into
		StringBuffer res = new StringBuffer();
		
		var commonPath =  false;
		var nodeSet =  false;
		
		while ( aT.hasMoreTokens() && an2T.hasMoreTokens() && ! commonPath )
		{						
			String aN = aT.nextToken();			
			String a2N = an2T.nextToken();
			
			// 1- See if the node is an extension or any other node
			if ( aN.startsWith( a2N ) )
			{
				if ( nodeSet )
				{
					res.append( '.' );
				}
				res.append( aN );
			}
			else
			{
				if ( nodeSet )
				{
					res.append( '.' );
				}
				res.append( a2N );
				commonPath = true;
			}
			nodeSet = true;
		}
		
		// Over run the remaining extra tokens
		while ( an2T.hasMoreTokens()  )
		{
			if ( nodeSet )
			{
				res.append( '.' );
			}
			res.append( an2T.nextToken() );
			nodeSet = true;
		}
		
		return res.toString();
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
					aStrChar = aStrChar^103;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 1:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^77;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 2:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^31;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				case 3:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^34;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
				default:
				{
					int aStrChar = msgChars[lpC];
					aStrChar = aStrChar^103;
					msgChars[lpC] =  (char)aStrChar;
					break;
				}
			}
		}
		return new String(msgChars);
	}
	
}
