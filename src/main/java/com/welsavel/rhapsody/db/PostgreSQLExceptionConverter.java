/*
 * Translates a JDBC SQLException into one of the program's DBExecutionException subclasses by
 * testing its SQLSTATE against a fixed series of class prefixes and exact codes, and throwing for
 * the first test that matches. A state that matches no test makes the method return normally
 * without throwing.
 */
package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBConnectionLostException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBDataTypeConversionException;
import com.welsavel.rhapsody.db.exception.DBDeadlockException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.db.exception.DBInvalidTransactionStateException;
import com.welsavel.rhapsody.db.exception.DBObjectNotFoundException;
import com.welsavel.rhapsody.db.exception.DBQueryException;
import com.welsavel.rhapsody.db.exception.SQLSyntaxException;

import java.sql.SQLException;

public class PostgreSQLExceptionConverter implements DBExceptionConverter {

  /**
   * Examines the passed SQLException, and for each state (as defined in our
   * system) will throw the corresponding manifest DBException.
   *
   * @param ex The SQLException being converted.
   * @throws DBExecutionException The appropriate specified exception re-thrown
   */
  public void convertSQLException(SQLException ex)
    throws DBExecutionException {

    String state = ex.getSQLState();

    // A null SQLSTATE matches no rule, so the method returns at once without throwing.
    if (state == null) {
      return;
    }

    // The startsWith tests map every code in a class to one exception, while the equals tests
    // target a single code; because the first matching test throws, an earlier prefix test takes
    // precedence over any later test it also covers.
    if (state.startsWith(decryptString(""))) {
      throw new DBConstraintViolationException(decryptString(""),ex);
    }
    if (state.startsWith(decryptString(""))) {
      throw new DBInvalidTransactionStateException(decryptString(""),ex);
    }
    if (state.equals(decryptString(""))) {
      throw new SQLSyntaxException(decryptString(""),ex);
    }
    if (state.equals(decryptString(""))) {
      throw new DBObjectNotFoundException(decryptString(""),ex);
    }
    if (state.equals(decryptString(""))) {
      throw new DBObjectNotFoundException(decryptString(""),ex);
    }
    if (state.startsWith(decryptString(""))) {
      throw new DBQueryException(decryptString(""),ex);
    }
    if (state.startsWith(decryptString(""))) {
      throw new DBDataTypeConversionException(decryptString(""),ex);
    }
    if (state.equals(decryptString(""))) {
      throw new DBDeadlockException(decryptString(""),ex);
    }
    if (state.startsWith(decryptString(""))) {
      throw new DBConnectionLostException(decryptString(""),ex);
    }
  }

  /**
   * Each literal is recovered by XOR-ing every character with the five-character key, cycling
   * through the key by position, so the output is the same length as the input.
   */
  private static String decryptString(String to) {
    char ac[] = to.toCharArray();
    for (int i = 0; i < ac.length;)
      ac[i] ^= "&P([j"
        .charAt(i++ % 5);

    return new String(ac);
  }

}
