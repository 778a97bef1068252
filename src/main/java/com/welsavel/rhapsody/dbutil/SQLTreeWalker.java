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

/**
 * This class provides the basic implementation and helper methods for walking 
 * a tree and executing SQL statements or stored procedures.
 */
public class SQLTreeWalker extends AbstractSQLTreeWalker {

    /**
     * Context of the input message.  It is used to resolve the iterating
     * elements of the statements and is set by startWalk.
     */
    protected MessageXPathContext inputMsgContext;

    /**
     * This holds the name of the statement that is currently being processed.
     * This is not declared as a local variable because it's referenced by multiple
     * methods.
     */
    protected String statName = "";
    
    /**
     * Creates a new SQLTreeWalker object.  The arguments are passed on to
     * AbstractSQLTreeWalker.
     * 
     * @param conn The database connection
     * @param defaultStoredProcList The list passed to the superclass.
     * @param checkNull The first flag passed to the superclass.
     * @param caseSensitive The second flag passed to the superclass.
     * @throws DBConnectionFailedException If the superclass fails to set up
     * the connection.
     */
    public SQLTreeWalker(DatabaseConnection conn, List defaultStoredProcList,
        boolean checkNull, boolean caseSensitive) throws DBConnectionFailedException {
        super(conn, defaultStoredProcList, checkNull, caseSensitive);
    }
    
    /**
     * Initializes the walker.  This resets the walker's state and duplicates
     * the given tree into this walker.
     * 
     * @param sqlTree The tree of statements to walk.
     * @throws Exception 
     */
    public void init(TreeNode sqlTree) throws Exception {
        
        statName = "";
        inputMsgContext = null;
        
        duplicate(sqlTree);
    }

    /**
     * Starts the process of walking the SQL tree.  This sets the
     * inputMsgContext and then calls walkNode with the root node of 
     * the tree.  
     * 
     * @param msgContext The context to the input message that is used to resolve
     * iterating elements.
     * @param paramMap The parameter map that is used as input and output to the
     * SQL execution.
     * @throws DBConnectionFailedException This indicates an error occured
     * with the database connection.
     * @throws StatementFailedException This indicates the failure of an
     * individual statement.
     */
    public void startWalk(MessageXPathContext msgContext,
        ParameterMap paramMap) throws DBConnectionFailedException, StatementFailedException {
    
        this.inputMsgContext = msgContext;
        
        walkNode(sqlTreeRoot, paramMap, "");
    }
    
    /**
     * Walks through the tree and executes the SQL statements and stored
     * procedures stored within the tree.  This method is recursive: the
     * children of each node are walked after the node's statement is processed.
     * 
     * @param currNode The node currently being processed.
     * @param paramMap The parameter map that is used as input and output to the
     * SQL execution.
     * @param pathKey The xpath that is currently being processed for the parent.
     * @throws DBConnectionFailedException
     * @throws StatementFailedException
     */
    private void walkNode(TreeNode currNode, ParameterMap paramMap, String pathKey) throws DBConnectionFailedException, StatementFailedException {
       

        String currXPath = "";
        
        // Set the statname.
        // NOTE:  this must be set for the processStatement method to access it.
        setStatName(currNode.getName());

        IndexedStatement currStatement = (IndexedStatement)currNode.getValue();

        StoredProcedureExecutor spExecutor = new StoredProcedureExecutor(paramMap);
        
        // If a straight statement (not parameterized table), then process and return.
        if (currStatement.getIteratingElement() == null) {
            
            processStatement(currNode, paramMap, currStatement, pathKey, spExecutor);
            return;
            
        }
        
        try {
            // Convert repetition to xpath so it can be used to find any other recurring positions based on this context.
            currXPath = inputMsgContext.toElementXPath(currStatement.getIteratingElement());
            

            // Resolve the element path relative to the parent's path.
            currXPath = inputMsgContext.getActualElementPath(pathKey, currXPath);

            // Get List of xpaths for each instance in the repetition.  
            List pathList = inputMsgContext.extractXPaths(currXPath);
           
            if (pathList != null)
                for (int i = 0; i < pathList.size(); i++) {
                    processStatement(currNode, paramMap, currStatement, (String)pathList.get(i), spExecutor);
                }
        } catch (XPathException e) {
            throw new StatementFailedException(statName + decodeString(""), e);
        }
        
        

    }
  
