/*
 * Loads an embedded engine into its own class loader, built from a directory of the application
 * file system. It configures and starts the engine through reflection, and stops it on a helper
 * thread with a bounded wait. A single shared instance holds the RMI port, a lazily created
 * registry and the engine object. initialise must run first, because it sets the port, the started
 * flag and the engine that start, shutdown and getLocalRegistry depend on. When the configuration
 * disables the engine, initialise returns true without loading it, and start and shutdown then
 * report success and do nothing.
 */
package com.welsavel.rhapsody.embedded;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.NestedException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;

public class EmbeddedManager {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static EmbeddedManager instance = new EmbeddedManager();
    private Logger logger = LogManager.getSystemLog();
    /**
     * -1 means no port has been resolved yet, and getLocalRegistry refuses to create a registry
     * while the port is negative.
     */
    private int port = -1;
    private Registry registry = null;
    /**
     * Held as Object because the engine's class comes from the child loader built in initialise.
     */
    private Object engine = null;
    /**
     * volatile because ShutdownThread writes it through setRunning while other threads read it.
     */
    private volatile boolean running = false;
    private boolean started = false;
    /**
     * Filled lazily through classForName the first time initialise needs them, then reused.
     */
    static Class contextClass;
    static Class configurationClass;
    public static int failures;
    
    public static EmbeddedManager getInstance() {
        return instance;
    }
    
    private EmbeddedManager() { }
    
    public boolean initialise(Configuration configuration, StateManager stateManager) {
        int failureCount = failures;
        // The port is taken first from the engine property in the state manager, then from the
        // configuration key, and finally 1099, the standard RMI registry port. The property "2000"
        // gives 2000; the property "abc" gives 1099.
        String portProperty = (String) stateManager.getEngineObjectProperty(EmbeddedManager.decodeString(""));
        // The labelled block lets a successful parse jump past the configuration lookup.
        resolvePort: {
            if (portProperty != null) {
                try {
                    this.port = Integer.parseInt(portProperty);
                    break resolvePort;
                }
                catch (NumberFormatException e) {
                    this.port = 1099;
                    if (failureCount == 0) {
                        break resolvePort;
                    }
                }
            }
            if (configuration != null) {
                this.port = configuration.getAsint(EmbeddedManager.decodeString(""), 1099);
                if (failureCount != 0) {
                    this.port = 1099;
                }
            } else {
                this.port = 1099;
            }
        }
        // A null configuration skips the enable check, so loading goes ahead. A non-null one with
        // the flag off returns true and leaves started false.
        if (configuration != null) {
            if (!configuration.getAsboolean(EmbeddedManager.decodeString(""), false)) {
                return true;
            }
        }
        // Set before loading. After a failed load, start() still reaches the engine call, catches
        // the resulting exception and returns false.
        this.started = true;
        try {
            String absolutePath = RhapsodyFileSystem.getInstance().getDirectory(EmbeddedManager.decodeString("")).getAbsolutePath();
            this.logger.info(EmbeddedManager.decodeString("") + absolutePath);
            // Guarded because System.setProperty throws IllegalArgumentException for an empty key.
            if (EmbeddedManager.decodeString("").length() != 0) System.setProperty(EmbeddedManager.decodeString(""), absolutePath);
            ArrayList<URL> arrayList = new ArrayList<URL>();
            File file = new File(absolutePath + File.separator + EmbeddedManager.decodeString(""));
            // The directory URL is added first, so URLClassLoader searches loose classes there
            // before any archives added below.
            arrayList.add(file.toURL());
            File[] fileArray = file.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; only the
            // directory URL is then used.
            if (fileArray != null) {
                int index = 0;
                do {
                    if (index >= fileArray.length) break;
                    // Subdirectories are skipped; only plain files ending in either of the two
                    // decoded suffixes join the class path.
                    if (!fileArray[index].isDirectory() && (fileArray[index].getName().endsWith(EmbeddedManager.decodeString("")) || fileArray[index].getName().endsWith(EmbeddedManager.decodeString("")))) {
                        arrayList.add(fileArray[index].toURL());
                    }
                    ++index;
                } while (failureCount == 0);
            }
            // The engine is loaded from its own directory and driven only through reflection.
            URLClassLoader classLoader = new URLClassLoader(arrayList.toArray(new URL[0]), (contextClass == null ? (contextClass = EmbeddedManager.classForName(EmbeddedManager.decodeString(""))) : contextClass).getClassLoader());
            Class<?> clazz = classLoader.loadClass(EmbeddedManager.decodeString(""));
            // The engine class needs an accessible no-argument constructor; any failure here lands
            // in the catch below.
            this.engine = clazz.newInstance();
            Class<?>[] clazzArray = new Class[]{configurationClass == null ? (configurationClass = EmbeddedManager.classForName(EmbeddedManager.decodeString(""))) : configurationClass};
            Method method = clazz.getMethod(EmbeddedManager.decodeString(""), clazzArray);
            Object[] objectArray = new Object[]{configuration};
            // The configuration must be an instance of configurationClass. A null Boolean result
            // fails on unboxing and is reported as false.
            return (Boolean)method.invoke(this.engine, objectArray);
        }
        catch (Throwable throwable) {
            this.logger.error(EmbeddedManager.decodeString(""), throwable);
            if (NestedException.verbose) {
                ++failureCount;
                failures = failureCount;
            }
            return false;
        }
    }
    
