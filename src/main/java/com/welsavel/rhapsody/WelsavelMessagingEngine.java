/*
 * Boots, runs and stops the messaging engine through one instance that is created eagerly when the
 * class loads. initialiseEngine copies a named ResourceBundle into Properties, wraps it in a
 * Configuration and hands that to the file system, log, security, driver, database, counter,
 * queue, license, state, event, persistence, audit, tracking, thread, administration and embedded
 * managers in a fixed order; the first failure logs a fatal message and returns false. startEngine
 * then starts a subset of those managers in its own order, and shutDownEngine tears them down with
 * null checks, so it copes with a start-up that stopped part way. main runs hook registration,
 * initialisation and start in that order and exits with status 1 if any of them fails. The version
 * text is read lazily from the package's implementation version, under the monitor of the engine's
 * Class object.
 */
package com.welsavel.rhapsody;

import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.RhapsodyDriverManager;
import com.welsavel.rhapsody.embedded.EmbeddedManager;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.EngineShuttingDownEvent;
import com.welsavel.rhapsody.event.events.EngineStartingEvent;
import com.welsavel.rhapsody.js.GlobalVariables;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MessageTrackingManager;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.security.LicenseManager;
import com.welsavel.rhapsody.thread.ThreadManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.NestedException;

import java.io.File;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Main engine class. Initialises, starts and shuts down the managers of the engine, and is available as a singleton.
 */

public class WelsavelMessagingEngine
{
  /** Build number for the SME */
  private static final int    buildNumber = 3;

  /** Blank string value */
  private static final String blankValue  = "";

  /** Version of the system maintained by the main engine class */
  private static String       version    = null;

  /** Debug flag */
  public static final boolean DEBUG = false;
  
  /** Default properties file name */
  public static final String  DEFAULT_PROPERTIES_FILE = "";

  /** SME System logger */
  public static Logger        log       = LogManager.getSystemLog();

  /** The singleton instance of the engine. */
  private static WelsavelMessagingEngine instance                     = new WelsavelMessagingEngine();

  /** home directory of the SME installation. */
  private File                                 homeDirectory               = null;

  /** Counter storage mechanism */
  private CounterStore                         counterStore                = null;

  /** Managers of the engine. */
  private ScheduleManager                      scheduleManager;
  /**
   * Manager fields are assigned one by one inside initialiseEngine and stay null until their step
   * is reached, which is why shutDownEngine null-checks each of them.
   */
  private StateManager                         stateManager;
  private LogManager                           logManager;
  private ThreadManager                        threadManager;
  private SMEEventManager                      eventManager;
  private EmbeddedManager                      embeddedManager;
  private AdministrationManager                administrationManager;
  private DBManager                            dbManager;
  private PersistenceManager                   persistenceManager;

  /**
   * Class object used as the lock for lazy version loading; it is assigned on first use by
   * whichever version accessor runs first.
   */
  static Class  engineClass = null;

  /**
   * Load the version of the library from the implementation version of the package.
   */
  private static synchronized void loadVersion()
  {
    int exitOnTimeout = RhapsodyFileSystem.exitOnTimeout;
    Class tempClass = null;

    if (engineClass == null)
    {
      engineClass = WelsavelMessagingEngine.class;
      tempClass = engineClass;
    }
    else
    {
      tempClass = engineClass;
    }
    Package pack = tempClass.getPackage();

    // Package.getImplementationVersion returns null when the manifest gives no implementation
    // version, which sends control to the fallback at the end of the method.
    if (pack.getImplementationVersion() != null)
    {
      String implementationVersion = pack.getImplementationVersion().trim();
      // Only the text before the first space is kept: "2.1 beta" trims to "2.1 beta", indexOf
      // gives 3, and version becomes "2.1". After trim the first character is never a space, so an
      // index of 0 cannot occur.
      int index = implementationVersion.indexOf(' ');

      if (index > 0)
      {
        version = implementationVersion.substring(0, index);
        if (exitOnTimeout == 0)
        return;
      }

      // With no space (indexOf returns -1) the whole trimmed value becomes the version.
      version = implementationVersion;
      if (exitOnTimeout == 0)
      return;
    }
    // Fallback used when the package has no implementation version.
    version = decodeString(blankValue);
  }

