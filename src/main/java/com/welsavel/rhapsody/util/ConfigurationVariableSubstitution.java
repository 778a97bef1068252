package com.welsavel.rhapsody.util;

import com.welsavel.rhapsody.variables.DefaultVariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesProvider;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluator of configurations. Substitutes variables in property values, including the elements of list-valued
 * properties.
 * 
 */
public class ConfigurationVariableSubstitution {

	private VariablesEvaluator evaluator;

	public ConfigurationVariableSubstitution() {
		evaluator = new DefaultVariablesEvaluator();
	}

	public ConfigurationVariableSubstitution(VariablesEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	/**
	 * Generates Configuration with evaluated variables present in property's value. Actual evaluation depends on type
	 * of property. If any value changes, the evaluated values are put in a copy of the configuration; the old
	 * configuration is not changed.
	 * 
	 * @param configuration
	 *            configuration that has variables in values
	 * @param propertiesDesctiptors
	 *            property descriptors
	 * @param vProvider
	 *            provider of variable substitution
	 * @return a configuration with evaluated properties' values
	 * @throws ParseException
	 *             if a property descriptor cannot be parsed
	 */
	public Configuration evaluate(Configuration configuration, String[] propertiesDesctiptors,
			VariablesProvider vProvider) throws ParseException {

		boolean hardCopy = true;

		for (int i = 0; i < propertiesDesctiptors.length; i++) {

			if ("-".equals(propertiesDesctiptors[i])) {
				continue;
			}

			ConfigurationPropertyMetaData metaData = new ConfigurationPropertyMetaData(propertiesDesctiptors[i]);

			if (!isAllowedToEvaluate(metaData)) {
				continue; // those are properties that can not have variables
			}

			String pName = metaData.getName();

			Object unevaluated = configuration.getProperties().get(pName);

			Object evaluated = evaluate(unevaluated, metaData, vProvider);

			if (evaluated != null && !evaluated.equals(unevaluated)) {

				// copy once so that the given configuration stays unchanged
				if (hardCopy) {
					configuration = new Configuration(configuration);
					hardCopy = false;
				}

				configuration.setProperty(pName, evaluated);
			}

		}

		return configuration;
	}

	/**
	 * Some special values of property may not contain variables. This is decided by the property data type.
	 * 
	 * @param metadata
	 *            property's method description
	 * @return {@code true} if evaluation is allowed, {@code false} otherwise
	 */
	protected boolean isAllowedToEvaluate(ConfigurationPropertyMetaData metadata) {

		switch (metadata.getPropertyDataType()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 11:
		case 12:
		case 13:
		case 16:
		case 17:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Evaluates property according to its type. For list types the substitution is done in each member.
	 * 
	 * @param value
	 *            property's value
	 * @param metaData
	 *            property description
	 * @param vProvider
	 *            variables provider for substitution
	 * @return evaluated value of property
	 */
	protected Object evaluate(Object value, ConfigurationPropertyMetaData metaData, VariablesProvider vProvider) {

		if (!isAllowedToEvaluate(metaData)) {
			return value;
		}

		if (1 == metaData.getPropertyDataType()) {
			return evaluateValue(value, metaData, vProvider);
		}

		if (2 == metaData.getPropertyDataType()) {
			return evaluateValue(value, metaData, vProvider);
		}

		if (value instanceof String) {
			return evaluator.evaluate((String) value, vProvider);
		}

		return value;
	}

	/**
	 * Evaluates a list-typed value, given either as a list or as its encoded string form.
	 * 
	 * @param value
	 *            property's value
	 * @param metaData
	 *            property description
	 * @param vProvider
	 *            variables provider for substitution
	 * @return evaluated value, encoded again if it was given as a string
	 */
	private Object evaluateValue(Object value, ConfigurationPropertyMetaData metaData, VariablesProvider vProvider) {
		if (value instanceof String) {
			String str = (String) value;
			if (str.length() > 0) {
				char first = str.charAt(0);
				char last = str.charAt(str.length() - 1);
				if (first == '[' && last == ']') {
					List listMap = null;
					try {
						listMap = (List) StringUtils.decodeObject(str);
						return StringUtils.encodeObject(evaluateList(listMap, metaData, vProvider, false));
					} catch (ClassCastException e) {
						return value;
					}
				}
			}
			return evaluator.evaluate((String) value, vProvider);

		} else if (value instanceof List) {
			return evaluateList(((List) value), metaData, vProvider, true);
		}
		return value;

	}

	/**
	 * Substitution in the list of variables.
	 * 
	 * @param list
	 *            list of values for particular property
	 * @param metaData
	 *            property's method description
	 * @param vProvider
	 *            variables provider for substitution
	 * @param hardCopy
	 *            whether the list has to be copied before the first change
	 * @return the list with substituted values for that property
	 */
	private List evaluateList(List list, ConfigurationPropertyMetaData metaData, VariablesProvider vProvider,
			boolean hardCopy) {
		Iterator iterator2D = null;
		ConfigurationPropertyMetaData metaData1d = null;
		if (1 == metaData.getPropertyDataType()) {
			metaData1d = metaData.getDataType().getItemMetaData();
		} else if (2 == metaData.getPropertyDataType()) {
			iterator2D = metaData.getDataType().getItemMetaDataList().iterator();
		}

		if (null == iterator2D && null == metaData1d) {
			return list;
		}
		int idx = 0;
		for (Object obj : list) {
			Object evaluated = null;

			if (null != metaData1d) {
				evaluated = evaluate(obj, metaData1d, vProvider);
			} else if (null != iterator2D) {
				evaluated = evaluate(obj, ((ConfigurationPropertyMetaData) iterator2D.next()), vProvider);
			}

			if (obj != null && !obj.equals(evaluated)) {
				if (hardCopy) {
					list = new ArrayList(list);
					hardCopy = false;
				}
				list.set(idx, evaluated);
			}
			idx++;
		}
		return list;
	}
}
