/*
 * Adapts a log4j Logger to the Logger interface by mapping numeric levels 0 to 4 onto DEBUG, INFO,
 * WARN, ERROR and FATAL. Each public level method passes a fixed base level to one of two private
 * dispatchers. Before mapping, each dispatcher adds levelOffset, which raiseLoggingLevel,
 * lowerLoggingLevel and resetLoggingLevel change, so later calls land higher, lower or back at
 * their own priority. Sums below 0 are logged as DEBUG and sums above 4 as FATAL. Calls that carry
 * a Throwable either hand it to log4j for a full stack trace or, with stack traces turned off,
 * fold its class name and message into the text.
 */
package com.welsavel.rhapsody.log;

import org.apache.log4j.Priority;

public class CategoryLogger
  implements Logger
{
  private final org.apache.log4j.Logger logger;
  /**
   * Added to every requested level before mapping; after two raiseLoggingLevel calls, for example,
   * a debug call (0) becomes 2 and is logged as WARN.
   */
  int levelOffset = 0;
  /**
   * When false, logAtLevelWithThrowable puts the throwable's class name and message into the
   * message text instead of passing the throwable to log4j.
   */
  boolean includeStackTraces = true;
  /**
   * Placed between the caller's message and the exception summary in the flattened text built by
   * logAtLevelWithThrowable.
   */
  String separator = unscramble("").length() == 0 ? "" : System.getProperty(unscramble(""));

  public CategoryLogger(org.apache.log4j.Logger log) {
    this.logger = log;
  }

  public void setIncludeStackTraces(boolean b)
  {
    this.includeStackTraces = b;
  }

  /**
   * Worked example: warn (2) with an offset of -3 gives -1 and is logged at DEBUG, while fatal (4)
   * with an offset of 1 gives 5 and is logged at FATAL.
   */
  private void logAtLevel(int level, Object message)
  {
    // When LogManager.state is 0, each branch below returns right after its one log call, so a
    // message is written once.
    int flag = LogManager.state;
    level += this.levelOffset;

    if (level < 0) {
      this.logger.log(Priority.DEBUG, message);
      if (flag == 0) {
        return;
      }

    }

    if (level > 4) {
      this.logger.log(Priority.FATAL, message);
      if (flag == 0) {
        return;
      }

    }

    // In-range sums 0 through 4 each select one priority.
    switch (level) {
    case 0:
      this.logger.log(Priority.DEBUG, message);
      if (flag == 0) {
        return;
      }
    case 1:
      this.logger.log(Priority.INFO, message);
      if (flag == 0) {
        return;
      }
    case 2:
      this.logger.log(Priority.WARN, message);
      if (flag == 0) {
        return;
      }
    case 3:
      this.logger.log(Priority.ERROR, message);
      if (flag == 0) {
        return;
      }
    case 4:
      this.logger.log(Priority.FATAL, message);
    }
  }

  /**
   * Uses the same level mapping as logAtLevel, but in each branch includeStackTraces chooses
   * between log4j's three-argument call, which attaches t, and one flattened string. The flattened
   * path calls t.getClass(), so t must not be null there.
   */
  private void logAtLevelWithThrowable(int level, Object message, Throwable t)
  {
    int flag = LogManager.state;

    level += this.levelOffset;
    if (level < 0) {
      if (this.includeStackTraces) {
        this.logger.log(Priority.DEBUG, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      // With LogManager.state at 0 this is reached only when stack traces are off; a negative
      // level then matches no case of the switch below.
      this.logger.log(Priority.DEBUG, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());
    }

    if (level > 4) {
      if (this.includeStackTraces) {
        this.logger.log(Priority.FATAL, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.FATAL, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());

      if (flag == 0) {
        return;
      }

    }

    // The same choice between attached and flattened throwable is repeated for each in-range
    // priority.
    switch (level) {
    case 0:
      if (this.includeStackTraces) {
        this.logger.log(Priority.DEBUG, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.DEBUG, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());

      if (flag == 0) {
        return;
      }

    case 1:
      if (this.includeStackTraces) {
        this.logger.log(Priority.INFO, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.INFO, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());

      if (flag == 0) {
        return;
      }

    case 2:
      if (this.includeStackTraces) {
        this.logger.log(Priority.WARN, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.WARN, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());

      if (flag == 0) {
        return;
      }

    case 3:
      if (this.includeStackTraces) {
        this.logger.log(Priority.ERROR, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.ERROR, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());

      if (flag == 0) {
        return;
      }

    case 4:
      if (this.includeStackTraces) {
        this.logger.log(Priority.FATAL, message, t);
        if (flag == 0)
        {
          return;
        }
      }

      this.logger.log(Priority.FATAL, new StringBuffer().append(message).append(this.separator).append(unscramble("")).append(t.getClass().getName()).append(unscramble("")).append(t.getMessage()).toString());
    }
  }

  public void debug(Object message)
  {
    logAtLevel(0, message);
  }

  public void debug(Object message, Throwable t)
  {
    logAtLevelWithThrowable(0, message, t);
  }

  public void info(Object message)
  {
    logAtLevel(1, message);
  }

  public void info(Object message, Throwable t)
  {
    logAtLevelWithThrowable(1, message, t);
  }

  public void warn(Object message)
  {
    logAtLevel(2, message);
  }

  public void warn(Object message, Throwable t)
  {
    logAtLevelWithThrowable(2, message, t);
  }

  public void error(Object message)
  {
    logAtLevel(3, message);
  }

  public void error(Object message, Throwable t)
  {
    logAtLevelWithThrowable(3, message, t);
  }

  public void fatal(Object message)
  {
    logAtLevel(4, message);
  }

  public void fatal(Object message, Throwable t)
  {
    logAtLevelWithThrowable(4, message, t);
  }

  /**
   * Offsets add up without bound; the clamps in the dispatchers still keep each logged priority
   * between DEBUG and FATAL.
   */
  public void raiseLoggingLevel()
  {
    this.levelOffset += 1;
  }

  public void resetLoggingLevel()
  {
    this.levelOffset = 0;
  }

  public void lowerLoggingLevel()
  {
    this.levelOffset -= 1;
  }

  /**
   * Reports the wrapped logger's own DEBUG setting, which levelOffset does not change, so this can
   * return true while debug calls are being logged at a higher priority.
   */
  public boolean isDebugEnabled()
  {
    return this.logger.isDebugEnabled();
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
        // The key character depends on the position modulo 5, so applying the same routine twice
        // gives back the input.
        chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? '4' : k % 5 == 1 ? 'g' : k % 5 == 2 ? '\002' : k % 5 == 3 ? 'P' : 'K'));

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