    /**
     * General method to process a statement. 
     * @param currNode - The current node being processed.
     * @param paramMap - The parameter map that is used as input and output to the
     * SQL execution.
     * @param currStatement - The current statement.
     * @param xPath - The xPath for resolving parametized nodes.
     * @param spExecutor - Statement executor.
     * @throws StatementFailedException
     * @throws DBConnectionFailedException
     */
    private void processStatement(TreeNode currNode, ParameterMap paramMap, IndexedStatement currStatement, String xPath, StoredProcedureExecutor spExecutor) throws StatementFailedException, DBConnectionFailedException {
        Connection conn = null;
        
        try {
            // Test to see if the currStatement should be executed.  
            Test test = currStatement.getTest();
            if (test != null) {
                if ( ! test.test(paramMap, xPath)) {
                    debug(decodeString("") + statName + decodeString(""));
                    return;
                }
            }

            // Process the current node. 
            List results = new ArrayList();
        
            boolean isStoredProc = currStatement.getProcedure();
            // Do not execute statement if the sql is null.
            if ( ! currStatement.isNullStatement()) {
                PreparedStatement pstmt = null;

                // Call statement for stored procedure.
                if (isStoredProc) {
                    pstmt = currStatement.generateCallableStatement(paramMap, xPath, convertNullFields);
                
                // Used for straight sql call. 
                } else {
                    pstmt = currStatement.generatePreparedStatement(paramMap, xPath, convertNullFields);
                }
                if (currStatement.getDatabase() != null)
                    conn = currStatement.getDBConnection().getDBConnection();
            
                if (conn != null && conn.isClosed()) {
                    try {
                        rollbackAllTransactions();
                        
                    } catch(RollBackFailedException e) {
                        throw new DBConnectionFailedException(decodeString("")
                            +currStatement.getDatabase()+""+e.getMessage());
                    }
                    
                    throw new DBConnectionFailedException(decodeString("")
                        +currStatement.getDatabase()+"");
                }
            
                ResultSet rs = null;
                if (isStoredProc) {
                    rs = spExecutor.execute((CallableStatement)pstmt, currStatement.getExecutionMethod(), currStatement);
                
                } else {
                    rs = executeStat(currStatement.getExecutionMethod(), pstmt);
                }
                
                if (rs != null) {
                    // Put the row data map into an array list.  
                    int numCol = rs.getMetaData().getColumnCount();

                    while (rs.next()) {
                        Map colMap = new HashMap();
                        for (int j = 1; j <= numCol; j++) {
                            ColumnValue colVal = new ColumnValue();
                            colVal.setName(rs.getMetaData().getColumnName(j));
                            colVal.setValue(rs.getString(j));
	                    
                            colMap.put(colVal.getName().toLowerCase(), colVal);
                        }
                        results.add(colMap);
                    }
                    rs.close();
                }

                debug(decodeString("") + statName + decodeString(""));
            }
            
            // If no results, then still process next node, but don't do update because there is no data to update with. 
            if (results.size() == 0) {
                Iterator it = currNode.children().iterator();
                while (it.hasNext()) {
                    TreeNode childNode = (TreeNode)it.next();
                    walkNode(childNode, paramMap, xPath);
                }
                return;
            }
            
            // For each row, update the ParameterMap using column values then walk children.  
            for (int k = 0; k < results.size(); k++) {
                // Update the parameter map with row.
                paramMap.setColumnParamValue((Map)results.get(k));
            
                // Process each child.  Note, if there are no child nodes for currNode, then
                // this will just exit loop.  
                Iterator childIt = currNode.children().iterator();
                while (childIt.hasNext()) {
                    TreeNode childNode = (TreeNode)childIt.next();
                    walkNode(childNode, paramMap, xPath);
                }
            }
        }
        catch (InvalidTestException e)
            { throw new StatementFailedException(decodeString("") + statName + decodeString(""), e); }
        catch (SQLException e)
            { throw new StatementFailedException(decodeString("") + statName + decodeString(""), e); } 
        catch (XPathException e)
            { throw new StatementFailedException(decodeString("") + statName + decodeString(""), e); }
    }
 
