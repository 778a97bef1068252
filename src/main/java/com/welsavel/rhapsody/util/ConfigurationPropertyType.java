package com.welsavel.rhapsody.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a type of a property inside configuration or dictionary. For example: int, double[], char[5],
 * enum, etc.
 * 
 */
public class ConfigurationPropertyType {
	private String name = "";
	private boolean required;
	private boolean propertyName;

	private int arrayDimensions;
	private int columnCount;

	private String[] columnNames;

	private String[][] enumerationValues;

	private static final String EMPTY = "";

	public ConfigurationPropertyType(String type) throws ParseException {
		this.parse(type);
	}

	/**
	 * Parser of property data type. Iterates over every character of the description: {@code *} marks the property
	 * as required, {@code $} allows a property name, every {@code [} adds an array dimension, a digit count followed
	 * by {@code {...}} gives the column names and {@code e{...}} gives the values of an enumeration. Names and values
	 * inside braces are separated by {@code ;}.
	 * 
	 * @param type
	 *            the type of property
	 * @throws ParseException
	 *             in case of incorrect syntax of data type property
	 */
	private void parse(String type) throws ParseException {

		char[] chars = type.toCharArray();

		boolean enumeration = false;
		boolean columns = false;
		boolean column = false;

		int start = 0;
		int len = chars.length;

		List<String> columnNames = new ArrayList<String>();
		List<List<String>> enumerationValues = new ArrayList<List<String>>();

		List<String> enumVal = null;

		for (int pos = 0; pos < len; pos++) {

			char ch = chars[pos];

			if (column) {
				if (ch < '0' || ch > '9') {
					column = false;
				}
			}

			String chunk = null;

			if (!enumeration && !columns) {
				if (ch == '{') {
					if (pos != 0 && chars[pos - 1] == 'e') {
						enumeration = true;
						enumVal = new ArrayList<String>();

						start = pos + 1;
					} else if (pos != 0 && chars[pos - 1] >= '0' && chars[pos - 1] <= '9') {
						if (columnNames.size() != 0) {
							throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
						}

						columns = true;

						columnNames = new ArrayList<String>();
						start = pos + 1;
					} else {
						throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
					}
					continue;
				}
			} else if (ch == '}') {
				chunk = new String(chars, start, pos - start);
				if (enumeration) {
					enumeration = false;

					enumVal.add(chunk);
					enumerationValues.add(enumVal);
				} else {
					columns = false;

					columnNames.add(chunk);
				}
				start = pos + 1;
				continue;
			}

			if (enumeration || columns) {
				if (ch == ';') {
					chunk = new String(chars, start, pos - start);
					if (enumeration) {
						enumVal.add(chunk);
					} else {
						columnNames.add(chunk);
					}
					start = pos + 1;
				}
				// any other character inside braces belongs to the current name or value
				continue;
			}

			if (ch == '*') {
				if (required) {
					throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
				}

				required = true;
			} else if (ch == '$') {

				if (propertyName) {
					throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
				}

				propertyName = true;
			} else if (ch == '[') {
				if (arrayDimensions != 0 && chars[pos - 1] != '[') {
					throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
				}

				arrayDimensions++;
			} else if (ch >= '0' && ch <= '9') {
				if (pos != 0 && chars[pos - 1] >= '0' && chars[pos - 1] <= '9') {
					columnCount = columnCount * 10 + (ch - '0');
				} else if (pos != 0 && chars[pos - 1] == '[') {
					if (columnCount > 0) {
						throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
					}

					columnCount = ch - '0';
				} else {
					throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
				}
			} else if (decodeString("").indexOf(ch) != -1) {
				if (ch == 'e' && (pos == (chars.length - 1) || chars[pos + 1] != '{')) {
					throw new ParseException(buildErrorMessage(decodeString(""), type, pos), pos);
				}
				name += ch;
			} else {
				throw new ParseException(buildErrorMessage(decodeString("") + ch + "", type, pos), 1);
			}
		}

		int chars$ = name.length();

		if (columnCount == 0) {
			columnCount = chars$;
		}

		if (columnCount != chars$) {
			throw new ParseException(buildErrorMessage(decodeString("") + columnCount + decodeString("") + chars$
					+ "", type, -1), -1);
		}

		if (columnNames.size() > 0) {
			if (columnNames.size() == columnCount) {
				this.columnNames = columnNames.toArray(new String[columnCount]);
			} else {
				throw new ParseException(buildErrorMessage(decodeString("") + columnNames.size() + decodeString("")
						+ columnCount + "", type, -1), -1);
			}
		} else {
			this.columnNames = new String[0];
		}
		if (enumerationValues.size() == 0) {
			this.enumerationValues = new String[0][0];
		} else {
			this.enumerationValues = new String[enumerationValues.size()][];

			int idx1 = 0;
			for (List<String> list : enumerationValues) {
				this.enumerationValues[idx1] = new String[list.size()];
				int idx2 = 0;
				for (String st : list) {
					this.enumerationValues[idx1][idx2] = st;
					idx2++;
				}
				idx1++;
			}
		}
	}

