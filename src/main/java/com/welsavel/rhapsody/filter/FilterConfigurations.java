/*
 * Prepares a filter's configuration in two steps, each returning the Configuration produced by its
 * helper: resolveVariables substitutes variables through a VariablesProvider, and decryptPasswords
 * turns protected values into clear text with an Encryptor. Both pass the filter's property list
 * to their helper and rewrap ParseException or EncryptorException as FilterConfigurationException,
 * keeping the cause. The factories in this package call resolveVariables first and feed its result
 * to decryptPasswords, so the filter receives clear-text properties.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.FilterConfigurationException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.security.Encryptor;
import com.welsavel.rhapsody.security.EncryptorException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationPasswordProtection;
import com.welsavel.rhapsody.util.ConfigurationVariableSubstitution;
import com.welsavel.rhapsody.variables.VariablesProvider;

import java.text.ParseException;

/**
 * Methods for converting Configuration objects before they are passed to
 * a filter's configure() method.
 * 
 */

final class FilterConfigurations
{
	static Configuration resolveVariables (Configuration configuration,
		Filter filter, VariablesProvider variablesProvider)
		throws RhapsodyException
	{
		ConfigurationVariableSubstitution cvs =
			new ConfigurationVariableSubstitution ();
		try
		{
			return cvs.evaluate (configuration, filter.getPropertyList (),
				variablesProvider);
		}
		catch (ParseException e)
		{
			// The ParseException is kept as the cause, so the original parse error stays available
			// to callers.
			throw new FilterConfigurationException
				(decodeString (""), e);
		}
	}

	static Configuration decryptPasswords (Configuration configuration, 
		Filter filter, Encryptor encryptor) throws RhapsodyException
	{
		try
		{
			ConfigurationPasswordProtection cpp = 
				new ConfigurationPasswordProtection(encryptor);
			return cpp.toClearText(configuration, filter.getPropertyList());
		}
		catch (EncryptorException ee)
		{
			// Both failure kinds become the same exception type, so callers need to handle only
			// FilterConfigurationException.
			throw new FilterConfigurationException
				(decodeString (""), ee);
		}
		catch (ParseException e)
		{
			throw new FilterConfigurationException
				(decodeString (""), e);
		}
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
			// The key value is chosen by index modulo 5, with this default for index 4; an empty
			// input is returned unchanged before the loop starts.
			int j = 113;
			switch (i % 5)
            {
            case 0: j = 65; break;
            case 1: j = 32; break;
            case 2: j = 44; break;
            case 3: j = 83; break;
            default: break;
            }
            cc [ i ] = (char) ( c ^ j );
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}
}
