/*
 * Tests DebugConnection, a wrapper around a JDBC Connection, using connections and loggers built
 * with java.lang.reflect.Proxy. failingConnection returns statements that throw a chosen
 * SQLException from every method whose name starts with execute. This lets the tests check that
 * each kind of failure becomes its Debug exception and keeps the failed statement, cause, SQL
 * state, error code and update counts. recordingLogger reports debug as enabled and collects what
 * is logged, so a test can count the messages with the wrapper's debug flag off and on.
 */
package com.welsavel.rhapsody.db.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welsavel.rhapsody.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DebugConnectionTest {
  /**
   * Every call on the returned object, which implements just the one interface given, goes to the
   * handler.
   */
  private static Object proxy(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(DebugConnectionTest.class.getClassLoader(),
                                  new Class[] {type}, handler);
  }

  /** A JDBC stand-in whose statements throw the given exception, if any, from every execute call. */
  private static Connection failingConnection(final SQLException failure) {
    final InvocationHandler statement = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the execute methods throw; addBatch, registerOutParameter and every other method
        // fall through to the default results below.
        if (failure != null && method.getName().startsWith("execute")) {
          throw failure;
        }
        Class type = method.getReturnType();
        // int results are 1 and boolean results are false, so execute and executeUpdate return
        // normally; every other type, including the int[] from executeBatch, is null.
        return type == int.class ? Integer.valueOf(1) : type == boolean.class ? Boolean.FALSE : null;
      }
    };
    return (Connection) proxy(Connection.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        Class type = method.getReturnType();
        // Methods that return a Statement type, such as createStatement, prepareStatement and
        // prepareCall, get a proxy of that exact type, so the result fits the method's declared
        // return type.
        if (Statement.class.isAssignableFrom(type)) {
          return proxy(type, statement);
        }
        return method.getName().equals("toString") ? "stand-in" : null;
      }
    });
  }

  private static Logger recordingLogger(final List<Object> messages) {
    return (Logger) proxy(Logger.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Because debug is reported as enabled, the wrapper's own flag is the only switch; the
        // first argument of each debug call is recorded.
        if (method.getName().equals("isDebugEnabled")) {
          return Boolean.TRUE;
        }
        if (method.getName().equals("debug")) {
          messages.add(args[0]);
        }
        return null;
      }
    });
  }

  @Test
  public void preparedStatementErrorIsConvertedWithItsStatement() throws Exception {
    SQLException original = new SQLException("duplicate key", "23000", 42);
    DebugConnection connection = new DebugConnection(failingConnection(original), false);
    PreparedStatement statement = connection.prepareStatement("UPDATE t SET a = ? WHERE b = ?");
    try {
      statement.executeUpdate();
      fail();
    }
    catch (DebugSQLException e) {
      // The exception points to the wrapper's statement, not the proxy beneath it. It copies state
      // 23000 and code 42 from the original, which it keeps as its cause.
      assertSame(statement, e.getFailedStatement());
      assertSame(original, e.getCause());
      assertEquals("23000", e.getSQLState());
      assertEquals(42, e.getErrorCode());
      assertTrue(e.getMessage().startsWith("duplicate key"));
    }
  }

  @Test
  public void truncationAndBatchFailuresKeepTheirKinds() throws Exception {
    // A DataTruncation is itself an SQLException, yet it must come out as DebugDataTruncation.
    DataTruncation truncation = new DataTruncation(2, true, false, 10, 5);
    Statement statement = new DebugConnection(failingConnection(truncation), false).createStatement();
    try {
      statement.executeUpdate("INSERT INTO t VALUES ('long')");
      fail();
    }
    catch (DebugDataTruncation expected) {
    }

    // The update counts 1 and EXECUTE_FAILED must come through the conversion unchanged.
    BatchUpdateException batch = new BatchUpdateException("batch", "40001", 7, new int[] {1, Statement.EXECUTE_FAILED});
    statement = new DebugConnection(failingConnection(batch), false).createStatement();
    statement.addBatch("DELETE FROM t");
    try {
      statement.executeBatch();
      fail();
    }
    catch (DebugBatchUpdateException e) {
      assertSame(statement, e.getFailedStatement());
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
    }
  }

  @Test
  public void executedSqlIsLoggedOnlyInDebugMode() throws Exception {
    Connection stub = failingConnection(null);
    List<Object> logged = new ArrayList<Object>();
    DebugConnection quiet = new DebugConnection(stub, false);
    quiet.setLogger(recordingLogger(logged));
    quiet.createStatement().execute("SELECT 1");
    // With the flag false nothing is logged, even though the logger reports debug as enabled.
    assertTrue(logged.isEmpty());

    DebugConnection debug = new DebugConnection(stub, true);
    debug.setLogger(recordingLogger(logged));
    debug.createStatement().execute("SELECT 2");
    assertEquals(1, logged.size());
    assertTrue(logged.get(0).toString().contains("SELECT 2"));
    PreparedStatement prepared = debug.prepareStatement("DELETE FROM t");
    prepared.executeUpdate();
    assertEquals(2, logged.size());
    assertTrue(logged.get(1).toString().contains("DELETE FROM t"));

    Statement batches = debug.createStatement();
    batches.addBatch("DELETE FROM a");
    batches.executeBatch();
    batches.addBatch("DELETE FROM b");
    batches.executeBatch();
    // Messages 0 and 1 came from SELECT 2 and the prepared DELETE, so with one message per batch
    // the message at index 3 belongs to the second executeBatch.
    assertTrue(logged.get(3).toString().contains("DELETE FROM b"));
  }

  @Test
  public void namedOutParameterIsShownWithItsRegistration() throws Exception {
    CallableStatement call = new DebugConnection(failingConnection(null), false).prepareCall("{call total(?)}");
    call.registerOutParameter("Total", Types.INTEGER);
    // An OUT parameter registered by name rather than by position must still appear in the
    // statement's text.
    assertTrue(call.toString().contains("Total"));
  }
}
