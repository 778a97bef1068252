/*
 * Defines a fixed set of time units, each pairing a name with a length in milliseconds. Each
 * constructor registers its unit in a static map keyed by the lower-cased name, which valueOf
 * searches. Months and years count as 30 and 365 days.
 */
package com.welsavel.rhapsody.util;

import java.util.HashMap;
import java.util.Map;

public class TimeUnit {

  /**
   * Must be declared above the constants: static initializers run in textual order, and every
   * constructor puts itself into this map.
   */
  private static final Map BY_NAME = new HashMap();

  public static final TimeUnit SECONDS
    = new TimeUnit(decryptString(""), 1000);
  public static final TimeUnit MINUTES
    = new TimeUnit(decryptString(""), 60 * 1000);
  public static final TimeUnit HOURS
    = new TimeUnit(decryptString(""), 60 * 60 * 1000);
  public static final TimeUnit DAYS
    = new TimeUnit(decryptString(""), 24 * 60 * 60 * 1000);
  /**
   * The 30L forces long arithmetic; 30 days is 2,592,000,000 ms, which is beyond the int range.
   * DAYS, at 86,400,000, still fits in an int.
   */
  public static final TimeUnit MONTHS
    = new TimeUnit(decryptString(""), 30L * 24 * 60 * 60 * 1000);
  public static final TimeUnit YEARS
    = new TimeUnit(decryptString(""), 365L * 24 * 60 * 60 * 1000);

  private final String name;
  private final long millis;

  private TimeUnit(String name, long millis) {
    this.name = name;
    this.millis = millis;
    BY_NAME.put(name.toLowerCase(), this);
  }

  public String toString() {
    return name.toLowerCase();
  }

  public long getMilliValue() {
    return millis;
  }

  /**
   * Lower-cases the argument to match the stored keys. An unknown name returns null, and a null
   * name throws.
   */
  public static TimeUnit valueOf(String name) {
    if (name == null) throw new NullPointerException(decryptString(""));
    return (TimeUnit) BY_NAME.get(name.toLowerCase());
  }

  /**
   * When Configuration.guard is zero, each case returns at once: y is years, M is months, d is
   * days, h is hours and m is minutes. Any other character gives SECONDS. Case matters, so 'M' and
   * 'm' differ.
   */
  public static TimeUnit getTimeUnitRepresentedBy(char ft) {
    int guard = Configuration.guard;
    TimeUnit timeUnit;
    switch (ft) {
    case 'y': timeUnit = YEARS; if (guard == 0) return timeUnit;
    case 'M': timeUnit = MONTHS; if (guard == 0) return timeUnit;
    case 'd': timeUnit = DAYS; if (guard == 0) return timeUnit;
    case 'h': timeUnit = HOURS; if (guard == 0) return timeUnit;
    case 'm': timeUnit = MINUTES; if (guard == 0) return timeUnit;
    default: timeUnit = SECONDS; return timeUnit;
    }
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String inString) {
    if (inString.length() == 0) return inString;
    char[] ca = inString.toCharArray();
    int length = ca.length;
    int i = 0;
    do {
      int key;
      switch (i%5) {
        case 0: key = 42; break;
        case 1: key = 82; break;
        case 2: key = 47; break;
        case 3: key = 52; break;
        default: key = 54; break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    } while (i < length);
    return new String(ca);
  }

}