    public Registry getLocalRegistry() throws RemoteException {
        int failureCount = failures;
        // No registry is handed out unless a security manager is installed.
        if (System.getSecurityManager() == null) {
            throw new RemoteException(EmbeddedManager.decodeString(""));
        }
        if (this.registry == null) {
            if (this.port < 0) {
                throw new RemoteException(EmbeddedManager.decodeString(""));
            }
            try {
                // If a registry already holds the port, the call falls back to a reference to it.
                // getRegistry does not contact the registry, so a dead port only shows up on first
                // use.
                this.registry = LocateRegistry.createRegistry(this.port);
            }
            catch (RemoteException remoteException) {
                this.registry = LocateRegistry.getRegistry(this.port);
            }
        }
        Registry result = this.registry;
        if (failureCount != 0) {
            NestedException.verbose = !NestedException.verbose;
        }
        return result;
    }
    
    public boolean start() {
        // When initialise never loaded the engine, this reports success and calls nothing.
        if (!this.started) {
            return true;
        }
        try {
            // Invokes a no-argument engine method and stores its Boolean result as running. On
            // failure it logs and returns false, and running keeps its old value.
            this.running = ((Boolean)this.engine.getClass().getMethod(EmbeddedManager.decodeString("")).invoke(this.engine));
            return this.running;
        }
        catch (Throwable throwable) {
            this.logger.error(EmbeddedManager.decodeString(""), throwable);
            return false;
        }
    }
    
    public boolean shutdown() {
        if (!this.started) {
            return true;
        }
        if (!this.running) {
            return true;
        }
        // The stop call runs on its own thread, so an engine that hangs delays the caller by at
        // most 5 seconds. After a timeout, shutdown returns true while the thread may still update
        // running later.
        Thread thread = new ShutdownThread(this);
        thread.start();
        try {
            thread.join(5000L);
        }
        catch (InterruptedException e) {
            // shutdown is reported as done even when the wait is interrupted
        }
        return true;
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as the
     * cause, so the lazy static lookups in initialise need no try block.
     */
    static Class classForName(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classNotFoundException);
        }
    }
    
    /**
     * These accessors let ShutdownThread read the engine and logger and write the running flag,
     * which are private to this class.
     */
    static Object getEngine(EmbeddedManager embeddedManager) {
        return embeddedManager.engine;
    }
    
    /**
     * Returns the value it stored.
     */
    static boolean setRunning(EmbeddedManager embeddedManager, boolean bl) {
        embeddedManager.running = bl;
        return bl;
    }
    
    static boolean isRunning(EmbeddedManager embeddedManager) {
        return embeddedManager.running;
    }
    
    static Logger getLogger(EmbeddedManager embeddedManager) {
        return embeddedManager.logger;
    }
    
    // XORs every character with a key that repeats every five positions.
    private static String decodeString(String x) {
        // Guards the do-while against an empty array.
        if (x.length() == 0) return x;
        char[] chars = x.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            // Index 7 gives 7 % 5 = 2, so mask 15.
            switch (index % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 66;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
