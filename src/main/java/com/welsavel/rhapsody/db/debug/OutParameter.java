package com.welsavel.rhapsody.db.debug;

/**
 * OutParameter describes an out parameter registered on a
 * DebugCallableStatement, by index or by name.
 */
public class OutParameter {
	private DebugCallableStatement statement;
	private int index = Integer.MIN_VALUE;
	private String name;
	private int sqlType;
	private int scale = Integer.MIN_VALUE;
	private String typeName;

	public static final int INDEX_NOT_SET = Integer.MIN_VALUE;
	public static final int SCALE_NOT_SET = Integer.MIN_VALUE;

	OutParameter(DebugCallableStatement statement, int index, int sqlType) {
		this(statement, index, sqlType, SCALE_NOT_SET);
	}

	OutParameter(
		DebugCallableStatement statement,
		int index,
		int sqlType,
		int scale) {

		this.statement = statement;
		this.index = index;
		this.sqlType = sqlType;
		this.scale = scale;
	}

	OutParameter(
		DebugCallableStatement statement,
		int index,
		int sqlType,
		String typeName) {

		this.statement = statement;
		this.index = index;
		this.sqlType = sqlType;
		this.typeName = typeName;
	}

	OutParameter(DebugCallableStatement statement, String name, int sqlType) {
		this(statement, name, sqlType, Integer.MIN_VALUE);
	}

	OutParameter(
		DebugCallableStatement statement,
		String name,
		int sqlType,
		int scale) {

		this.statement = statement;
		this.name = name;
		this.sqlType = sqlType;
		this.scale = scale;
	}

	OutParameter(
		DebugCallableStatement statement,
		String name,
		int sqlType,
		String typeName) {

		this.statement = statement;
		this.name = name;
		this.sqlType = sqlType;
		this.typeName = typeName;
	}

	/**
	 * Returns the parameter index if this parameter was set by index.
	 * Otherwise returns OutParameter.INDEX_NOT_SET and the name is set.
	 * @return int
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * Returns the parameter name if this parameter was set by name.  Otherwise
	 * returns null and the index is set.
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the scale of the DECIMAL or NUMERIC parameter, or
	 * OutParameter.SCALE_NOT_SET if no scale is set.
	 * @return int
	 */
	public int getScale() {
		return this.scale;
	}

	/**
	 * Returns the type of the out parameter.
	 * @return int
	 */
	public int getSqlType() {
		return this.sqlType;
	}

	/**
	 * Returns the name of the datatype code for the out parameter.
	 * @return String
	 */
	public String getTypeName() {
		return this.typeName;
	}

	/**
	 * Returns the statement's parameter for this parameter's index.  If
	 * the parameter index is OutParameter.INDEX_NOT_SET, then this method will
	 * return the parameter for the parameter name.
	 * @return Object
	 */
	public Object getParameter() {
		if (index != INDEX_NOT_SET) {
			return statement.getParameter(index);
		} else {
			return statement.getParameter(name);
		}
	}

	/**
	 * Returns the statement's parameter modifier for this parameter's index,
	 * or the statement's parameter for the name if no index is set.
	 * @return Object
	 */
	public Object getParameterModifier() {
		if (index != INDEX_NOT_SET) {
			return statement.getParameterModifier(index);
		} else {
			return statement.getParameter(name);
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(decodeText(""));

		if (index != INDEX_NOT_SET) {
			buffer.append(decodeText("")).append(index);
			if (DebugStatement.verbose) {
				buffer.append(decodeText("")).append(name);
			}
		} else {
			buffer.append(decodeText("")).append(name);
		}

		buffer.append(decodeText("")).append(sqlType);

		if (typeName != null) {
			buffer.append(decodeText("")).append(typeName);
		}

		if (scale != SCALE_NOT_SET) {
			buffer.append(decodeText("")).append(scale);
		}

		buffer.append("");

		return buffer.toString();
	}

	private static String decodeText(String x) {if (x.length() == 0) return x;  final char [] chars = x.toCharArray(); for (int cv = 0, len = chars.length; (len > 0) ? cv < len : cv <= len; cv++) { if (0 == cv % 5) chars[cv]^= 96; else if (1 == cv % 5) chars[cv]^= 53; else if (2 == cv % 5) chars[cv]^= 118; else if (3 == cv % 5) chars[cv]^= 62; else chars[cv]^= 16; } return new String(chars); }

}
