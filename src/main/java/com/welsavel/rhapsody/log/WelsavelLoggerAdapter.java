/*
 * Adapts one of the package's Logger objects to the Welsavel 3 WelsavelLogger interface, so that
 * messages from the Welsavel kernel reach the Rhapsody log. Each logging call is forwarded to the
 * wrapped Logger unchanged. Each is*Enabled check instead compares the priority held by the
 * RhapsodyWelsavelLogger factory that created the adapter. Every adapter from one factory
 * therefore reports the same enabled levels.
 */
package com.welsavel.rhapsody.log;

import com.orion.welsavel3.WelsavelLogger;
import com.welsavel.rhapsody.util.NestedException;

import org.apache.log4j.Priority;

/**
   This class converts from Logger instances to WelsavelLogger
   object. It is intended for internal use in this package only.
*/

class WelsavelLoggerAdapter implements WelsavelLogger {

   /**
    * Receives every message, whatever the factory priority is.
    */
   private final Logger logger;
   /**
    * Used only to read its priority through RhapsodyWelsavelLogger.getPriority, never to create
    * loggers.
    */
   private final RhapsodyWelsavelLogger factory;

   WelsavelLoggerAdapter(RhapsodyWelsavelLogger factory, Logger logger) {
      this.factory = factory;
      this.logger = logger;
   }

   // == Interface methods ==================================================
   //

   public void debug(String s) {
      // Forwarded without consulting isDebugEnabled, so the factory priority does not hold these
      // calls back here; the same holds for the info, warn, error and fatal overloads.
      this.logger.debug(s);
   }

   public void debug(String s, Throwable thr) {
      this.logger.debug(s, thr);
   }

   public boolean isDebugEnabled() {
      // A level counts as enabled when the factory priority equals it or lies below it. For
      // example, with the factory priority DEBUG (as LogManager installs it), DEBUG.equals(DEBUG)
      // gives true. For INFO, DEBUG.isGreaterOrEqual(INFO) is false, and its negation gives true,
      // so every level reports enabled.
      return
        (RhapsodyWelsavelLogger.getPriority(factory).equals(Priority.DEBUG)) ||
         (!RhapsodyWelsavelLogger.getPriority(factory).isGreaterOrEqual(Priority.DEBUG));
   }

   public void info(String s) {
      this.logger.info(s);
   }

   public void info(String s, Throwable thr) {
      this.logger.info(s, thr);
   }

   public boolean isInfoEnabled() {
      // Same rule as isDebugEnabled. A factory priority of WARN is not below INFO and is not equal
      // to it, so this returns false.
      return
         (RhapsodyWelsavelLogger.getPriority(factory).equals(Priority.INFO)) ||
         (!RhapsodyWelsavelLogger.getPriority(factory).isGreaterOrEqual(Priority.INFO));
   }

   public void warn(String s) {
      this.logger.warn(s);
   }

   public void warn(String s, Throwable thr) {
      this.logger.warn(s, thr);
   }

   public boolean isWarnEnabled() {
      return
         (RhapsodyWelsavelLogger.getPriority(factory).equals(Priority.WARN)) ||
         (!RhapsodyWelsavelLogger.getPriority(factory).isGreaterOrEqual(Priority.WARN));
   }

   public void error(String s) {
      this.logger.error(s);
   }

   public void error(String s, Throwable thr) {
      this.logger.error(s, thr);
   }

   public boolean isErrorEnabled() {
      return
       (RhapsodyWelsavelLogger.getPriority(factory).equals(Priority.ERROR)) ||
       (!RhapsodyWelsavelLogger.getPriority(factory).isGreaterOrEqual(Priority.ERROR));
   }

   public void fatal(String s) {
      this.logger.fatal(s);
   }

   public void fatal(String s, Throwable thr) {
      this.logger.fatal(s, thr);
   }

   public boolean isFatalEnabled() {
      return
       (RhapsodyWelsavelLogger.getPriority(factory).equals(Priority.FATAL)) ||
       (!RhapsodyWelsavelLogger.getPriority(factory).isGreaterOrEqual(Priority.FATAL));
   }

   public String toString() {
      // Delegates so the adapter prints exactly as the wrapped logger does.
      return this.logger.toString();
   }

   public void printPriorities() {
      // The flag is read once, before any output, so a change to it made while printing does not
      // affect the toggle below.
      int flag = LogManager.toggleFlag;
      Priority who = Priority.DEBUG;
      // Prints a five-by-five grid: each block fixes one priority and compares it against DEBUG,
      // INFO, WARN, ERROR and FATAL in turn, with a blank line after each block.
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.DEBUG));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.INFO));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.WARN));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.ERROR));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.FATAL));
      System.out.println();
      who = Priority.INFO;
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.DEBUG));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.INFO));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.WARN));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.ERROR));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.FATAL));
      System.out.println();
      who = Priority.WARN;
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.DEBUG));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.INFO));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.WARN));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.ERROR));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.FATAL));
      System.out.println();
      who = Priority.ERROR;
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.DEBUG));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.INFO));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.WARN));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.ERROR));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.FATAL));
      System.out.println();
      who = Priority.FATAL;
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.DEBUG));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.INFO));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.WARN));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.ERROR));
      System.out.println(decodeString("") + who.isGreaterOrEqual(Priority.FATAL));
      System.out.println();
      // Each call made while the flag is non-zero inverts the shared NestedException.verbose, so
      // two such calls restore its earlier value.
      if (flag != 0) {
         NestedException.verbose = !NestedException.verbose;
      }
   }

 // Decodes a string obfuscated with a position-dependent XOR.
 private static String decodeString(String string){
        // An empty input is returned as is, before the loop runs.
        if (string.length() == 0) return string;
        char [] cStr = string.toCharArray();
        int length = cStr.length;
        boolean t = false;
        if (length > 1)
            t = true;
        else
            t = false;
        // Each character is XORed with one of five fixed values, picked by i % 5. With a single
        // character, t starts false, so the first test passes; t then becomes true and the loop
        // stops after index 0.
        for(int i = 0; (t)?(i < length):true; i++){
            cStr[i] = (char)(cStr[i] ^
                            ((i % 5 == 0)?126:
                            ((i % 5 == 1)?3:
                            ((i % 5 == 2)?108:
                            ((i % 5 == 3)?64:5)))));
            // Since length is at least 1 here, this branch always runs, so the else branch is
            // never taken.
            if(length != 0) {
                t = true;
                } else {
                cStr = string.toCharArray();
                t = !t;
                }
            }
         // The result has the same length as the input.
         return new String(cStr);
      }
}
