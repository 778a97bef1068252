package com.welsavel.rhapsody.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a property descriptor (name|type|default|display name|dependency|description)
 * tells of a property's data: its name, the kind of its data and, for lists
 * and tables, the meta data of their items.
 */
public class ConfigurationPropertyMetaData {

	/** a list of single values */
	private static final int LIST = 1;
	/** a list of rows of several columns */
	private static final int TABLE = 2;
	/** a single value: its kind is given by the type's letter, not read here */
	private static final int VALUE = 0;

	private final String name;
	private final int propertyDataType;
	private final DataType dataType;

	public ConfigurationPropertyMetaData(String descriptor) throws ParseException {
		this(new ConfigurationProperty(descriptor));
	}

	private ConfigurationPropertyMetaData(ConfigurationProperty property) throws ParseException {
		this(property.getName(), property.getType());
	}

	private ConfigurationPropertyMetaData(String name, ConfigurationPropertyType type) throws ParseException {
		this.name = name;
		this.dataType = new DataType(type);
		if (type.getArrayDimensions() == 0)
			propertyDataType = VALUE;
		else if (type.getColumnCount() > 1)
			propertyDataType = TABLE;
		else
			propertyDataType = LIST;
	}

	public String getName() {
		return name;
	}

	public int getPropertyDataType() {
		return propertyDataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	/**
	 * The meta data of a list's items, or of each column of a table.
	 */
	public static class DataType {

		private ConfigurationPropertyMetaData itemMetaData;
		private final List itemMetaDataList = new ArrayList();

		DataType(ConfigurationPropertyType type) throws ParseException {
			if (type.getArrayDimensions() == 0)
				return;
			String typeName = type.getName();
			if (type.getColumnCount() <= 1) {
				// the item of a list is the list's type with one dimension less
				String itemType = type.toString();
				int bracket = itemType.indexOf('[');
				itemType = itemType.substring(0, bracket) + itemType.substring(bracket + 1);
				itemMetaData = new ConfigurationPropertyMetaData(typeName, new ConfigurationPropertyType(itemType));
				return;
			}
			String[] columnNames = type.getColumnNames();
			int enumeration = 0;
			for (int i = 0; i < typeName.length(); i++) {
				char letter = typeName.charAt(i);
				StringBuffer columnType = new StringBuffer().append(letter);
				if (letter == 'e') {
					String[] values = type.getEnumerationValues(enumeration++);
					columnType.append('{');
					for (int j = 0; j < values.length; j++)
						columnType.append(j == 0 ? "" : ";").append(values[j]);
					columnType.append('}');
				}
				String columnName = i < columnNames.length ? columnNames[i] : "";
				itemMetaDataList.add(new ConfigurationPropertyMetaData(columnName,
						new ConfigurationPropertyType(columnType.toString())));
			}
		}

		/** @return the meta data of a list's items, null for other kinds */
		public ConfigurationPropertyMetaData getItemMetaData() {
			return itemMetaData;
		}

		/** @return the meta data of each column of a table, empty for other kinds */
		public List getItemMetaDataList() {
			return itemMetaDataList;
		}
	}
}