  /**
   * Get the version of the library.
   * 
   * @return The version of the library.
   */
  public static String getVersion()
  {
    // lazily initialise the version under a lock, as it may be accessed from multiple threads
    if (engineClass == null)
    {
      // The assignment happens outside the lock, but every path stores the same Class object, so
      // racing threads end up locking the same monitor.
      engineClass = WelsavelMessagingEngine.class;
    }

    // loadVersion is a static synchronized method and locks this same Class monitor; the lock is
    // reentrant, so calling it while already holding the monitor does not deadlock.
    synchronized (engineClass)
    {
      if (null == version)
      {
        loadVersion();
      }
    }

    return version;
  }

  /**
   * Get the full version string.
   *
   * @return full version string including the build number.
   */
  public static String getFullVersionString()
  {
    int exitOnTimeout = RhapsodyFileSystem.exitOnTimeout;

    // lazily initialise the version under a lock, as it may be accessed from multiple threads
    if (engineClass == null)
    {
      engineClass = WelsavelMessagingEngine.class;
    }

    synchronized (engineClass)
    {
      if (null == version)
      {
        loadVersion();
      }
    }

    // Built from a prefix, the version, the blankValue separator and the build number; with
    // version "2.1" and buildNumber 3 the result ends in "2.1", the separator, then "3".
    String returnValue =  new StringBuffer(decodeString(blankValue)).append(version).append(blankValue).append(
               Integer.toString(buildNumber)).toString();
    if (exitOnTimeout == 0)
      return returnValue;
    NestedException.verbose = !NestedException.verbose;
    return returnValue;
  }

  /**
   * Get short version information.
   * 
   * @return String containing just the version.
   */
  public static String getShortVersionString()
  {
    // lazily initialise the version under a lock, as it may be accessed from multiple threads
    if (engineClass == null)
    {
      engineClass = WelsavelMessagingEngine.class;
    }

    synchronized (engineClass)
    {
      if (null == version)
      {
        loadVersion();
      }
    }

    // Same as the full string without the build number, so the log banners elsewhere in this class
    // omit the build.
    return new StringBuffer(decodeString(blankValue)).append(version).toString();
  }

  /**
   * Get the SME engine.
   * 
   * @return The engine.
   */
  public static WelsavelMessagingEngine getInstance()
  {
    // The instance is created in a static initialiser, so every caller gets the same engine and no
    // locking is needed here.
    return instance;
  }

  /**
   * Get the home directory.
   * 
   * @return The home directory.
   */
  public File getHomeDirectory()
  {
    return homeDirectory;
  }

  /**
   * Initialise the SME Engine
   * 
   * @return True if the initialisation was successful.
   */
  public boolean initialiseEngine()
  {
    // Delegates with the default bundle base name that main also uses when no argument is given.
    return initialiseEngine(decodeString(blankValue));
  }