	/**
	 * Get identifier of property data type.
	 * 
	 * @return value of identifier
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Is required attribute {@code *} present in property data type description.
	 * 
	 * @return {@code true} if property is required or {@code false} otherwise
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Check if property name may be used inside data type
	 * 
	 * @return {@code true} if it is allowed, {@code false} otherwise
	 */
	public boolean isPropertyName() {
		return propertyName;
	}

	/**
	 * Get number of dimensions of arrays.
	 * 
	 * @return number of dimensions
	 */
	public int getArrayDimensions() {
		return arrayDimensions;
	}

	/**
	 * Get number of columns present in type description.
	 * 
	 * @return number of columns
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Names of columns as they present in type description.<br>
	 * <br>
	 * Example for dictionary with 3 columns {@code [3{a;b;c}}, the array 'a','b','c' will be returned.
	 * 
	 * @return all column names
	 */
	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * All possible values for the first (0) enumeration present in data type, e.g. 'a','b','c' for
	 * {@code e{a;b;c}}. Note, that this is only for first enum description (if present).
	 * 
	 * @return possible values for first enum property
	 */
	public String[] getEnumerationValues() {
		return getEnumerationValues(0);
	}

	/**
	 * All possible values for the enumeration with the given index present in data type, e.g. for
	 * {@code e{a;b;c}e{1;2}} returns 'a','b','c' for index 0 and '1','2' for index 1.
	 * 
	 * @param index
	 *            index of enumeration
	 * @return possible values for the enum property with that index
	 */
	public String[] getEnumerationValues(int index) {
		return enumerationValues[index];
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		if (required) {
			str.append('*');
		}

		if (this.propertyName) {
			str.append('$');
		}

		for (int i = 0; i < arrayDimensions; i++) {
			str.append('[');
		}

		if (this.columnNames.length != 0) {
			str.append(columnNames.length).append('{').append(columnNames[0]);

			for (int i = 1; i < columnNames.length; i++) {
				str.append(';').append(columnNames[i]);
			}
			str.append('}');
		}

		int enumPos = 0;

		char[] chars = name.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			str.append(chars[i]);
			if (chars[i] == 'e') {
				String[] enumValues = enumerationValues[enumPos++];
				str.append('{').append(enumValues[0]);
				for (int j = 1; j < enumValues.length; j++) {
					str.append(';').append(enumValues[j]);
				}
				str.append('}');
			}
		}

		return str.toString();
	}

	private String buildErrorMessage(String code, String detail, int index) {
		String line = null;
		StringBuffer msg = new StringBuffer();

		msg.append(code).append(decodeString(""));

		if (index > 0 && index <= detail.length()) {
			msg.append((decodeString("").length() == 0 ? "" : System.getProperty(decodeString("")))).append('\t').append(detail);
			msg.append((decodeString("").length() == 0 ? "" : System.getProperty(decodeString(""))));

			// indentation pointing at the offending position
			char[] arrow = new char[index];
			for (int i = 0; i < arrow.length; i++) {
				arrow[i] = ' ';
			}

			line = new String(arrow);

			msg.append('\t').append(line).append("");
		} else {
			msg.append(detail);
		}

		return msg.toString();
	}

	public final synchronized void setRequired(boolean required) {
		this.required = required;
	}

	// Reverses the rotating XOR applied to the stored strings.
	private static String decodeString(String original) {
		if (original.length() == 0) return original;
		char[] chars = original.toCharArray();
		int i = 0;
		do {
			int xorValue;
			switch (i % 5) {
			case 0:
				xorValue = 39;
				break;
			case 1:
				xorValue = 125;
				break;
			case 2:
				xorValue = 63;
				break;
			case 3:
				xorValue = 118;
				break;
			default:
				xorValue = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ xorValue);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
