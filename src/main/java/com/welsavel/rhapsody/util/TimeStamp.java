/*
 * Extends java.sql.Timestamp with static helpers that turn time strings into epoch milliseconds
 * and milliseconds into fixed-width text, written digit by digit into shared char buffers. Parsing
 * and formatting share static formats, a calendar and the buffers, so both methods synchronize on
 * the class. The two getCurrent methods keep the last string per layout and reuse it while the
 * clock millisecond is unchanged.
 */
package com.welsavel.rhapsody.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeStamp extends Timestamp {
  /**
   * SimpleDateFormat instances are not thread-safe, so they are used only inside the synchronized
   * parseTime.
   */
  private static SimpleDateFormat primaryFormat = new SimpleDateFormat(decryptString(""));
  private static SimpleDateFormat secondaryFormat = new SimpleDateFormat(decryptString(""));
  private static CalendarClock calendar = new CalendarClock(null);
  /**
   * Reused output templates: formatting overwrites only the digit positions, so the other
   * characters of each buffer appear unchanged in every result.
   */
  private static char colonBuffer[] = decryptString("").toCharArray();
  private static char dashBuffer[] = decryptString("").toCharArray();
  private static final char DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  private static long lastColonMillis = 0;
  private static long lastDashMillis = 0;
  private static String lastColonStamp = null;
  private static String lastDashStamp = null;

  public TimeStamp() {
    super(System.currentTimeMillis());
  }

  public TimeStamp(long milliseconds) {
    super(milliseconds);
  }

  /**
   * Tries three readings in order: a plain decimal count of milliseconds, then the primary
   * pattern, then the secondary one. Example: "1500" returns 1500 without touching either format.
   * Returns -1 when none parses.
   */
  public static synchronized long parseTime(String s) {
    try {
      return Long.valueOf(s).longValue();
    } catch(NumberFormatException nfe){
    }
    try {
      return primaryFormat.parse(s).getTime();
    } catch(ParseException pe){
    }
    try {
      return secondaryFormat.parse(s).getTime();
    } catch(ParseException pe){
    }
    return -1;
  }

  /**
   * Splits each calendar field into decimal digits at fixed positions 0 to 22. Positions 4, 7, 10,
   * 13, 16 and 19 are never written. Example: 2024-03-05 07:08:09.045 writes 2,0,2,4 then 0,3,
   * 0,5, 0,7, 0,8, 0,9 and 0,4,5. The year must be 0 to 9999 for year/1000 to index DIGITS. new
   * String copies the buffer, so returned strings do not change on later calls.
   */
  public static synchronized String timeStampStringFormat(long milliseconds, boolean dashFormat) {
    int guard = Configuration.guard;
    char[] ca;
    if (dashFormat) ca = dashBuffer;
    else ca = colonBuffer;
    int year, month, day, hour, minute, second, millisecond;
    calendar.mySetTime(milliseconds);
    year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts from zero, so January becomes 1.
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    second = calendar.get(Calendar.SECOND);
    millisecond = calendar.get(Calendar.MILLISECOND);
    ca[0] = DIGITS[year/1000];
    ca[1] = DIGITS[(year/100)%10];
    ca[2] = DIGITS[(year/10)%10];
    ca[3] = DIGITS[year%10];
    ca[5] = DIGITS[month/10];
    ca[6] = DIGITS[month%10];
    ca[8] = DIGITS[day/10];
    ca[9] = DIGITS[day%10];
    ca[11] = DIGITS[hour/10];
    ca[12] = DIGITS[hour%10];
    ca[14] = DIGITS[minute/10];
    ca[15] = DIGITS[minute%10];
    ca[17] = DIGITS[second/10];
    ca[18] = DIGITS[second%10];
    ca[20] = DIGITS[(millisecond/100)%10];
    ca[21] = DIGITS[(millisecond/10)%10];
    ca[22] = DIGITS[millisecond%10];
    String s = new String(ca);
    if (guard != 0) NestedException.verbose = !NestedException.verbose;
    return s;
  }

  /**
   * A second call within the same millisecond returns the cached string without formatting again.
   */
  public static String getCurrentColonTimeStamp() {
    long currentMillis = System.currentTimeMillis();
    if (currentMillis != lastColonMillis) {
      lastColonStamp = timeStampStringFormat(currentMillis, false);
      lastColonMillis = currentMillis;
    }
    return lastColonStamp;
  }

  public static String getCurrentDashFormattedTimeStamp() {
    long currentMillis = System.currentTimeMillis();
    if (currentMillis != lastDashMillis) {
      lastDashStamp = timeStampStringFormat(currentMillis, true);
      lastDashMillis = currentMillis;
    }
    return lastDashStamp;
  }

  public String toString() {
    return timeStampStringFormat(getTime(), false);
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
        case 0: key = 101; break;
        case 1: key = 21; break;
        case 2: key = 124; break;
        case 3: key = 5; break;
        default: key = 43; break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    } while (i < length);
    return new String(ca);
  }

}