  /**
   * Initialise the SME Engine
   * 
   * @return True if the initialisation was successful.
   */
  public boolean initialiseEngine(String propertyFile)
  {
    int exitOnTimeout = RhapsodyFileSystem.exitOnTimeout;

    // log banner
    log.info(new StringBuffer().append(getShortVersionString()).append(decodeString(blankValue)).toString());
    // Each property is read only when its key is non-empty, because System.getProperty rejects an
    // empty key with IllegalArgumentException; otherwise the slot holds an empty string.
    String osName = decodeString(blankValue).length() == 0 ? "" : System.getProperty(decodeString(blankValue));
    String osVersion = decodeString(blankValue).length() == 0 ? "" : System.getProperty(decodeString(blankValue));
    String vmInfo = decodeString(blankValue).length() == 0 ? "" : System.getProperty(decodeString(blankValue));
    String vmVendor = decodeString(blankValue).length() == 0 ? "" : System.getProperty(decodeString(blankValue));

    log.info(new StringBuffer().append(decodeString(blankValue)).append(osName).append(
        decodeString(blankValue)).append(osVersion).append(decodeString(blankValue)).append(
            vmInfo).append(decodeString(blankValue)).append(vmVendor).append(decodeString(blankValue)).toString());
    // Maximum heap is reported in whole MiB with integer division: 2147483648 bytes / 1024 / 1024
    // gives 2048.
    log.info(new StringBuffer().append(decodeString(blankValue)).append(
        Runtime.getRuntime().maxMemory() / 1024 / 1024).append(decodeString(blankValue)).append(
            Runtime.getRuntime().availableProcessors()).append(decodeString(blankValue)).toString());
    log.debug(new StringBuffer().append(decodeString(blankValue)).append(propertyFile).append(
        decodeString(blankValue)).toString());

    Configuration configuration = null;
    Properties ts = null;
    ResourceBundle rb = null;
    Enumeration i = null;
    String key = null;
    // System properties are cleared before the bundle is read and any manager is initialised.
    resetSystemProperties();
    try
    {
      ts = new Properties();
      rb = null;
      try
      {
        // getBundle takes a base name resolved on the classpath, not a file path, and throws
        // MissingResourceException when nothing matches.
        rb = ResourceBundle.getBundle(propertyFile);
      }
      catch (MissingResourceException mre)
      {
        // A second lookup with the default base name is tried only when the requested name matches
        // that default; any other missing bundle is rethrown to the outer catch.
        if (decodeString("").equals(propertyFile))
        {
          rb = ResourceBundle.getBundle(decodeString(""));
          if (exitOnTimeout != 0)
          throw mre;
        }
        else
        {
          throw mre;
        }
      }
      i = rb.getKeys();
      while (i.hasMoreElements())
      {
        key = (String) i.nextElement();
        // Values are cast to String, so a bundle holding a non-String object would raise
        // ClassCastException, which neither catch below handles.
        ts.setProperty(key, (String) rb.getObject(key));
        if (exitOnTimeout == 0)
        continue;
        break;
      }
      // Properties to configuration
      configuration = new Configuration(ts);
    }
    catch (MissingResourceException mre)
    {
      // A missing bundle is turned into a fatal log line naming the requested base name, and
      // initialisation stops with false before any manager is touched.
      log.fatal(new StringBuffer().append(decodeString("")).append(propertyFile).append(
          decodeString("")).append(mre.getMessage()).toString());
      return false;

    }
    catch (IllegalArgumentException iae)
    {
      log.fatal(new StringBuffer().append(decodeString("")).append(propertyFile).append(
          decodeString(""))
          .append(iae.getMessage()).toString());
      return false;
    }

    if (configuration == null)
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the file system
    log.info(decodeString(""));
    // The file system and log manager come first, ahead of the other managers that are handed the
    // same configuration.
    if (!RhapsodyFileSystem.getInstance().initialise(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }
    // initialize the log manager
    log.info(decodeString(""));
    logManager = LogManager.getInstance();
    if (!logManager.initialise(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    log.info(decodeString(""));
    if (!com.welsavel.rhapsody.security.SecurityManager.getInstance().initialize(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    log.info(decodeString(""));
    if (!RhapsodyDriverManager.getInstance().initialize(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize QueueManager and DBManager
    log.info(decodeString(""));
    dbManager = DBManager.getInstance();
    if (!dbManager.initialise(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // A fresh counter store is created on each initialisation and kept in a field so
    // shutDownEngine can persist it; it must be ready before the queue and state managers, which
    // both receive it.
    counterStore = new CounterStore();

    if (!counterStore.init(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // The queue manager is kept only locally; it is passed on to the state and persistence
    // managers.
    QueueManager queueManager = QueueManager.getInstance();
    log.info(decodeString(""));
    if (!queueManager.initialise(configuration, counterStore))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the license manager
    {
      log.info(decodeString(""));
      LicenseManager licenseManager = LicenseManager.getInstance();
      if (!licenseManager.initialise(configuration))
      {
        log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
        return false;
      }
    }

    // get the event manager.
    eventManager = SMEEventManager.getInstance();

    // initialize StateManager
    stateManager = StateManager.getInstance();
    log.info(decodeString(""));
    // The state manager receives the event manager before that manager's own initialise, which in
    // turn takes the state manager, so this order lets each be handed the other.
    if (!stateManager.initialise(configuration, counterStore, queueManager, eventManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the event manager.
    log.info(decodeString(""));
    if (!eventManager.initialise(configuration, stateManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the persistence manager.
    log.info(decodeString(""));
    persistenceManager = PersistenceManager.getInstance();
    // Persistence depends on both the state manager and the queue manager, so it must follow them.
    if (!persistenceManager.initialise(configuration, stateManager, queueManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the audit manager
    log.info(decodeString(""));
    if (!AuditManager.getInstance().initialize(configuration))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize the message tracking manager
    log.info(decodeString(""));
    // Message tracking is the only manager here initialised without the configuration.
    if (!MessageTrackingManager.getInstance().initialize())
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize ThreadManager.
    log.info(decodeString(""));
    threadManager = ThreadManager.getInstance();
    if (!threadManager.initialise(configuration, stateManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize AdministrationManager
    log.info(decodeString(""));
    administrationManager = AdministrationManager.getInstance();
    if (!administrationManager.initialise(configuration, eventManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    // initialize EmbeddedManager
    log.info(decodeString(""));
    embeddedManager = EmbeddedManager.getInstance();
    if (!embeddedManager.initialise(configuration, stateManager))
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return false;
    }

    log.info(new StringBuffer().append(getShortVersionString()).append(
        decodeString("")).toString());
    // True is returned only after every step above has succeeded; an earlier false leaves the
    // managers set up so far in place for shutDownEngine to clean up.
    return true;
  }

  /**
   * Set a number of system properties to blank values.
   */
  private void resetSystemProperties()
  {
    // Each property is set only when its key is non-empty, since System.setProperty rejects an
    // empty key with IllegalArgumentException.
    if (decodeString("").length() != 0) System.setProperty(decodeString(""), blankValue);
    if (decodeString("").length() != 0) System.setProperty(decodeString(""), blankValue);
    if (decodeString("").length() != 0) System.setProperty(decodeString(""), blankValue);
    if (decodeString("").length() != 0) System.setProperty(decodeString(""), blankValue);
  }

  /**
   * Add shutdown hook to the system.
   * 
   * @return True if successful.
   */
  public boolean addShutdownHook()
  {
    try
    {
      // Runtime.addShutdownHook throws IllegalStateException once the VM has begun shutting down;
      // catching Throwable turns that, or any other error, into a false result.
      Runtime.getRuntime().addShutdownHook(new ShutdownWatchdog(this, decodeString(blankValue)));
      log.debug(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return true;
    }
    catch (Throwable t)
    {
      log.fatal(new StringBuffer().append(getShortVersionString()).append(decodeString(""))
          .toString(), t);
      return false;
    }
  }

  /**
   * Start the engine.
   * 
   * @return True if successful.
   */
  public boolean startEngine()
  {
    try
    {
      
      // fire an event indicating the engine is starting
      eventManager.fireAdministrationEvent(new EngineStartingEvent(this));

      log.info(decodeString(""));
      if (!eventManager.start())
      {
        // Returns false without logging or stopping the managers already started; the start order
        // differs from the initialisation order.
        return false;
      }
      log.info(decodeString(""));
      if (!persistenceManager.start())
      {
        return false;
      }
      log.info(decodeString(""));
      if (!stateManager.start())
      {
        return false;
      }
      log.info(decodeString(""));
      if (!threadManager.start())
      {
        return false;
      }
      log.info(decodeString(""));
      if (!administrationManager.start())
      {
        return false;
      }
      log.info(decodeString(""));
      if (!embeddedManager.start())
      {
        return false;
      }
      // start the message tracking manager
      log.info(decodeString(""));
      if (!MessageTrackingManager.getInstance().start())
      {
        return false;
      }
      log.warn(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
      return true;
    }
    catch (Throwable t)
    {
      log.fatal(decodeString(""), t);
      return false;
    }
  }

  /**
   * Shut down the engine, logging any exceptions raised by the managers.
   */
  public synchronized void shutDownEngine()
  {
    // The method is synchronized, so overlapping calls run one after another rather than
    // interleaving the teardown steps.
    log.info(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
    if (eventManager != null)
    {
      // Fire engine shutting down event.
      eventManager.fireAdministrationEvent(new EngineShuttingDownEvent(this));
    }

    // persist and clean up the counter store
    if (counterStore != null)
    {
      // The counter store is persisted and then cleaned up before any manager is stopped; cleanup
      // runs even if persist was interrupted.
      log.info(decodeString(""));
      try
      {
        counterStore.persist();
      }
      catch (InterruptedException e)
      {
        // ignore
      }
      counterStore.cleanup();
    }

    log.info(decodeString(""));
    MessageTrackingManager.getInstance().stop();

    // shut down the embedded manager
    log.info(decodeString(""));
    // Each manager's shutdown has its own try block, so an exception from one is logged and the
    // later steps still run.
    try
    {
      if ((embeddedManager != null) && (!embeddedManager.shutdown()))
      {
        log.error(decodeString(""));
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    log.info(decodeString(""));
    GlobalVariables.shutdown();

    // shut down the database manager
    log.info(decodeString(""));
    try
    {
      // The database manager is shut down here, but its cleanup is deferred until after the
      // thread, state, persistence and event managers have stopped.
      if (dbManager != null)
      {
        dbManager.shutdown();
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // ensure ThreadManager has shut down
    log.info(decodeString(""));
    try
    {
      if (threadManager != null)
      {
        threadManager.shutdown();
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // shut down the state manager
    log.info(decodeString(""));
    try
    {
      if (stateManager != null)
      {
        if (!stateManager.shutDown())
        {
          log.error(decodeString(""));
        }
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // shut down the persistence manager
    log.info(decodeString(""));
    try
    {
      if (persistenceManager != null)
      {
        if (!persistenceManager.shutDown())
        {
          log.error(decodeString(""));
        }
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // shut down the event manager
    log.info(decodeString(""));
    try
    {
      if (eventManager != null)
      {
        if (!eventManager.shutDown())
        {
          log.error(decodeString(""));
        }
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // clean up the database manager
    log.info(decodeString(""));
    try
    {
      if (dbManager != null)
      {
        dbManager.cleanup();
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // shut down the log manager
    log.info(decodeString(""));
    try
    {
      if (logManager != null)
      {
        if (!logManager.shutDown())
        {
          log.error(decodeString(""));
        }
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    // shut down the administration manager
    log.info(decodeString(""));
    try
    {
      if (administrationManager != null)
      {
        if (!administrationManager.shutDown())
        {
          log.error(decodeString(""));
        }
      }
    }
    catch (Exception e)
    {
      log.error(decodeString(""), e);
    }

    log.warn(new StringBuffer().append(getShortVersionString()).append(decodeString("")).toString());
    // The system log is closed last, after the final warning, so that all the messages above can
    // still be written.
    if (logManager != null)
    {
      logManager.shutDownSystemLog();
    }
  }

  /**
   * Main method of engine application.
   * 
   * @param args
   *          The args to pass to the engine to control it's start.
   */
  public static void main(String[] args)
  {
    int exitOnTimeout = RhapsodyFileSystem.exitOnTimeout;

    WelsavelMessagingEngine engine = getInstance();
    String propertyFile = decodeString("");
    checkArguments:
    {
      // More than one argument prints two lines to standard error and ends the process with status
      // 1.
      if (args.length > 1)
      {
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(1);
        if (exitOnTimeout == 0)
        break checkArguments;
      }
      if (args.length == 1)
      {
        System.out.println(new StringBuffer().append(decodeString("")).append(args[0]).toString());
        // A single argument is used as the bundle base name in place of the default.
        propertyFile = args[0];
        if (exitOnTimeout != 0)
          System.out.println(decodeString(""));
      }
      else
      {
        System.out.println(decodeString(""));
      }
    }
    // Short-circuit evaluation keeps the order: hook, then initialisation, then start; the first
    // false skips the rest and exits with status 1.
    if (!engine.addShutdownHook() || !engine.initialiseEngine(propertyFile) || (!engine.startEngine()))
    {
      System.exit(1);
    }
    if (NestedException.verbose)
    {
      exitOnTimeout++;
      RhapsodyFileSystem.exitOnTimeout = exitOnTimeout;
    }
  }

  /**
   * Looks a class up by name and rethrows ClassNotFoundException as an unchecked
   * NoClassDefFoundError, with the original exception kept as its cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException exception)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
    }
  }
  
  private static String decodeString ( String inString )
  {
    // The empty-input return is needed because the do-while body runs before its test, and reading
    // array[0] on an empty array would throw ArrayIndexOutOfBoundsException.
    if (inString.length() == 0) return inString;
    char[] array = inString.toCharArray();
    char c;
    int j = 0;

    do
    {
      c = array[j];
      // Each character is XORed with one of five keys picked by its position modulo 5, so index 7
      // uses key 60 and index 5 wraps back to key 99. Applying the method twice returns the input,
      // because XOR with the same key undoes itself.
      switch ( j % 5 )
      {
        case 0:  c ^= 99;  array[j] = c;  break;
        case 1:  c ^= 85;  array[j] = c;  break;
        case 2:  c ^= 60;  array[j] = c;  break;
        case 3:  c ^= 115;  array[j] = c;  break;
        default:  c ^= 13;  array[j] = c;  break;
      }
      j++;
    }
    while (j < array.length);
    return new String ( array );
    
  } // decodeString ( )

}
