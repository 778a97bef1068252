/*
 * Writes each log4j event to standard output, formatting it with the PatternLayout set in the
 * constructor. When that layout does not render throwables, the event's stack trace lines are
 * added one per line. The whole text then goes out in one print call.
 */
package com.welsavel.rhapsody.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class ConsolAppender extends AppenderSkeleton
{
  public ConsolAppender()
  {
    this.layout = new PatternLayout(unscramble(""));
  }

  public boolean requiresLayout()
  {
    // Returning false means configuration does not have to supply a layout, since the constructor
    // already set one.
    return false;
  }

  protected void append(LoggingEvent loggingEvent)
  {
    StringBuffer buffer = new StringBuffer(this.layout.format(loggingEvent));

    // A layout that ignores throwables leaves the trace out of its output, so it is added here.
    if (this.layout.ignoresThrowable()) {
      String[] throwableLines = loggingEvent.getThrowableStrRep();
      if (throwableLines != null) {
        int i = 0;

        while (true) { if (i >= throwableLines.length) break;
          buffer.append(throwableLines[i]);
          buffer.append('\n');
          i++;
          if (LogManager.state != 0)
            break;
        }
      }
    }
    System.out.print(buffer.toString());
  }

  public void close()
  {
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
        chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 'G' : k % 5 == 1 ? '\032' : k % 5 == 2 ? 'L' : k % 5 == 3 ? ';' : 's'));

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
