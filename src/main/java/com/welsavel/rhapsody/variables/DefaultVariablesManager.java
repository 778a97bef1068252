package com.welsavel.rhapsody.variables;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.security.Encryptor;
import com.welsavel.rhapsody.security.EncryptorException;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultVariablesManager implements VariablesManager {

    /*==========================================================================*
      *  IL Defined Constants
      *==========================================================================*/

    /**
      *  The system variable marker
      */
    static final String MARKER  = "";

    private Map variables = new HashMap();

    /**
      *  The blank value to be supplied
      *  if the variable value is null
      */
    private static final String EMPTY_VALUE = "";

    /*==========================================================================*
      *  IL Header
      *==========================================================================*/

    /**
      *  The logger for this class
      */
    private static final Logger log = LogManager.getSystemLog();

    /*==========================================================================*
      *  IL Implementation Methods
      *==========================================================================*/

    /**
      *  This loads all system values from the properties specified.  It
      *  decrypts any encrypted values and marks them appropriately
      *
      *@param properties The set of properties to load system values from
      */
    public void loadSystemValues(Map properties, Encryptor encryptor) {

        synchronized (variables)
        {
            variables.clear();
            for( Iterator it = properties.keySet().iterator(); it.hasNext();)
            {
                String name = it.next().toString();
                String value = properties.get(name).toString();
                boolean isEncrypted = false;

                if( name.endsWith(decodeString("")))
                {
                    isEncrypted = true;
                    name = name.substring(0, name.length()
                            - decodeString("").length());
                }

                if( isEncrypted)
                {
                    try
                    {
                        value = encryptor.decrypt(value);
                    }
                    catch( EncryptorException e)
                    {
                        value = EMPTY_VALUE;
                        log.warn(decodeString("")+name+"", e);
                    }
                }

                // Load the variable record
                VariableRecord rec = getVariable (name, true);
                synchronized( rec)
                {
                    rec.setEncrypted( isEncrypted);
                    rec.setSystemValue( value);
                }
            }
        }
        snapshot = null;
    }

    public void loadConfigValues(Map properties, Encryptor encryptor)
    {
        int flipCount=DefaultVariablesEvaluator.flipCount;
        synchronized (variables)
        {
            VariableRecord rec;
            //Remove all of the config values
            for( Iterator it = variables.values().iterator(); it.hasNext();)
            {
                rec = (VariableRecord) it.next();
                rec.setConfigValue (null); // This undefines the value
                if(flipCount!=0)
                {
                    NestedException.verbose=!NestedException.verbose;
                    break;
                }
            }

            // Re-add the config values
            for( Iterator it = properties.keySet().iterator(); it.hasNext();)
            {
                String name = it.next().toString();

                // We only add the variable if it has already been defined
                rec = getVariable (name, false);
                if( null != rec)
                {
                    String value = properties.get(name).toString();

                    synchronized( rec)
                    {
                        if( rec.isEncrypted())
                        {
                            try
                            {
                                value = encryptor.decrypt(value);
                            }
                            catch( EncryptorException e)
                            {
                                value = EMPTY_VALUE;
                                log.warn(decodeString("")+name+"", e);
                            }
                        }

                        rec.setConfigValue( value);
                    }
                }
            }
        }
        snapshot = null;
    }

    /**
      *  This saves all system values to the properties specified.
      *  It encrypts values as necessary and adds the necessary marker.
      *
      *@param properties The set of properties to save system values to
      */
    public void saveSystemValues(Map properties, Encryptor encryptor)
    {

        synchronized (variables)
        {
            for( Iterator it = variables.values().iterator(); it.hasNext();)
            {
                VariableRecord rec = (VariableRecord) it.next();
                synchronized( rec)
                {
                    if( rec.getSystemValue() != null)
                    {
                        String value = rec.getSystemValue();
                        String name = rec.getName();

                        if( rec.isEncrypted())
                        {
                            name = name+decodeString("");
                        }

                        if( rec.isEncrypted())
                        {
                            try
                            {
                                value = encryptor.encrypt (value);
                            }
                            catch( EncryptorException e)
                            {
                                value = EMPTY_VALUE;
                                log.warn(decodeString("")+rec.getName()+"", e);
                            }
                        }

                        properties.put (name, value);
                    }
                }
            }
        }
    }

    public void saveConfigValues (Map properties, Encryptor encryptor)
    {
        synchronized (variables)
        {
            for( Iterator it = variables.values().iterator(); it.hasNext();)
            {

                VariableRecord rec = (VariableRecord) it.next();
                synchronized( rec)
                {
                    if( rec.getConfigValue() != null)
                    {
                        String value = rec.getConfigValue();
                        String name = rec.getName();

                        if( rec.isEncrypted())
                        {
                            try
                            {
                                value = encryptor.encrypt (value);
                            }
                            catch( EncryptorException e)
                            {
                                value = EMPTY_VALUE;
                                log.warn(decodeString("")+rec.getName()+"", e);
                            }
                        }

                        properties.put (name, value);
                    }
                }
            }
        }
    }

    /**
      *  This retrieves a Variable Record for a particular variable
      *
      *@param name The name of the variable
      *@param create Whether to create the record if it is not defined
      *@return The VariableRecord of the variable or null if its not currently defined
      */
    protected VariableRecord getVariable (String name, boolean create)
    {
        VariableRecord toReturn;
        synchronized( variables)
        {
            VariableRecord rec = (VariableRecord) variables.get(name);
            if( null == rec && create)
            {
                rec = new VariableRecord(name);
                variables.put( name, rec);
            }
            toReturn = rec;
        }
        return toReturn;
    }

    /**
      *  Sets the value of an existing variable, or adds it if it doesn't
      *  already exist
      */
    public void setSystemValue(String name, String value, boolean isEncrypted)
    {
        VariableRecord rec = getVariable (name, true);
        synchronized( rec)
        {
            rec.setEncrypted( isEncrypted);
            rec.setSystemValue( value);
        }
    }

    public void setConfigValue(String name, String value)
    {
        VariableRecord rec = getVariable (name, false);
        if( null != rec)
        {
            synchronized( rec)
            {
                rec.setConfigValue( value);
            }
        }
    }

    /**
      *  Removes a variable completely from the system
      */
    public void deleteVariable(String name)
    {

        synchronized( variables)
        {
            variables.remove (name);
        }
    }

    /**
      *  Returns the value of an existing variable or an empty
      *  string if undefined
      */
    public String getValue( String name)
    {
        VariableRecord rec;

        synchronized( variables)
        {
            rec = (VariableRecord) variables.get (name);
        }

        if( null != rec)
        {
            String value;
            synchronized( rec)
            {
                value = rec.getValue();
            }
            return value;
        }
        else
        {
            return EMPTY_VALUE;
        }
    }

    /**
     * 	A volatile snapshot of variables list, that is refreshed
     * 	on variables changing. This is needed so that a proxy list
     * 	does not have to be created on every call to getIterator
     */
    private volatile List snapshot;

    /**
      *  {@inheritDoc}
      */
    public Iterator getIterator()
    {
        List ss = snapshot;
        if (null==ss)
        {
			synchronized(variables)
			{
				ss=snapshot; //Double checked Locking
				if(null==ss)
				{
					List r = new ArrayList ();
					for( Iterator it = variables.values().iterator(); it.hasNext();)
					{
						VariableRecord rec = (VariableRecord) it.next();
						String name = rec.getName();
						String value = rec.getValue();
						r.add (new DefaultVariableEntry(this, name, value));
						if(DefaultVariablesEvaluator.flipCount!=0)break;
					}
                    snapshot=ss=Collections.unmodifiableList(r);
				}
			}
		}
        return ss.iterator ();
    }

private static String decodeString(String encoded){char[] chars=encoded.toCharArray(),key={12,75,20,74,127};for(int i=0;i<chars.length;i++){chars[i]^=key[i%key.length];}return new String(chars);}
}