    /**
     * Sets the statname and if null or empty then give it default name.
     * @param statementName
     */
    protected void setStatName(String statementName) { 
        statName = statementName;
        if (statName == null || statName.length() == 0) {
            statName = decodeString("");
        }
    }
   
    /**
     * Execute statement by calling 'executeQuery', 'executeUpdate' or
     * 'execute', depending on type. If type is null, then use
     * 'execute'.
     * @param execMethod
     * @param pstmt
     * @throws SQLException
     * @throws StatementFailedException
     * @return ResultSet
     */
    protected ResultSet executeStat(String execMethod, PreparedStatement pstmt) throws SQLException, StatementFailedException {
        
        if (execMethod != null) {
            if (execMethod.equalsIgnoreCase(decodeString(""))) {
                return(pstmt.executeQuery());
            } else if (execMethod.equalsIgnoreCase(decodeString(""))) {
                pstmt.executeUpdate();
                return(null);
            } else
                throw new StatementFailedException(execMethod + decodeString("") + statName + "");
        }
        
        boolean executeRSReturned = pstmt.execute();
        if (executeRSReturned)
            return(pstmt.getResultSet());
        
        return(null);
    }  

    /**
     * Return ResultSet for 'execute' and convert result into List of Maps.
     * @param pstmt
     * @param results
     * @return List of Maps
     * @throws SQLException
     */
    protected ArrayList executeStatement(PreparedStatement pstmt, ArrayList results) throws SQLException {
        boolean executeRSReturned = pstmt.execute();
        if (executeRSReturned) {
            ResultSet rs = pstmt.getResultSet();
        
            // Put the row data map into an array list.  
            int numCol = rs.getMetaData().getColumnCount();
        
            while (rs.next()) {
                Map colMap = new HashMap();
                for (int j = 1; j <= numCol; j++) {
                    ColumnValue colVal = new ColumnValue();
                    colVal.setName(rs.getMetaData().getColumnName(j));
                    colVal.setValue(rs.getString(j));
            
                    colMap.put(colVal.getName().toLowerCase(), colVal);
                }
                results.add(colMap);
            }
            rs.close();
            return(results);
        }
        return(results);
    }  

    /**
     * Executes the statement with the given method.  For a query the results
     * are converted into a List of Maps; an update is just executed.
     * @param execMethod
     * @param pstmt
     * @param results
     * @throws SQLException
     * @throws StatementFailedException
     */
    protected void executeStatement(String execMethod, PreparedStatement pstmt, ArrayList results) throws SQLException,StatementFailedException {
        if (execMethod.equalsIgnoreCase(decodeString(""))) {
            ResultSet rs = pstmt.executeQuery();
        
            // Put the row data map into an array list.  
            int numCol = rs.getMetaData().getColumnCount();
        
            while (rs.next()) {
                Map colMap = new HashMap();
                for (int j = 1; j <= numCol; j++) {
                    ColumnValue colVal = new ColumnValue();
                    colVal.setName(rs.getMetaData().getColumnName(j));
                    colVal.setValue(rs.getString(j));
            
                    colMap.put(colVal.getName().toLowerCase(), colVal);
                }
                results.add(colMap);
            }
            rs.close();
            return;
        }
        if (execMethod.equalsIgnoreCase(decodeString(""))) {
            pstmt.executeUpdate();
            return;
        } 
        throw new StatementFailedException(execMethod + decodeString("") + statName + "");
    }  


    /**
     * Releases the reference to the input message context.
     */
    public void clear() {
        inputMsgContext = null;
    }

    /**
     * Decodes an encoded string constant by XOR with a repeating five-char key.
     */
    private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char[] charArray= str.toCharArray();
        int len= charArray.length;
        int i= 0;
        do {
            char c= charArray[i];
            switch(i%5) {
                case 0: c^= '-'; break;
                case 1: c^= 'E'; break;
                case 2: c^= '\u001f'; break;
                case 3: c^= 'R'; break;
                default: c^= '\n';
            }
            charArray[i]= c;
            i++;
        } while(i < len);
        return new String(charArray);
    }
}
