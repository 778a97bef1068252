package com.welsavel.rhapsody.dbutil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * This is a helper class that executes a Stored Procedure and then updates the
 * ParameterMap with the OUT parameters that exist within the result.
 */
public class StoredProcedureExecutor {

    /**
     * Parameter map used as input and output of the procedure execution.
     */
    private ParameterMap parameterMap;
    
    public static final String EXECUTE_QUERY = "";

    public static final String EXECUTE_UPDATE = "";

    /**
     * Creates a new instance of StoredProcedureExecutor. This is passed the
     * parameter map for the procedure, which is kept by reference.
     * 
     * @param parameterMap The input and output of the procedure.
     */
    public StoredProcedureExecutor(ParameterMap parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * Executes the callable statement. This may or may not be a stored
     * procedure and this class will treat it equally. This will loop through
     * the out parameters and retrieve them.
     * 
     * @param command The callable statement to execute.
     * @param execMethod The method for executing the statement (query, update,
     *        or any other value to call <code>execute()</code>).
     * @param info The info record for this statement.
     * @throws SQLException If there is any failure in executing or getting the
     *         parameters, this exception will be thrown.
     */
    public ResultSet execute(CallableStatement command, String execMethod,
        IndexedStatement info) throws SQLException {

        ResultSet rs = null;
        
        if (decodeString("").equalsIgnoreCase(execMethod))
            rs = command.executeQuery();
        else if (decodeString("").equalsIgnoreCase(execMethod))
            command.executeUpdate();
        else if (command.execute())
            rs = command.getResultSet();
        
        // This is only for stored procedure calls. It checks to see if the
        // parameter output should be a result set and it does the loop to get
        // the values regardless.
        List parms = info.getParams();
        int index = 1;
        String resultSetParam = info.getResultSetParam();
        // Loop through all the parameters of the stored procedure
        for (Iterator iter = parms.iterator(); iter.hasNext();) {
            Parameter parm = (Parameter)iter.next();
            // If this isn't an out parameter, then do nothing.
            if (parm instanceof OutParameter && ((OutParameter)parm).isWritable()) {
            	String paramName = parm.getName();
            	parameterMap.getValue(parm);
            	
                // Determine if this param is the result set
                if (paramName.equalsIgnoreCase(resultSetParam)) {
                    // We need to null the parameter value so that the old value doesn't stay out there.
                    // The parameter is then only available as the returned result set.
                	rs = (ResultSet)command.getObject(index);
                    parameterMap.setParamValue(parm, null);
                } else {
                    Object paramValue = command.getObject(index);
                    String valueString = paramValue == null ? null : paramValue.toString();
                    parameterMap.setParamValue(parm, valueString);
                }
            }
            index++;
        }
        return rs;
    }

    /**
     * This calls the execute(CallableStatement, null, info) method with
     * methods set to null (effectively calling <code>execute()</code> on
     * the CallableStatement.)
     * @param command The statement to execute.
     * @param info The information about the statement.
     * @return This will return the result set that was returned by execution of
     * the statement.
     * @throws SQLException This will wrap, rethrow any errors exception thrown
     * by a database driver.
     */
    public ResultSet execute(CallableStatement command, IndexedStatement info)
        throws SQLException {

        return this.execute(command, null, info);
        
    }

    /**
     * This calls execute(CallableStatement, String, IndexedStatement) with the
     * query execution method.
     * @param command The statement to execute.
     * @param info The statement info
     * @return The result set
     * @throws SQLException Any internal driver exceptions.
     */
    public ResultSet executeQuery(CallableStatement command, IndexedStatement info)
    
        throws SQLException {
            
        return(this.execute(command, decodeString(""), info));
    }    
    
    /**
     * This calls execute(CallableStatement, String, IndexedStatement) with the
     * update execution method.
     * @param command The statement to execute.
     * @param info The statement info
     * @return The result set.
     * @throws SQLException Any internal driver exceptions.
     */
    public ResultSet executeUpdate(CallableStatement command, IndexedStatement info)
    
        throws SQLException {
            
        return(this.execute(command, decodeString(""), info));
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
                case 0: c^= 'e'; break;
                case 1: c^= 's'; break;
                case 2: c^= 'J'; break;
                case 3: c^= 'b'; break;
                default: c^= 'Y';
            }
            charArray[i]= c;
            i++;
        } while(i < len);
        return new String(charArray);
    }
    
}
