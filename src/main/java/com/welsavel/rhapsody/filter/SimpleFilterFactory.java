package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.component.ContextuallyConfigurable;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterCreationException;
import com.welsavel.rhapsody.core.exception.FilterNotFoundException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.util.SynchronizedDirectory;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a factory, which creates and manages
 * filters.<br>
 * <br>
 * Each filter name is associated with a single filter instance. Access to
 * the filters is guarded by the read and write locks of the
 * SynchronizedDirectory.<br>
 *
 */

public final class SimpleFilterFactory
	extends SynchronizedDirectory
	implements FilterFactory
{

	/**
	 * The filter class. All filters created by this factory are instances
	 * of this class. This must be set by a call to setFilterClass() before
	 * filters can be created.
	 */
	private Class filterClass = null;

	/**
	 * The map from filter name to filter object.
	 */
	private Map filters = new HashMap ();


	/**
	 * This method sets the Class of the filters created by this factory.
	 * The specified Class must be a (direct or indirect) subclass of Filter.
	 * 
	 * @param c
	 *            The Class to set.
	 */

	public void setFilterClass (Class c)
	{
		beforeWriting ();
		filterClass = c;
		afterWriting ();
		return;
	}

	/**
	 * This method returns the Class of the filters created by this
	 * SimpleFilterFactory.
	 * 
	 * @return The Class, which has been set, or <code>null</code> if no Class
	 *         has been set.
	 */

	public Class getFilterClass ()
	{
		return filterClass;
	}

	/**
	 * This method supplies the caller with a filter to use. The filter must be
	 * an instance of the Class object, which has been set for this
	 * SimpleFilterFactory.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @return The filter.
	 * @exception RhapsodyException
	 *                if the filter has not been created.
	 * @see #releaseFilter
	 */

	public Filter getFilter (String filterName) throws RhapsodyException
	{
		final Filter result;

		beforeReading ();
		result = (Filter) filters.get (filterName);
		afterReading ();
		if (null == result)
		{
			throw new FilterNotFoundException (filterName);
		}
		return result;
	}

	/**
	 * This method is called on releasing a filter that has been obtained
	 * previously by a call to getFilter(). This implementation does nothing.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @param filter
	 *            A Filter, which was previously obtained by a call to
	 *            getFilter().
	 */

	public void releaseFilter (String filterName, Filter filter)
	{
		return;
	}

	/**
	 * This method creates a filter for a given filterName and adds it to the
	 * internal map. Filter names must be unique.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *                if a filter with this name already exists or
	 *                if no Class has been set for this
	 *                SimpleFilterFactory.
	 */

	public void createFilter (String filterName) throws RhapsodyException
	{
		// make sure that the filterClass is initialized
		beforeReading ();
		Class c = filterClass;
		afterReading ();
		if (c == null)
		{
			throw new FilterCreationException (filterName,
				decodeString (""));
		}

		// make sure that the filterName not taken
		beforeReading ();
		Filter found = (Filter) filters.get (filterName);
		afterReading ();
		if (found != null)
		{
			throw new FilterCreationException (filterName, 
				decodeString (""));
		}

		try
		{
			final Object[ ] constructorArgs = { filterName };
			final Filter filter = (Filter) filterClass.getConstructor (
				StateManager.CLASS_STRING_ARRAY).newInstance (constructorArgs);
			beforeWriting ();
			filters.put (filterName, filter);
			afterWriting ();
		}
		catch (Exception xc)
		{
			throw new FilterCreationException (filterName, xc.getMessage (), xc);
		}
		return;
	}

	/**
	 * This method deletes the specified filter and removes it from the
	 * internal map.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *				if the specified filter does not exist or if it could not
	 *				be deleted.
	 * @see com.welsavel.rhapsody.filter.Filter#delete
	 */

	public synchronized void deleteFilter (String filterName)
		throws RhapsodyException
	{
		// get filter and delete
		final Filter filter = getFilter (filterName);
		filter.delete ();

		// remove filter
		beforeWriting ();
		Filter result = (Filter) filters.remove (filterName);
		afterWriting ();

		return;
	}

	/**
	 * This method configures the specified filter.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @param configuration
	 *            Configuration data.
	 * @param context
	 *            A ConfigurationContext object to use for resolving
	 *            variables in filter property values.
	 * @exception RhapsodyException
	 *                if the filter does not exist.
	 */

	public void configureFilter (String filterName, Configuration configuration, 
		ConfigurationContext context) throws RhapsodyException
	{
		Filter filter = null;
		beforeWriting ();
		final Thread thread = Thread.currentThread ();
		final ClassLoader victim = thread.getContextClassLoader ();
		/*
		 * The filter is configured with the filter class's loader as
		 * context class loader; the previous one is restored afterwards.
		 */
		thread.setContextClassLoader (filterClass.getClassLoader ());
		try
		{
			filter = (Filter) filters.get (filterName);
			if (filter != null)
			{
				Configuration newConfig = FilterConfigurations.resolveVariables (
					configuration, filter, context.getVariablesProvider ());
				newConfig = FilterConfigurations.decryptPasswords (
					newConfig, filter, context.getPasswordEncryptor ());
				if (filter instanceof ContextuallyConfigurable)
				{
					 ((ContextuallyConfigurable) filter).configure (newConfig, 
						 context);
                    if (Collector.verbose) {
				        filter.configure (newConfig);
                    }
				}
				else
				{
					filter.configure (newConfig);
				}
			}
		}
		finally
		{
			afterWriting ();
			thread.setContextClassLoader (victim);
		}

		// did we manage to find a filter?
		if (filter == null)
		{
			throw new FilterNotFoundException (filterName);
		}
		return;
	}

	/**
	 * This method starts the specified filter.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *				if the specified filter does not exist or if it could not
	 *				be started.
	 * @see com.welsavel.rhapsody.filter.Filter#configure
	 * @see com.welsavel.rhapsody.filter.Filter#stop
	 */

	public void startFilter (String filterName) throws RhapsodyException
	{
		Filter filter = null;
		beforeWriting ();
		try
		{
			filter = (Filter) filters.get (filterName);
			if (filter != null)
			{
				filter.start ();
			}
		}
		finally
		{
			afterWriting ();
		}

		// did we manage to find a filter?
		if (filter == null)
		{
			throw new FilterNotFoundException (filterName);
		}
		return;
	}

	/**
	 * This method stops the specified filter.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *                if the filter does not exist.
	 */

	public void stopFilter (String filterName) throws RhapsodyException
	{
		Filter filter = null;
		beforeWriting ();
		try
		{
			filter = (Filter) filters.get (filterName);
			if (filter != null)
			{
				filter.stop ();
			}
		}
		finally
		{
			afterWriting ();
		}

		// did we manage to find a filter?
		if (filter == null)
		{
			throw new FilterNotFoundException (filterName);
		}
		return;
	}

	/**
	 * This method returns the kind of a filter.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @return The filter's kind, which is always 3.
	 * @exception RhapsodyException
	 *                not thrown by this implementation.
	 */

	public int getFilterKind (String filterName) throws RhapsodyException
	{
		return 3;
	}

	/**
	 * This method returns the number of filters.
	 * 
	 * @return The result.
	 * @exception RhapsodyException
	 *                in case of an error.
	 */

	public int getNumberFilters () throws RhapsodyException
	{
		int result;
		beforeReading ();
		result = filters.size ();
		afterReading ();
		return result;
	}
    
	/**
	 * Decodes an obfuscated String by XOR-ing each character with a
	 * five-character key.
	 * @param s the encoded String
	 * @return the decoded String
	 */
	private static String decodeString (String s)
	{
		final char [ ] cc = s.toCharArray ();
		int i = 0;

		if (cc.length == 0)
			return s;
		do
		{
			final char c = cc [ i ];
			int j = 43;
			switch (i % 5)
            {
            case 0: j = 54; break;
            case 1: j = 42; break;
            case 2: j = 49; break;
            case 3: j = 44; break;
            default: break;
            }
            cc [ i ] = (char) ( c ^ j );
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}

}
