package com.welsavel.rhapsody.log;

import com.orion.welsavel3.WelsavelLogging;
import com.welsavel.rhapsody.util.Configuration;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
   The Rhapsody Logging Manager. A singleton for creating and retrieving
   loggers for the system and for individual log instances.

   All logging is passed to log4j. When enabled in the configuration, the
   Welsavel 3 logging is routed to the log4j log as well.
*/

public class LogManager {

    // Debug Flag
    public static final boolean DEBUG = false;

    // Main category name
    public static final String MAIN_CAT_NAME = "";

    // Flow flag read by the appenders and loggers
    public static int state;

    // Defaults
    public static final String DEFAULT_LAYOUT_FORMAT = "";
    public static final int DEFAULT_MAX_LOGVIEWERS = 5;
    public static final String DEFAULT_LOG_PATH = "";
    public static final boolean DEFAULT_ENABLE_WELSAVEL_LOGGING = false;

    private org.apache.log4j.Logger log4jLogger = org
            .apache.log4j.Logger.getLogger(decodeString(MAIN_CAT_NAME));

    private CategoryLogger systemLog = new CategoryLogger(this.log4jLogger);

    private RhapsodyWelsavelLogger welsavelLogger = null;
    private boolean includeStackTraces = true;

    // == Initialisation ======================================================
    //

    /**
       The singleton.
    */

    private static LogManager instance = new LogManager();

    // When non-zero, printPriorities flips NestedException.verbose.
    public static int toggleFlag = 0;

    private LogManager() {
    }

    /**
       Get the singleton.
    */

    public static LogManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new RuntimeException(
                    decodeString(""));
        }
    }

    /**
       Initialise the rhapsody log file.
    */

    public boolean initialise(Configuration config) {
        URL url = getClass().getClassLoader().getResource(
                decodeString(""));
        if (url != null)
            if (url.getProtocol().equals("file"))
                PropertyConfigurator.configureAndWatch(new File(URI.create(url.toString())).getPath());
            else
                PropertyConfigurator.configure(url);

        this.includeStackTraces = config.getAsboolean(
                decodeString(""), false);
        this.systemLog.setIncludeStackTraces(this.includeStackTraces);

        if (config.getAsBoolean(
                decodeString(""), false))
            installWelsavelLogger(Priority.DEBUG);

        this.systemLog.debug(decodeString(""));
        return true;
    }

    /**
       Install a Welsavel logging class. The argument specifies which level
       of information will be retained.
    */

    private void installWelsavelLogger(Priority level) {
        this.welsavelLogger = new RhapsodyWelsavelLogger(this, level);
        WelsavelLogging.setLogger(this.welsavelLogger);
    }

    // == Interface ===========================================================
    //

    /**
       Get the system logger.
    */

    public static Logger getSystemLog() {
        return getInstance().systemLog;
    }

    /**
       Get the log instance for the given category, this is generally the
       model UID but it might be something else. The returned logger has
       the includeStackTrace field set to the current system setting.
    */

    public Logger getLogInstance(String category) {
        CategoryLogger retLogger = new CategoryLogger(org.apache.log4j.Logger
                .getLogger(decodeString(LogManager.MAIN_CAT_NAME)
                        + category));
        retLogger.setIncludeStackTraces(this.includeStackTraces);
        return retLogger;
    }

    /**
       Do log file cleanup. Removes all appenders from the category of the
       log instance with the given uid.
    */

    public synchronized void cleanupLogInstance(String uid) {
        Category cat = Category.getInstance(decodeString(LogManager.MAIN_CAT_NAME)
                        + uid);
        cat.removeAllAppenders();
    }

    /**
       Initialise the log4j logger for category 'category' and threshold Level
       'level'.
    */

    public synchronized boolean initialiseLog(String category, String level) {
        Properties p = new Properties();
        p.put(decodeString(""), level);
        return initialiseLog(category, new Configuration(p));
    }

    /**
       Always returns true.
    */

    public synchronized boolean isLogInitialised(String category) {
        return true;
    }

    /**
       Does nothing and returns true.
    */

    public synchronized boolean initialiseLog(String uid, Configuration config) {
        return true;
    }

    /**
       This shuts down the system log. Which means that any log file messages
       on the system log will not appear in the log file after the
       shutDownSystemLog() is called.
    */

    public void shutDownSystemLog() {
        org.apache.log4j.LogManager.shutdown();
    }

    /**
       Does nothing and returns true.
    */

    public boolean shutDown() {
        return true;
    }

   // Decodes a string obfuscated with a position-dependent XOR.
   private static String decodeString(String string){
        if (string.length() == 0) return string;
        char [] cStr = string.toCharArray();
        int length = cStr.length;
        boolean t = false;
        if (length > 1)
            t = true;
        else
            t = false;
        for(int i = 0; (t)?(i < length):true; i++){
            cStr[i] = (char)(cStr[i] ^
                            ((i % 5 == 0)?125:
                            ((i % 5 == 1)?127:
                            ((i % 5 == 2)?93:
                            ((i % 5 == 3)?50:11)))));
            if(length != 0) {
                t = true;
                } else {
                cStr = string.toCharArray();
                t = !t;
                }
            }
         return new String(cStr);
      }
}
