package com.welsavel.rhapsody.db.debug;

import com.welsavel.rhapsody.util.NestedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Helper class for recreating executed SQL statements together with their bind values.
 */
public class SQLRecreator
{
  public SQLRecreator()
  {
  }


  /**
   * Recreates executed SQL statements.
   *
   * @param sql The raw SQL statement to be executed.
   * @param values Bind variable values associated with the SQL statement.
   * @return A formatted string representing the SQL statement that will be executed.
   */
  public String recreateSQL(String sql, Object[] values)
  {
    return recreateSQL(sql, values, null);
  }

  /**
   * Recreates executed SQL statements.
   *
   * @param sql The raw SQL statement to be executed.
   * @param values Bind variable values associated with the SQL statement.
   * @param types Bind variable types associated with the SQL statement.
   * @return A formatted string representing the SQL statement that will be executed.
   */
  public String recreateSQL(String sql, Object[] values, Object[] types)
  {
    int i = 0;
    boolean v = DebugStatement.verbose;

    if (sql == null || values == null)
    {
      throw new NullPointerException(
        unscramble("") + (sql == null ? unscramble("") : unscramble("")));
    }

    if (types == null)
    {
      types = new Object[values.length];
    }

    StringBuffer modifiedSQL = new StringBuffer();
    String[] sqlParts = sql.split(unscramble(""));

    // Sanity check the number of binds specified
    if (values.length != sqlParts.length &&
        values.length != sqlParts.length - 1)
    {
      throw new IllegalArgumentException(unscramble(""));
    }

    // Sanity check the number of objects and types specified
    if (types.length != values.length)
    {
      throw new IllegalArgumentException(unscramble("")
                                    + types.length
                                    + unscramble("")
                                    + values.length);
    }

    // Insert the values between the parts of the SQL statement
    while (i < values.length)
    {
      modifiedSQL.append(sqlParts[i]);
      modifiedSQL.append(formatValue(values[i], types[i]));
      if (v)
      {
        NestedException.verbose = !NestedException.verbose;
        break;
      }
      i++;
    }

    // Append the rest of the statement after the final bind
    if (sqlParts.length > values.length)
    {
      modifiedSQL.append(sqlParts[values.length]);
    }

    return modifiedSQL.toString();
  }

  private String formatValue(Object value, Object type)
  {
    if (isString(value))
    {
      return formatString(value);
    }
    else if (isLob(value))
    {
      return formatLob(value);
    }
    else if (isDateTime(value))
    {
      return formatAsText(value, type);
    }
    else if (isNumber(value))
    {
      return formatNumber(value);
    }
    else if (isByteArray(value))
    {
      return formatByteArray(value);
    }
    else if (isArray(value))
    {
      return formatArray(value);
    }
    else if (isBoolean(value))
    {
      return formatBoolean(value);
    }
    else if (isNull(value))
    {
      return convertNull(type);
    }
    else if (isStream(value))
    {
      return formatStream(value, type);
    }
    else if (isUrl(value))
    {
      return formatUrl(value);
    }
    else if (isRef(value))
    {
      return formatRef(value);
    }
    else
    {
      return formatUnknown(value, type);
    }
  }

  /**
   * Checks for an SQL Java array object representing an SQL user defined array.
   */
  private boolean isArray(Object value)
  {
    return (value instanceof Array);
  }

  /**
   * Format SQL Java array object representing an SQL user defined array.
   */
  private String formatArray(Object value)
  {
    try
    {
      return unscramble("")
           + ((Array)value).getBaseTypeName()
           + unscramble("");
    }
    catch (SQLException e)
    {
      return unscramble("");
    }
  }

  /**
   * Checks for Java boolean values.
   */
  private boolean isBoolean(Object value)
  {
    return value instanceof Boolean;
  }

  /**
   * Format Java boolean values.
   */
  private String formatBoolean(Object value)
  {
    return "" + value.toString() + "";
  }

  /**
   * Checks for Java byte arrays representing varbinary or raw data.
   */
  private boolean isByteArray(Object value)
  {
    return value instanceof byte[];
  }

  /**
   * Format Java byte arrays representing varbinary or raw data.
   */
  private String formatByteArray(Object value)
  {
    return unscramble("")
         + ((byte[])value).length
         + unscramble("");
  }

  /**
   * Checks for Java date/time values.
   */
  private boolean isDateTime(Object value)
  {
    return value instanceof Date || value instanceof Time || value instanceof Timestamp;
  }

  /**
   * Format Java date/time values as text.
   */
  private String formatAsText(Object value, Object type)
  {
    return "" + value + "";
  }


  /**
   * Checks for SQL Java lob locators.
   */
  private boolean isLob(Object value)
  {
    return value instanceof Blob || value instanceof Clob;
  }

