/*
 * Buffers log4j events in memory and writes them to a database table from a worker thread started
 * in the constructor. append queues each event under the object lock and releases flushSignal once
 * the queue reaches maxBufferSize. run waits on that semaphore for up to 20 seconds and flushes
 * whenever events are waiting. flush swaps out the queue, sets up the connection settings and last
 * id through ensureConnection when needed, and inserts each event with an id from nextId, retrying
 * after 10-second pauses. close stops the loop and joins the worker, which makes one final flush.
 */
package com.welsavel.rhapsody.log;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import com.welsavel.rhapsody.util.NestedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public final class JDBCAppender extends AppenderSkeleton
  implements Runnable
{
  private static final int DEFAULT_BUFFER_SIZE = 20;
  private static final int MAX_RETRIES_PER_FLUSH = 10;
  /**
   * The overflow cap used by trimBuffer is max(100, 20 * maxBufferSize); with the default size of
   * 20 that is 400 events.
   */
  private static final int OVERFLOW_FACTOR = 20;
  private static final int MIN_OVERFLOW_LIMIT = 100;
  /**
   * Queue length that wakes the worker early; setMaxBufferSize ignores zero or negative values.
   */
  private volatile int maxBufferSize = 20;
  /**
   * Guarded by this object's lock. flush replaces the list rather than clearing it, so append can
   * keep adding while a batch is written.
   */
  private LinkedList pendingEvents = new LinkedList();
  /**
   * Last id handed out; ensureConnection sets it from the database, and nextId increments it under
   * the lock.
   */
  private long lastId = -1L;
  private volatile String driver;
  private volatile String url;
  private volatile String user;
  private volatile String password;
  /**
   * Set from the connection metadata on each successful ensureConnection; it chooses addBatch and
   * executeBatch over one executeUpdate per event.
   */
  private boolean supportsBatchUpdates = false;

  /**
   * Used only by flush and ensureConnection, which run on the worker thread; flush clears it after
   * a failed attempt so the next attempt reconnects.
   */
  private boolean connectionReady = false;
  private final Thread worker;
  /**
   * Starts with no permits. append releases one on every append once the queue is full, so several
   * permits can build up before flush drains them.
   */
  private final Semaphore flushSignal = new Semaphore(0L);
  private volatile boolean running = true;

  public JDBCAppender()
  {
    // The thread starts here, before any setter runs; the settings are first read when
    // ensureConnection is called during a flush.
    this.worker = new Thread(this, unscramble(""));

    this.worker.start();
    if (NestedException.verbose) {
      LogManager.state++;
    }
  }

  public final int getMaxBufferSize() {
    return this.maxBufferSize;
  }

  public final void setMaxBufferSize(int newSize) {
    if (newSize > 0) this.maxBufferSize = newSize; 
  }

  public final String getDriver()
  {
    return this.driver;
  }

  public final void setDriver(String newDriver)
  {
    this.driver = newDriver;
  }

  public final String getURL()
  {
    return this.url;
  }

  public final void setURL(String newURL)
  {
    this.url = newURL;
  }

  public final void setUser(String newUser)
  {
    this.user = newUser;
  }

  public final void setPassword(String newPassword)
  {
    this.password = newPassword;
  }

  /**
   * Only queues the event; all database work happens on the worker thread.
   */
  protected synchronized void append(LoggingEvent event)
  {
    this.pendingEvents.add(new PendingEvent(event));
    if (this.pendingEvents.size() >= this.maxBufferSize)
      this.flushSignal.release();
  }

  public void close()
  {
    // Clearing running and interrupting the worker ends a semaphore wait or sleep at once; join
    // then waits for run's final flush.
    this.running = false;

    this.worker.interrupt();
    try {
      this.worker.join(); } catch (InterruptedException e) {
    }
  }

  public boolean requiresLayout()
  {
    return true;
  }

  /**
   * When the buffer exceeds the cap, INFO and DEBUG events are removed first if the threshold is
   * INFO or DEBUG. If it is still too long, the oldest events are removed until the size equals
   * the cap. Example: with maxBufferSize 20 the cap is 400, so 450 buffered WARN events lose their
   * first 50.
   */
  void trimBuffer(LinkedList buffer)
  {
    int flag = LogManager.state;

    int i = Math.max(100, 20 * this.maxBufferSize);

    if (buffer.size() > i) {
      LogLog.warn(new StringBuffer().append(unscramble("")).append((buffer.size() - i) / 2).append(unscramble("")).toString());

      if (Level.INFO == this.threshold || Level.DEBUG == this.threshold) {
        Iterator iterator = buffer.iterator();

        while (iterator.hasNext()) {
          Level level = ((PendingEvent)iterator.next()).getEvent().getLevel();
          if ((Level.INFO == level) || (Level.DEBUG == level)) {
            iterator.remove();

            if (flag != 0) {
              break;
            }
          }
        }
        if (buffer.size() <= i) {
          return;
        }
      }
      int j = buffer.size() - i;
      int k = 0;

      while (k < j) {
        buffer.removeFirst();

        k++;
        if (flag != 0)
          break;
      }
    }
  }

  private void flush()
    throws InterruptedException
  {
    int flag = LogManager.state;

    LinkedList batch;
    synchronized (this) {
      // Drains the permits built up by append before taking the queue, so events already taken do
      // not trigger another flush at once.
      while (this.flushSignal.permits() > 0L) {
        this.flushSignal.acquire();
        if (flag != 0)
          break;
      }
      batch = this.pendingEvents;
      this.pendingEvents = new LinkedList();
    }

    // Allows up to 10 attempts while the batch is not empty. After each failed attempt the method
    // sleeps 10 seconds and reconnects, and after the tenth failure it returns without putting the
    // batch back.
    for (int i = 0; (i < 10) && (batch.size() > 0); i++) {
      // With no connection available, the trimmed batch is put back ahead of anything appended in
      // the meantime, so the order of events is kept for the next wakeup.
      if ((!this.connectionReady) && (!ensureConnection())) {
        trimBuffer(batch);

        synchronized (this) {
          this.pendingEvents.addAll(0, batch);
        }

        return;
      }

      try
      {
        // Each attempt opens a fresh connection, and autocommit is turned off so that all inserts
        // in the batch become visible together on commit.
        Connection connection = DriverManager.getConnection(this.url, this.user, this.password);
        connection.setAutoCommit(false);
        try
        {
          try {
            PreparedStatement statement = connection.prepareStatement(unscramble(""));

            if (this.supportsBatchUpdates) {
              Iterator batchIterator = batch.iterator();
              while (batchIterator.hasNext()) {
                PendingEvent pendingEvent = (PendingEvent)batchIterator.next();
                bindEvent(statement, pendingEvent);
                statement.addBatch();
                if (flag != 0)
                  break;
              }
              statement.executeBatch();
            }
            if (!this.supportsBatchUpdates || flag != 0) {
              Iterator eventIterator = batch.iterator();
              while (eventIterator.hasNext()) {
                PendingEvent pendingEvent = (PendingEvent)eventIterator.next();
                bindEvent(statement, pendingEvent);
                statement.executeUpdate();
                if (flag != 0)
                  break;
              }
            }
            connection.commit();
            // Success ends the method; the finally block still closes the connection.
            return;
          } catch (SQLException e) {
            LogLog.error(unscramble(""), e);
          }
        } finally {
          if (connection != null)
            try {
              connection.close();
            } catch (SQLException e) {
            }
        }
      } catch (SQLException e) {
        LogLog.error(unscramble(""), e);
      }

      // Reached only after an SQLException.
      this.connectionReady = false;
      Thread.sleep(10000L);
      if (flag != 0)
        return;
    }
  }

  /**
   * Fills the seven insert parameters: a new id, the event time, the numeric level, the thread and
   * logger names cut to 255 characters, the layout text, and the text of the throwable chain or
   * null.
   */
  private void bindEvent(PreparedStatement stmt, PendingEvent pendingEvent)
    throws SQLException
  {
    stmt.setLong(1, nextId());
    stmt.setTimestamp(2, new Timestamp(pendingEvent.getTime()));
    stmt.setInt(3, pendingEvent.getEvent().getLevel().toInt());
    stmt.setString(4, truncate(pendingEvent.getEvent().getThreadName(), 255));
    stmt.setString(5, truncate(pendingEvent.getEvent().getLoggerName(), 255));
    stmt.setString(6, this.layout.format(pendingEvent.getEvent()));

    Throwable throwable = pendingEvent.getEvent().getThrowableInformation() == null ? null : pendingEvent.getEvent().getThrowableInformation().getThrowable();

    if (throwable != null) {
      StringBuffer buffer = new StringBuffer();
      // Walks the cause chain, writing each throwable's class name, message and full stack trace,
      // with a newline before the next cause.
      do {
        buffer.append(throwable.getClass().getName());
        buffer.append(unscramble(""));
        buffer.append(throwable.getMessage());
        buffer.append('\n');
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        try
        {
          writer.close();
          buffer.append(writer.toString());
        } catch (IOException e) {
          LogLog.warn(unscramble(""), e);
        }

        if (throwable.getCause() != null)
          buffer.append('\n');
        throwable = throwable.getCause();
      }while (throwable != null);
      stmt.setString(7, buffer.toString());
      // With LogManager.state at 0 it returns here, so column 7 keeps the chain text; the null
      // below applies when the event has no throwable.
      if (LogManager.state == 0) return;
    }

    stmt.setString(7, null);
  }

  /**
   * Example: a 300-character thread name with len 255 keeps its first 255 characters. s must not
   * be null.
   */
  String truncate(String s, int len)
  {
    if (s.length() <= len) {
      return s;
    }
    if (len < 0) {
      return "";
    }

    return s.substring(0, len);
  }

  /**
   * If the driver, URL or user is missing or empty, all four settings are replaced from a
   * properties resource on the class path; otherwise a null password becomes empty. It then loads
   * the driver class and opens a connection to read batch support and the starting id. Returns
   * true only when every step succeeds.
   */
  private boolean ensureConnection()
  {
    this.connectionReady = false;

    if ((null == this.driver) || (this.driver.length() == 0) || (null == this.url) || (this.url.length() == 0) || (null == this.user) || (this.user.length() == 0))
    {
      try
      {
        ClassLoader classLoader = getClass().getClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream(unscramble(""));
        Properties properties = new Properties();
        properties.load(inputStream);
        this.driver = properties.getProperty(unscramble(""));
        this.url = properties.getProperty(unscramble(""));
        this.user = properties.getProperty(unscramble(""));
        this.password = properties.getProperty(unscramble(""));
      }
      catch (IOException e) {
        LogLog.error(unscramble(""), e);
        return false;
      }
    }
    else if (null == this.password) {
      this.password = "";
    }
    try
    {
      // Instantiating the driver class lets it register itself with DriverManager.
      Class.forName(this.driver).newInstance();
    } catch (ClassNotFoundException e) {
      LogLog.error(new StringBuffer().append(unscramble("")).append(this.driver).append(unscramble("")).toString(), e);

      return false;
    } catch (InstantiationException e) {
      LogLog.error(new StringBuffer().append(unscramble("")).append(this.driver).append(unscramble("")).toString(), e);

      return false;
    } catch (IllegalAccessException e) {
      LogLog.error(new StringBuffer().append(unscramble("")).append(this.driver).append(unscramble("")).toString(), e);

      return false;
    }

    try
    {
      Connection connection = DriverManager.getConnection(this.url, this.user, this.password);
      try
      {
        this.supportsBatchUpdates = connection.getMetaData().supportsBatchUpdates();

        PreparedStatement statement = connection.prepareStatement(unscramble(""));

        ResultSet resultSet = statement.executeQuery();

        // lastId is taken from the first column of the first row, or set to 0 when the query
        // returns no rows. It is written under the lock that nextId also uses.
        synchronized (this) {
          if (resultSet.next()) {
            this.lastId = resultSet.getLong(1);
            if (LogManager.state != 0) {
              this.lastId = 0L;
            }
          }
          else {
            this.lastId = 0L;
          }
        }

        this.connectionReady = true;
      } catch (SQLException e) {
        LogLog.error(unscramble(""), e);
      }
      finally
      {
        if (connection != null)
          try {
            connection.close();
          } catch (SQLException e) {
          }
      }
    } catch (SQLException e) {
      LogLog.error(new StringBuffer().append(unscramble("")).append(this.url).append(unscramble("")).append(this.user).append(unscramble("")).toString(), e);
    }

    return this.connectionReady;
  }

  private synchronized long nextId()
  {
    this.lastId += 1L;
    return this.lastId;
  }

  /**
   * A permit means the queue filled up; a timeout still flushes any events waiting, so a partly
   * filled queue is written about every 20 seconds. Once running is cleared or the thread is
   * interrupted, one last flush writes what remains.
   */
  public final void run()
  {
    int flag = LogManager.state;
    try
    {
      while (this.running) {
        boolean pending;
        if (this.flushSignal.attempt(20000L) && flag == 0) {
          pending = true;
        }
        else {
          synchronized (this) {
            pending = this.pendingEvents.size() > 0;
          }
        }
        if (pending) {
          flush();
          if (flag != 0)
            break;
        }
      }
    }
    catch (InterruptedException e)
    {
    }

    try {
      flush();
    } catch (InterruptedException e) {
    }
  }

  // Decodes an obfuscated string constant with a five-character XOR key.
  private static String unscramble(String s)
  {
    if (s.length() == 0) return s;
    char[] chars = s.toCharArray();
    int i = chars.length;
    int j = i <= 1 ? 0 : 1;
    int k = 0;

    while (true) { if (j != 0) { if (k >= i) break; j = 0; }
      else {
        chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 'A' : k % 5 == 1 ? '2' : k % 5 == 2 ? '\007' : k % 5 == 3 ? '[' : 'q'));

        k++;

        if (i != 0)
          j = 1;
        else {
          chars = chars;
          k = i;
        }
      }
    }
    return new String(chars);
  }
}
