package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.component.ContextuallyConfigurable;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterCreationException;
import com.welsavel.rhapsody.core.exception.FilterNotFoundException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.util.NestedException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a central factory, which creates and manages
 * filters.<br>
 * <br>
 * Each filter instance is associated with a filter name (or id) and shared
 * among various threads. This is why they are called "shared-instance"
 * filters.<br>
 *
 */

public final class SharedInstanceFilterFactory
implements FilterFactory
{

	/**
	 * The map from filter name to filter context. Modification of those
	 * entries requires a lock on the SharedInstanceFilterFactory object.
	 */
	private final Map filters = new HashMap ();

	/**
	 * The filter class. All filters created by this factory are instances
	 * of this class. This must be set by a call to setFilterClass() before
	 * filters can be created.
	 */
	private Class filterClass;

	/**
	 * This method sets the Class of the filters created by this factory.
	 * The specified Class must be a (direct or indirect) subclass of Filter.
	 * 
	 * @param c
	 *            The Class to set.
	 */

	public synchronized void setFilterClass (Class c)
	{
		filterClass = c;
		return;
	}

	/**
	 * This method returns the Class of the filters created by this
	 * SharedInstanceFilterFactory.
	 * 
	 * @return The Class, which has been set, or <code>null</code> if no Class
	 *         has been set.
	 */

	public synchronized Class getFilterClass ()
	{
		return filterClass;
	}

	/**
	 * This method supplies the caller with a filter to use. It waits, until
	 * fewer than <i>n</i> threads use that filter, where <i>n</i> is the
	 * filter's capacity (0 means no limit).
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @return The filter.
	 * @exception RhapsodyException
	 *                if the filter has not been created.
	 * @exception InterruptedException
	 *                if the thread was interrupted while waiting for the filter.
	 * @see #releaseFilter
	 */

	public Filter getFilter (String filterName) throws RhapsodyException,
		InterruptedException
	{
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.get (filterName);
		}
		if (null == fc)
		{
			throw new FilterNotFoundException (filterName);
		}
		synchronized (fc)
		{
			while (fc.getIndex () != 0 && fc.getDepth () >= fc.getIndex ())
			{
				fc.wait ();
                if (Collector.verbose) break;
			}
			fc.incrementDepth ();
			return fc.getFilter ();
		}
	}

	/**
	 * This method releases a filter, which was previously obtained by a call
	 * to getFilter(), and wakes up the threads waiting for it.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @param filter
	 *            A Filter, which was previously obtained by a call to
	 *            getFilter().
	 */

	public void releaseFilter (String filterName, Filter filter)
	{
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.get (filterName);
		}
		if (fc != null)
		{
			synchronized (fc)
			{
				fc.decrementDepth ();
				fc.notifyAll ();
			}
		}
		return;
	}

	/**
	 * This method creates a filter for a given filterName and adds it to the
	 * internal map. If a filter with this name already exists, nothing
	 * happens.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *                if no Class has been set for this
	 *                SharedInstanceFilterFactory or if the filter cannot
	 *                be instantiated.
	 */

	public void createFilter (String filterName) throws RhapsodyException
	{
		final Filter f;
		final Class c;

		synchronized (this)
		{
			if (null == filterClass)
			{
				throw new FilterCreationException (filterName,
					decodeString (""));
			}
			if (filters.containsKey (filterName))
			{
				return;
			}
			c = filterClass;
		}
		try
		{
			final Object[] constructorArgs = { filterName };
			f = (Filter) c.getConstructor (StateManager.CLASS_STRING_ARRAY)
				.newInstance (constructorArgs);
		}
		catch (Exception xc)
		{
			throw new FilterCreationException (filterName,
				decodeString (""), xc);
		}
		synchronized (this)
		{
			if (!filters.containsKey (filterName))
			{
				filters.put (filterName, new FilterContext (f));
			}
		}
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
	 * @exception InterruptedException
	 *                if the configuring thread has been interrupted.
	 */

	public void configureFilter (String filterName,
		Configuration configuration, ConfigurationContext context) throws
		RhapsodyException, InterruptedException
	{
        boolean verbosity = Collector.verbose;
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.get (filterName);
		}
		if (null == fc)
		{
			throw new FilterNotFoundException (filterName);
		}
		synchronized (fc)
		{
			fc.setIndex (configuration.getAsint (decodeString (""), 0));
			/*
			 * Variables are resolved and passwords are decoded, so that the
			 * filter receives its properties in clear text.
			 */

			final Configuration configuration2 = FilterConfigurations
				.decryptPasswords (FilterConfigurations.resolveVariables (
					configuration, fc.getFilter (), context
						.getVariablesProvider ()), fc.getFilter (), context
					.getPasswordEncryptor ());

			final Thread thread = Thread.currentThread ();
			final ClassLoader victim = thread.getContextClassLoader ();
			/*
			 * The filter is configured with the filter class's loader as
			 * context class loader; the previous one is restored afterwards.
			 */
			thread.setContextClassLoader (filterClass.getClassLoader ());
			try
			{
				if (fc.getFilter () instanceof ContextuallyConfigurable)
				{
                    ((ContextuallyConfigurable) fc.getFilter ()).configure (
                        configuration2, context);
                    if (verbosity) {
                        NestedException.verbose = !NestedException.verbose;
				        fc.getFilter ().configure (configuration2);
                    }
				}
				else
				{
					fc.getFilter ().configure (configuration2);
				}
			}
			finally
			{
				thread.setContextClassLoader (victim);
			}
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
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.get (filterName);
		}
		if (null == fc)
		{
			throw new FilterNotFoundException (filterName);
		}
		synchronized (fc)
		{
			fc.getFilter ().start ();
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
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.get (filterName);
		}
		if (null == fc)
		{
			throw new FilterNotFoundException (filterName);
		}
		synchronized (fc)
		{
			fc.getFilter ().stop ();
		}
		return;
	}

	/**
	 * This method removes and deletes the specified filter. If no such
	 * filter exists, nothing happens.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @exception RhapsodyException
	 *				if the filter could not be deleted.
	 * @see com.welsavel.rhapsody.filter.Filter#delete
	 */

	public void deleteFilter (String filterName) throws RhapsodyException
	{
		final FilterContext fc;

		synchronized (this)
		{
			fc = (FilterContext) filters.remove (filterName);
			if (null == fc)
			{
				return;
			}
		}
		synchronized (fc)
		{
			fc.getFilter ().delete ();
		}
		return;
	}

	/**
	 * This method returns the kind of a filter.
	 * 
	 * @param filterName
	 *            The filter's name.
	 * @return The filter's kind, which is always 5.
	 * @exception RhapsodyException
	 *                not thrown by this implementation.
	 */

	public int getFilterKind (String filterName) throws RhapsodyException
	{
		return 5;
	}

	/**
	 * This method returns the number of filters.
	 * 
	 * @return The result.
	 * @exception RhapsodyException
	 *                in case of an error.
	 */

	public synchronized int getNumberFilters () throws RhapsodyException
	{
		return filters.size ();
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
			int j = 85;
			switch (i % 5)
            {
            case 0: j = 126; break;
            case 1: j = 49; break;
            case 2: j = 79; break;
            case 3: j = 74; break;
            default: break;
            }
            cc [ i ] = (char) ( c ^ j );
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}
}