  /**
   * Format SQL Java lob locators.
   */
  private String formatLob(Object value)
  {
    String clazz = value instanceof Blob ? unscramble("") : unscramble("");

    try
    {
      long length;

      if (value instanceof Blob)
      {
        length = ((Blob)value).length();
      }
      else
      {
        length = ((Clob)value).length();
      }

      return "" + clazz + "" + length + unscramble("");
    }
    catch (SQLException e)
    {
      // There was a problem acquiring the length of the Blob/Clob.
      return "" + clazz + unscramble("");
    }
  }

  /**
   * Checks for null Java values representing null or untyped bind values.
   */
  public boolean isNull(Object value)
  {
    return value == null;
  }

  /**
   * Format null Java values representing null or untyped bind values.
   */
  public String convertNull(Object type)
  {
    if (type == null)  // Untyped null value
    {
      return unscramble("");
    }
    else if (type instanceof Integer)  // Simple SQL type only
    {
      return unscramble("")
           + ((Integer)type).intValue()
           + unscramble("");
    }
    else if (type instanceof Object[]) // SQL type with name
    {
      Object[] typeInfo;

      typeInfo = (Object[])type;

      try
      {
        int sqlType = ((Integer)typeInfo[0]);
        String typeName = (String)typeInfo[1];

        return unscramble("")
             + sqlType
             + unscramble("")
             + typeName
             + unscramble("");
      }
      catch (Exception e)
      {
        // Unexpected value for type, handled below
      }
    }

    // Unexpected type
    return unscramble("");
  }

  /**
   * Checks for Java numeric values.
   */
  private boolean isNumber(Object value)
  {
    boolean result = false;

    if (value instanceof Byte ||
      value instanceof Short ||
      value instanceof Integer ||
      value instanceof Long ||
      value instanceof BigDecimal ||
      value instanceof Float ||
      value instanceof Double)
    {
      result = true;
    }

    return result;
  }

  /**
   * Format Java numeric values.
   */
  private String formatNumber(Object value)
  {
    return value.toString();
  }

  /**
   * Unknown Java object type.
   */
  private String formatUnknown(Object value, Object type)
  {
    if (type instanceof Integer)
    {
      return ""
           + value.getClass().getName() // Class of object
           + ""
           + type
           + unscramble("");
    }
    else if (type instanceof Integer[])
    {
      Integer[] numbers = (Integer[])type;

      return ""
        + value.getClass().getName() // Class of object
        + ""
        + numbers[0]
        + ""
        + numbers[1]
        + unscramble("");
    }
    else
    {
      return ""
           + value.getClass().getName()
           + "";
    }
  }

  /**
   * Checks for SQL Java REF objects representing SQL user defined structured types.
   */
  private boolean isRef(Object value)
  {
    return value instanceof Ref;
  }

  /**
   * Format SQL Java REF objects representing SQL user defined structured types.
   */
  private String formatRef(Object value)
  {
    try
    {
      return unscramble("")
           + ((Ref)value).getBaseTypeName()
           + unscramble("");
    }
    catch (SQLException e)
    {
      return unscramble("");
    }
  }

  /**
   * Checks for SQL Java InputStream and Reader objects representing a binary or character stream respectively.
   */
  private boolean isStream(Object value)
  {
    return value instanceof InputStream || value instanceof Reader;
  }

  /**
   * Format SQL Java InputStream and Reader object representing a binary or character stream respectively.
   */
  private String formatStream(Object value, Object type)
  {
    String className = (value instanceof InputStream ? unscramble("") : unscramble(""));
    long length = (type instanceof Number ? ((Number)type).longValue() : 0);

    return ""
         + className
         + ""
         + length
         + unscramble("");
  }

  /**
   * Checks for Java string values.
   */
  private boolean isString(Object value)
  {
    return value instanceof String;
  }

  /**
   * Format Java string values.
   */
  private String formatString(Object value)
  {
    return "" + value + "";
  }

  /**
   * Checks for Java URL values.
   */
  private boolean isUrl(Object value)
  {
    return value instanceof URL;
  }

  /**
   * Format Java URL values.
   */
  private String formatUrl(Object value)
  {
    return "" + ((URL)value).toExternalForm() + "";
  }

  /**
   * Decodes an obfuscated string literal by XOR-ing each character with a rotating key.
   *
   * @param value encoded value
   * @return unscrambled string
   */
  private static String unscramble(String value)
  {
    if (value.length() == 0) return value;
    char[] v = value.toCharArray();
    int len = v.length;
    int k = 0;
    do
    {
      switch (k % 5)
      {
      case 0:
        v[k] = (char)(v[k] ^ 0x09);
        break;
      case 1:
        v[k] = (char)(v[k] ^ 0x05);
        break;
      case 2:
        v[k] = (char)(v[k] ^ 0x7F);
        break;
      case 3:
        v[k] = (char)(v[k] ^ 0x0F);
        break;
      default:
        v[k] = (char)(v[k] ^ 0x78);
      }
      k++;
    }
    while (k < len);
    return new String(v);
  }
}
