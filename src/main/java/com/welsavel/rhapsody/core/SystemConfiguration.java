/*
 * Holds the engine's in-memory configuration: global config values, routes, filters, communication
 * points, the filter, comm point and collector types, their handlers and factories, definitions,
 * and the locks that administration sessions take on them. Most lookups go through getStateMap,
 * which picks a map by kind constant, and setPropertyValue or findPropertyValue then read or write
 * one item's property map. saveConfigFileNamed writes everything as typed, escaped key/value lines
 * and rotates backups. loadConfigFileNamed resets the maps and parses one of three file layouts
 * back into them. Module and custom-feature jars are loaded through one shared class loader and
 * register types through the register, reinstall and remove entry methods. Replacing a filter type
 * parks a placeholder factory so that getFilterFactory callers wait until the swap ends.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.commpoint.CommunicationPoint;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.IdleThread;
import com.welsavel.rhapsody.commpoint.SingleConnectionCommunicationPoint;
import com.welsavel.rhapsody.core.exception.CommunicationPointNotFoundException;
import com.welsavel.rhapsody.core.exception.FilterManagerPermissionException;
import com.welsavel.rhapsody.core.exception.FilterNotFoundException;
import com.welsavel.rhapsody.core.exception.FilterTypeNotFoundException;
import com.welsavel.rhapsody.core.exception.PropertiesNotFoundException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.core.exception.RouteNotFoundException;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.CreateCollectorTypeEvent;
import com.welsavel.rhapsody.event.events.CreateCommPointTypeEvent;
import com.welsavel.rhapsody.event.events.CreateFilterTypeEvent;
import com.welsavel.rhapsody.filter.Collector;
import com.welsavel.rhapsody.filter.Filter;
import com.welsavel.rhapsody.filter.FilterConstants;
import com.welsavel.rhapsody.filter.FilterFactory;
import com.welsavel.rhapsody.filter.FilterInfo;
import com.welsavel.rhapsody.filter.MessageCollector;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MessageTrackingManager;
import com.welsavel.rhapsody.property.PropertyPublisher;
import com.welsavel.rhapsody.property.PropertySubscriber;
import com.welsavel.rhapsody.security.EncryptorException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.util.ConfigurationPasswordProtection;
import com.welsavel.rhapsody.util.RhapsodyModuleVersion;
import com.welsavel.rhapsody.util.StringUtils;
import com.welsavel.rhapsody.util.TransactionalFileOutputStream;
import com.welsavel.rhapsody.variables.DefaultVariablesManager;
import com.welsavel.rhapsody.variables.VariablesManager;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Package-private and final; it implements SMEConstants so the state-kind constants (MAP_ROUTES,
 * MAP_FILTERS and the rest) and the state constants (RUNNING, STOPPED, NOT_CONFIGURED and others)
 * can be used unqualified. Within this class only filterFactories, collectors, modules and
 * customFeatureFiles are ever used as locks; the other maps are read and written here without any
 * locking.
 */
final class SystemConfiguration
    implements SMEConstants
{
    /** The factory class used for filters that are neither kind 4 nor kind 5. */
    Class defaultFilterClass;

    /** The factory class used for kind 4 filters. */
    Class kind4FilterClass;

    /** The factory class used for kind 5 filters. */
    Class kind5FilterClass;

    /**
     * The factory that is stored temporarily for a filter type while
     * that type is being replaced.
     *
     * @see  #getFilterFactory
     */
    private FilterFactory placeholderFactory;

    /** The variable manager. */
    private final VariablesManager variablesManager;

    /** The handle for the config properties file. */
    private File configFile;

    /** The configuration context passed to filters and comm points in their configure methods */
    private final ConfigurationContext configurationContext;

    /**
     * Stays null until setFilterConstants runs; getFilterConstants then returns the shared
     * defaultFilterConstants instead.
     */
    private FilterConstants filterConstants;

    /** The current rhapsody configuration, given by propertyName,value pairs */
    private Map configValues;

    /** The current routes keyed by route name */
    private Map routes;

    /** All filter maps keyed by filter name */
    private Map filters;

    /** The filter type properties keyed by filter type */
    private Map filterTypes;

    /** The collector type properties keyed by collector type */
    private Map collectorTypes;

    /** Maps communication point names to Map's for their properties. */
    private Map commPoints;

    /** The communication point types */
    private Map commPointTypes;

    /** The communication point handlers. */
    private Map commPointHandlers;

    /** The filter factories keyed by filter type. */
    private Map filterFactories;

    /** The loaded definitions */
    private Map definitions;

    /** The FilterInfos for all the filters in the current configuration */
    private Map filterInfos;

    /** The current route lock map */
    private Map routeLocks;

    /** The current comm point lock map */
    private Map commPointLocks;

    /** The administration session that holds the total lock */
    private AdministrationSession adminSession;

    /** The administration session that holds the filter types lock */
    private AdministrationSession filterTypesSession;

    /** The administration session that holds the comm point types lock */
    private AdministrationSession commPointTypesSession;

    /**
     * The class loader that will be used for all loading of loader modules.
     *
     * @see  #loadModule
     */
    private FallbackClassLoader moduleClassLoader;

    /**
     * The system log - where configuration messages are written
     */
    Logger logger;

    /**
     * Maps each filter name to its parent route name as it was when initFilterState ran;
     * getRouteForFilter reads it, and loadConfigFileNamed replaces it with an empty map.
     */
    private Map filterRoutes;

    /**
     * The current config file name
     */
    private String configFileName;

    /**
     * Used to select the module files in a directory.
     */
    private final FilenameFilter moduleFileFilter;

    /**
     * The currently loaded modules keyed by filesystem path of the module jar.
     */
    private Map modules;

    /**
     * The currently loaded custom features keyed by filesystem path of the custom feature file.
     */
    final Map customFeatureFiles;

    /**
     * Maps filter names to their Collector objects, created lazily by getOrCreateCollector;
     * getOrCreateCollector and replaceCollectorType both synchronize on this map while they use
     * it.
     */
    private Map collectors;

    /**
     * Only read when loadConfigFileNamed reseeds the config values, so setWebMonitorPorts has to
     * run before a load for the ports to show up there.
     */
    private int webMonitorPort;

    private int webMonitorSecurePort;

    /**
     * Built with no system configuration behind it; getFilterConstants hands it out whenever no
     * per-instance constants were set.
     */
    private static final FilterConstants defaultFilterConstants = new XmlPrefixConstants(null, decode(""), decode(""));

    // Cached class lookups, resolved on first use
    static Class loaderType;
    /**
     * Each of these fields is filled on first use by the pattern "field == null ? (field =
     * X.class) : field"; mapClassAlias and parseTypedValue use them to compare type tags against
     * full wrapper class names.
     */
    static Class integerType;
    static Class stringType;
    static Class doubleType;
    static Class booleanType;
    static Class characterType;
    static Class longType;
    static Class classType;
    static Class floatType;
    static Class byteType;
    static Class shortType;
    static Class configurationType;

    /**
     * Every map starts empty, and configValues is then seeded with five fixed entries;
     * loadConfigFileNamed reseeds the same keys when it resets, except that its last entry is
     * built from the web monitor ports instead of a fixed string.
     */
    SystemConfiguration()
    {
        defaultFilterClass = null;
        kind4FilterClass = null;
        kind5FilterClass = null;
        // The placeholder is compared by identity in getFilterFactory, so it has to be this one
        // instance for the whole life of the object.
        placeholderFactory = new UnsupportedFilterFactory(this);
        variablesManager = new DefaultVariablesManager();
        configFile = null;
        configurationContext = new DefaultConfigurationContext(this);
        configValues = new HashMap();
        routes = new HashMap();
        filters = new HashMap();
        filterTypes = new HashMap();
        commPoints = new HashMap();
        commPointTypes = new HashMap();
        collectorTypes = new HashMap();
        commPointHandlers = new HashMap();
        filterFactories = new HashMap();
        definitions = new HashMap();
        filterInfos = new HashMap();
        routeLocks = new HashMap();
        commPointLocks = new HashMap();
        adminSession = null;
        filterTypesSession = null;
        commPointTypesSession = null;
        // The parent of the module loader is the class loader that loaded this class;
        // addCustomFeatureJars adds jar URLs to it, and every Module is constructed with it, so
        // classes in custom feature jars can be reached from modules.
        moduleClassLoader = new FallbackClassLoader((loaderType == null
            ? (loaderType = SystemConfiguration.class)
            : loaderType).getClassLoader());
        logger = LogManager.getSystemLog();
        filterRoutes = new HashMap();
        configFileName = null;
        // One filter instance serves both directories: loadModuleDirectory and
        // addCustomFeatureJars pass it to listFiles to select candidate files.
        moduleFileFilter = new FileSuffixFilter(this);
        modules = new HashMap();
        customFeatureFiles = new HashMap();
        collectors = new HashMap();

        // Three of these seeded keys are the ones putConfigValue refuses to remove through a
        // single-key null put.
        configValues.put(decode(""), new Boolean(true));
        configValues.put(decode(""), new Integer(3));
        configValues.put(decode(""), new HashMap());
        configValues.put(decode(""), new HashMap());
        configValues.put(decode(""), decode(""));
    }

    /**
     * The same context instance is passed to filters and comm points when they are configured, and
     * its password encryptor is used by every load and save in this class.
     */
    public ConfigurationContext getConfigurationContext()
    {
        return configurationContext;
    }

    public VariablesManager getVariableManager()
    {
        return variablesManager;
    }

    /**
     * Must be set before loadConfigFile or saveConfigFile runs; both open the file directly
     * through this field.
     */
    void setConfigFile(File configFile)
    {
        this.configFile = configFile;
    }

    /**
     * Loads the system values from the config file.
     *
     * @throws  IOException
     * @see #saveConfigFile()
     */
    void loadConfigFile()
        throws IOException
    {
        // Reads the file in java.util.Properties syntax and hands the whole set to the variables
        // manager together with the context's password encryptor; the finally block closes the
        // stream even when parsing throws.
        InputStream istream = null;
        try
        {
            istream = new FileInputStream(configFile);

            Properties params = new Properties();

            params.load(istream);

            variablesManager.loadSystemValues(params, getConfigurationContext().getPasswordEncryptor());
        }
        finally
        {
            if (istream != null)
                istream.close();
        }
    }

    /**
     * Saves the system values to the config file.
     *
     * @throws  IOException
     * @see #loadConfigFile()
     */
    void saveConfigFile()
        throws IOException
    {
        // The variables are serialized first, then written through a
        // TransactionalFileOutputStream; commit() is reached only after Properties.store
        // completes, so an exception during the write goes straight to close() without a commit.
        TransactionalFileOutputStream ostream = null;
        try
        {
            Properties properties = new Properties();
            variablesManager.saveSystemValues(properties, getConfigurationContext().getPasswordEncryptor());

            ostream = new TransactionalFileOutputStream(configFile);

            properties.store(ostream, decode(""));

            ostream.commit();
        }
        finally
        {
            if (ostream != null)
                ostream.close();
        }
    }

    /**  Sets the config file name */
    void setConfigFileName(String baseName)
    {
        configFileName = baseName;
    }

    /**
     * Saves the state of this engine to the current config file name.
     *
     * @throws  Exception
     * @see  #loadConfigFileByName
     */
    void saveConfigFileByName()
        throws Exception
    {
        // Fails fast when setConfigFileName was never called, rather than building a path from a
        // null name.
        if (configFileName == null)
            throw new RhapsodyException(decode(""));

        saveConfigFileNamed(configFileName);
    }

    /**
     * Saves the state of this engine to the named text config file.
     *
     * @throws  Exception
     * @see  #loadConfigFileNamed
     */
    void saveConfigFileNamed(String baseName)
        throws Exception
    {
        // The target sits in a fixed subdirectory of StateManager's config directory;
        // backupConfigFile and getConfigFileHandle build the same directory, so saves, backups and
        // loads all resolve to one place.
        File configDir = new File(StateManager.getInstance().getConfigDirectory(), decode(""));
        File configFile = new File(configDir, baseName);

        // Wraps the context encryptor; it is used only for Configuration-valued properties of comm
        // points and filters, to protect the values those objects list as properties.
        ConfigurationPasswordProtection passwordEncryptor =
            new ConfigurationPasswordProtection(configurationContext.getPasswordEncryptor());

        // The variables are exported into a fresh map and stored as a config value under a fixed
        // key before the loop below runs, so they are written out with the other config values.
        HashMap configValuesMap = new HashMap();
        variablesManager.saveConfigValues(configValuesMap, getConfigurationContext().getPasswordEncryptor());
        configValues.put(decode(""), configValuesMap);

        PrintStream ostream = null;
        try
        {
            // The PrintStream wraps the transactional stream; the matching commit happens only
            // after all sections are written and backupConfigFile has succeeded.
            TransactionalFileOutputStream fileOutputStream = new TransactionalFileOutputStream(configFile);

            ostream = new PrintStream(fileOutputStream);

            // Write out file header
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode("") + new Date());
            ostream.println(decode(""));
            ostream.println();
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println();
            ostream.println(decode(""));
            ostream.println();
            ostream.println();
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println();

            // Save configuration
            for (Iterator i = configValues.keySet().iterator(); i.hasNext();)
            {
                String key = (String)i.next();
                if (key.equals(decode("")))
                    continue;

                Object valueObj = configValues.get(key);
                String typename = typeTagOf(valueObj);

                if (valueObj == null)
                    continue;

                ostream.println(
                    key
                    + ""
                    + typename
                    + ""
                    + escapeValue(typename, valueObj));
            }

            ostream.println();
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println();

            // Loop over CommPoints
            for (Iterator i = commPoints.keySet().iterator(); i.hasNext();)
            {
                String commPointName = (String)i.next();
                Map commPointProps = (Map)commPoints.get(commPointName);

                for (Iterator propertyKeys = commPointProps.keySet().iterator(); propertyKeys.hasNext();)
                {
                    String propertyKey = (String)propertyKeys.next();

                    Object propertyValue = commPointProps.get(propertyKey);

                    // Test if this property value is a Configuration, and if so,
                    //  encrypt it, if necessary.
                    if (propertyValue instanceof Configuration)
                    {
                        CommunicationPointHandler handler =
                            (CommunicationPointHandler) commPointHandlers.get(commPointName);
                        propertyValue = protectHandlerConfiguration((Configuration) propertyValue,
                            handler, passwordEncryptor);
                    }

                    // When a property with one fixed name (compared case-insensitively) holds one
                    // fixed value (also case-insensitive), a different fixed value is written
                    // instead; the cast to String means that property must hold a String whenever
                    // it is present.
                    if (propertyKey.equalsIgnoreCase(decode(""))
                        && ((String)propertyValue).equalsIgnoreCase(decode("")))
                        propertyValue = decode("");

                    // Save out the property to the file
                    if (propertyValue == null || propertyKey.equals(decode("")))
                        continue;

                    ostream.println(
                        decode("")
                        + formatPropertyLine(commPointName, propertyKey, propertyValue));
                }

                ostream.println();
            }

            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println();

            // Loop over routes
            for (Iterator i = routes.keySet().iterator(); i.hasNext();)
            {
                String routeName = (String)i.next();
                Map routeProps = (Map)routes.get(routeName);

                for (Iterator propertyKeys = routeProps.keySet().iterator(); propertyKeys.hasNext();)
                {
                    String propertyKey = (String)propertyKeys.next();

                    Object propertyValue = routeProps.get(propertyKey);

                    if (propertyKey.equalsIgnoreCase(decode(""))
                        && ((String)propertyValue).equalsIgnoreCase(decode("")))
                        propertyValue = decode("");

                    // Save out the property to the file
                    if (propertyValue == null || propertyKey.equals(decode("")))
                        continue;

                    ostream.println(
                        decode("")
                        + formatPropertyLine(routeName, propertyKey, propertyValue));
                }

                ostream.println();
            }

            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println(decode(""));
            ostream.println();

            // Caches one filter object per filter class during this save; a filter is constructed
            // only to ask for its property list, so filters of the same class share one instance.
            Map filterInstances = new HashMap();

            // Loop over filters
            for (Iterator i = filters.keySet().iterator(); i.hasNext();)
            {
                String filterName = (String)i.next();
                Map filterProps = (Map)filters.get(filterName);

                for (Iterator propertyKeys = filterProps.keySet().iterator(); propertyKeys.hasNext();)
                {
                    String propertyKey = (String)propertyKeys.next();

                    Object propertyValue = filterProps.get(propertyKey);

                    // Test if this property value is a Configuration, and if so,
                    //  encrypt it, if necessary.
                    if (propertyValue instanceof Configuration)
                    {
                        // The filter's type names its factory, and the factory's filter class is
                        // constructed through the constructor that takes a String array, with the
                        // filter name as the argument.
                        String type = (String)filterProps.get(decode(""));
                        FilterFactory factory = (FilterFactory) filterFactories.get(type);

                        // One filter object per filter class is enough to get the property list
                        Object[] cargs = { filterName };
                        Class filterClass = factory.getFilterClass();
                        Filter filterObj = (Filter) filterInstances.get(filterClass);
                        if (filterObj == null)
                        {
                            filterObj = (Filter)
                                filterClass.getConstructor(StateManager.CLASS_STRING_ARRAY)
                                    .newInstance(cargs);
                            filterInstances.put(filterClass, filterObj);
                        }

                        propertyValue = protectFilterConfiguration((Configuration) propertyValue,
                            filterObj, passwordEncryptor);
                    }

                    // Save out the property to the file
                    if (propertyValue == null)
                        continue;

                    ostream.println(
                        decode("")
                        + formatPropertyLine(filterName, propertyKey, propertyValue));
                }

                ostream.println();
            }

            // The backup runs after every section is written but before commit, so any failure
            // while rotating or copying backups throws before commit() is reached.
            backupConfigFile(baseName);

            fileOutputStream.commit();
        }
        finally
        {
            // Closing the PrintStream also closes the transactional stream under it.
            if (ostream != null)
                ostream.close();
        }
    }

    /**
     * Encrypts appropriate values in a provided Configuration object.
     */
    private Configuration protectConfiguration(Configuration configuration, String[] propertyList,
            ConfigurationPasswordProtection passwordEncryptor)
        throws RhapsodyException
    {
        // Delegates to toProtected with the object's property list and a SingleVariableIgnoreRule;
        // both checked exceptions it may raise are rethrown as RhapsodyException with the original
        // kept as the cause.
        try
        {
            return passwordEncryptor.toProtected(configuration, propertyList, new SingleVariableIgnoreRule(this));
        }
        catch (EncryptorException encryptorException)
        {
            throw new RhapsodyException(decode(""), encryptorException);
        }
        catch (ParseException parseException)
        {
            throw new RhapsodyException(decode(""), parseException);
        }
    }

    /**
     * Encrypts appropriate values in a provided Configuration object.
     */
    private Configuration protectHandlerConfiguration(Configuration configuration,
            CommunicationPointHandler handler,
            ConfigurationPasswordProtection passwordEncryptor)
        throws RhapsodyException
    {
        // The property list comes from the comm point currently attached to the handler, so a
        // handler whose comm point was swapped by replaceCommPointType uses the new class's list.
        return protectConfiguration(configuration, handler.getCommPoint().getPropertyList(),
            passwordEncryptor);
    }

    /**
     * Encrypts appropriate values in a provided Configuration object.
     */
    private Configuration protectFilterConfiguration(Configuration configuration,
            Filter filter,
            ConfigurationPasswordProtection passwordEncryptor)
        throws RhapsodyException
    {
        // The filter object is only consulted for getPropertyList; its state is not used.
        return protectConfiguration(configuration, filter.getPropertyList(),
            passwordEncryptor);
    }

    /**
     * Returns the line that is written to the config file for a property.
     *
     * @see  #saveConfigFileNamed
     */
    private static String formatPropertyLine(String item, String propertyName,
            Object propertyValue)
    {
        // Produces the item name, property name, type tag and escaped value in that order;
        // loadBundleEntries reads keys of four tokens (item kind, item name, property name, type
        // tag), and the caller supplies the item-kind prefix in front of this text.
        String typeName = typeTagOf(propertyValue);

        return item
            + ""
            + propertyName
            + ""
            + typeName
            + ""
            + escapeValue(typeName, propertyValue);
    }

    /**
     * Returns the type tag used in the config file that corresponds
     * to the type of a given value.
     */
    private static String typeTagOf(Object value)
    {
        // The checks run in a fixed order: wrapper types first, then Map before Collection, then
        // Configuration; any other object falls back to its full class name, which parseTypedValue
        // handles by calling that class's constructor that takes one String.
        if (value instanceof Integer)
            return decode("");
        if (value instanceof String)
            return decode("");
        if (value instanceof Double)
            return decode("");
        if (value instanceof Boolean)
            return decode("");
        if (value instanceof Character)
            return decode("");
        if (value instanceof Long)
            return decode("");
        if (value instanceof Class)
            return decode("");
        if (value instanceof Float)
            return decode("");
        if (value instanceof Byte)
            return decode("");
        if (value instanceof Short)
            return decode("");
        if (value instanceof Map)
            return decode("");
        if (value instanceof Collection)
            return decode("");
        else if (value instanceof Configuration)
            return decode("");
        else
            return value.getClass().getName();
    }

    /**
     * Reverses the escaping done by escapeValue and then parses the
     * result according to the given type.
     *
     * @see  #escapeValue
     */
    private static Object unescapeValue(String type, String value)
        throws Exception
    {
        // Reverses one level of escaping: a backslash followed by n, r or t gives newline,
        // carriage return or tab, a backslash followed by any other character keeps just that
        // character, and a backslash as the very last character is dropped. For example, the
        // characters a, backslash, t, b become a, TAB, b.
        char[] s = value.toCharArray();
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < s.length; i++)
        {
            if (s[i] == '\\')
            {
                i++;
                if (i < s.length)
                {
                    switch (s[i])
                    {
                    case 'n':
                        buf.append('\n');
                        break;

                    case 'r':
                        buf.append('\r');
                        break;

                    case 't':
                        buf.append('\t');
                        break;

                    default:
                        buf.append(s[i]);
                    }
                }
            }
            else
                buf.append(s[i]);
        }

        // The unescaped text is then turned into an object of the tagged type, so escaping and
        // type parsing always happen together when a value is read.
        return parseTypedValue(type, buf.toString());
    }

    /**
     * Given the type and the value, escapes the value in
     * such a way that it can be written to a properties file and read
     * back later.  Characters for return, newline, tab and backslash
     * are escaped.
     *
     * @see  #unescapeValue
     */
    private static String escapeValue(String type, Object value)
    {
        // For three particular type tags the value is serialized with StringUtils.encodeObject;
        // every other value is written with toString.
        String stringValue = null;

        if (type.equals(decode("")) ||
                type.equals(decode("")) ||
                type.equals(decode("")))
            stringValue = StringUtils.encodeObject(value);
        else
            stringValue = value.toString();

        // Each special character gets one more backslash than unescapeValue removes, because the
        // file is read back through Properties syntax, which strips one level itself. A backslash
        // becomes four backslashes, Properties leaves two, and unescapeValue leaves one; a newline
        // becomes two backslashes and n, Properties leaves backslash-n, and unescapeValue restores
        // the newline.
        char[] s = stringValue.toCharArray();

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < s.length; i++)
        {
            switch (s[i])
            {
            case '\\':
                buf.append('\\').append('\\').append('\\').append('\\');
                break;

            case '\n':
                buf.append('\\').append('\\').append('n');
                break;

            case '\t':
                buf.append('\\').append('\\').append('t');
                break;

            case '\r':
                buf.append('\\').append('\\').append('r');
                break;

            default:
                buf.append(s[i]);
            }
        }

        return buf.toString();
    }

    /**
     * Loads all modules and custom features in the given directories and
     * starts a daemon thread that keeps reloading them.
     *
     * @see  #loadModule
     */
    void loadCustomFeatures(File moduleDir, File customFeatureDir)
    {
        // Loads everything once on the calling thread, then starts a FeatureReloader that is
        // marked as a daemon, so it does not keep the JVM alive after all other threads end.
        reloadCustomFeatures(moduleDir, customFeatureDir);

        Thread autoReload = new FeatureReloader( this,
            decode(""),
            moduleDir,
            customFeatureDir);
        autoReload.setDaemon(true);
        autoReload.start();
    }

    /**
     * Custom feature jars are added to the shared class loader before modules are loaded, so a
     * module loaded in the same pass can already see classes from newly added jars; the two locks
     * are taken one after the other, never nested.
     */
    public void reloadCustomFeatures(File moduleDir, File customFeatureDir)
    {
        synchronized (customFeatureFiles)
        {
            addCustomFeatureJars(customFeatureDir);
        }

        synchronized (modules)
        {
            loadModuleDirectory(moduleDir);
        }
    }

    /**
     * Linear scan over the module keys, returning the first absolute path that ends with the given
     * name; when two loaded paths share that ending, which one is returned depends on HashMap
     * iteration order.
     */
    private Module findModuleBySuffix(String jarFileName)
    {
        for (Iterator i = modules.keySet().iterator(); i.hasNext();)
        {
            String key = (String)i.next();
            if (key.endsWith(jarFileName))
                return (Module)modules.get(key);
        }

        return null;
    }

    /**
     * Returns the implementation version of a loaded module, or null if
     * the module is not loaded or its version cannot be read.
     *
     * @param  jarFileName
     *            The path of the module; only the part after the last slash is used.
     */
    public RhapsodyModuleVersion getModuleImplementationVersion(String jarFileName)
    {
        String suffix = null;

        // Only the text after the last slash is matched, for example "modules/sample.jar" is
        // looked up as "sample.jar"; the trailing-character check means a path that ends in a
        // slash leaves the suffix unset.
        int lastSlashIndex = jarFileName.lastIndexOf('/');
        if (lastSlashIndex > -1 && jarFileName.length() > lastSlashIndex + 1)
            suffix = jarFileName.substring(lastSlashIndex+1);

        Module m = findModuleBySuffix(suffix);
        if (m == null)
            return null;

        try
        {
            // An IOException while the module reads its version is turned into a null result, the
            // same result as for a module that is not loaded.
            return m.getModuleImplementationVersion();
        }
        catch (IOException ioException)
        {
            return null;
        }
    }

    /**
     * Loads the module file in the given file.
     */
    protected void loadModule(File moduleFile)
    {
        // Modules are keyed by absolute path; when the loaded module's checkForChanges() returns
        // true it is kept as it is and nothing is reloaded.
        String key = moduleFile.getAbsolutePath();

        Module module = (Module)modules.get(key);
        if (module != null)
        {
            if (module.checkForChanges())
                return;
            modules.remove(module);
        }

        try
        {
            // Each failure type is logged and then the method continues, so after a failed load
            // the map still gets an entry for this key; a missing file is the only case that logs
            // nothing.
            module = new Module(this, moduleFile, moduleClassLoader);
            module.load();
        }
        catch (MalformedURLException mue)
        {
            logger.warn(decode("")
                + moduleFile.toString()
                + decode(""));
        }
        catch (SAXException se)
        {
            logger.warn(decode("")
                + moduleFile.toString()
                + decode(""), se);
        }
        catch (FileNotFoundException fnfe)
        {
            // The file was removed while being reloaded
        }
        catch (Throwable t)
        {
            logger.warn(decode("")
                + moduleFile.toString()
                + decode(""), t);
        }

        modules.put(key, module);
    }

    /**
     * Loads the modules in the module directory.  Modules whose check for
     * changes fails are dropped first.
     */
    private void loadModuleDirectory(File moduleDir)
    {
        // Uses the iterator's own remove() so entries can be dropped while the key set is being
        // walked; any module whose checkForChanges() returns false is removed from the map.
        for (Iterator i = modules.keySet().iterator(); i.hasNext();)
        {
            String key = (String)i.next();

            Module module = (Module)modules.get(key);
            if (module.checkForChanges())
                continue;

            i.remove();
        }

        // Now load any new modules in the directory
        File moduleFiles[] = moduleDir.listFiles(moduleFileFilter);
        for (int i = 0; i < moduleFiles.length; i++)
        {
            String key = moduleFiles[i].getAbsolutePath();

            // Files already present as keys were either kept by the loop above or loaded earlier,
            // so only paths not yet in the map are loaded here.
            if (modules.containsKey(key))
                continue;

            Module module = null;
            try
            {
                module = new Module(this, moduleFiles[i], moduleClassLoader);
                module.load();
            }
            catch (MalformedURLException mue)
            {
                logger.warn(decode("")
                    + moduleFiles[i].toString()
                    + decode(""));
            }
            catch (SAXException se)
            {
                logger.warn(decode("")
                    + moduleFiles[i].toString()
                    + decode(""), se);
            }
            catch (FileNotFoundException fnfe)
            {
                // The file was removed while being loaded
                continue;
            }
            catch (Throwable t)
            {
                logger.warn(decode("")
                    + moduleFiles[i].toString()
                    + decode(""), t);
            }

            // For every other failure the Module object is still stored under its path, so the
            // next pass asks it checkForChanges() instead of loading it afresh.
            modules.put(key, module);
        }
    }

    /**
     * Add any (new) custom feature jars to the moduleClassLoader.
     */
    private void addCustomFeatureJars(File customFeatureDir)
    {
        // Jars are never removed from the class loader; this only adds files not seen before, and
        // each path is recorded even when adding its URL failed, so a failing jar is not retried
        // on later passes.
        File customFeatureFiles0[] = customFeatureDir.listFiles(moduleFileFilter);

        for (int i = 0; i < customFeatureFiles0.length; i++)
        {
            // Skip if already added
            if (customFeatureFiles.containsKey(customFeatureFiles0[i].getAbsolutePath()))
                continue;

            try
            {
                URL customFeatureURL = customFeatureFiles0[i].toURL();
                moduleClassLoader.addURL(customFeatureURL);
            }
            catch (Throwable t)
            {
                logger.warn(decode("")
                    + customFeatureFiles0[i].toString()
                    + decode(""), t);
            }

            customFeatureFiles.put(customFeatureFiles0[i].getAbsolutePath(), customFeatureFiles0[i]);
        }
    }

    /**
     * Creates a backup copy of the given config file, shifting older
     * numbered backups up by one.
     *
     * @param  fileName the name of the config file.
     * @return the config file
     */
    private File backupConfigFile(String fileName)
        throws Exception
    {
        // Rotates up to five numbered backups. With a file name split into base and extension at
        // the last dot, slot names are the base, a fixed marker, the number and the extension;
        // slot 5 is the starting recipient.
        File configDir = new File(StateManager.getInstance().getConfigDirectory(),
            decode(""));
        File configFile = new File(configDir, fileName);

        // If no config file exists yet there is nothing to back up and no rotation happens.
        if (!configFile.exists())
            return configFile;

        int pos = fileName.lastIndexOf('.');
        // A name with no dot uses the whole name as the base and an empty extension, so the number
        // goes at the end.
        if (pos < 0)
            pos = fileName.length();
        int i = 5;
        String backupName = fileName.substring(0, pos)
            + decode("")
            + i
            + fileName.substring(pos);

        // get the prefix portion and the suffix portion of the filename
        int dotPos = fileName.lastIndexOf('.');
        if (dotPos < 0)
            dotPos = fileName.length();

        File recipient = new File(configDir, backupName);

        // Walks slots 4 down to 1, moving each existing slot up into the current recipient. With
        // slots 1 and 2 present: slot 4 and slot 3 are missing, so the recipient becomes 3; slot 2
        // is renamed to 3, slot 1 to 2, and the recipient ends as slot 1. With all five present,
        // slot 5 is deleted and each slot moves up one, so the oldest backup is dropped.
        while (--i > 0)
        {
            String donorName = fileName.substring(0, dotPos)
                + decode("")
                + i
                + fileName.substring(dotPos);

            File donor = new File(configDir, donorName);

            // A missing slot becomes the new recipient, so gaps are filled instead of being
            // carried upward.
            if(!donor.exists())
            {
                recipient = donor;
                continue;
            }

            if (recipient.exists())
                recipient.delete();

            // The rename is tried a second time before the rotation is abandoned with a
            // RhapsodyException naming the donor file.
            if (!donor.renameTo(recipient))
                if (!donor.renameTo(recipient))
                    throw new RhapsodyException(
                        decode("") + donor.getAbsolutePath());

            recipient = donor;
        }

        // recipient now points to the oldest file, which should be overwritten
        if (recipient.exists())
            recipient.delete();

        // The current file is copied, not moved, into the freed slot, so the file at the original
        // path stays where it is.
        try
        {
            copyFile(configFile, recipient);
        }
        catch (IOException e)
        {
            throw new RhapsodyException(
                decode("") + configFile.getAbsolutePath(),
                e);
        }

        return configFile;
    }

    /**
     * Copies the contents of one file to another.
     */
    private void copyFile(File source, File dest)
        throws IOException
    {
        // Copies in 4096-byte chunks until read returns -1.
        InputStream  in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(dest);

        // Transfer bytes from in to out
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf, 0, buf.length)) != -1)
        {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * Returns the File handle for the given config file in
     * the config directory, optionally creating it.
     *
     * @throws  Exception
     */
    private File getConfigFileHandle(String fileName, boolean mustExist)
        throws Exception
    {
        // Resolves names inside the same fixed subdirectory that saves and backups use, and
        // refuses a name that is a directory.
        File configDir = new File(StateManager.getInstance().getConfigDirectory(),
            decode(""));
        File configFile = new File(configDir, fileName);

        if (configFile.isDirectory())
            throw new RhapsodyException(decode(""));

        // With mustExist true a missing file is created empty, with its directories, so a load of
        // a never-saved name gets an empty bundle instead of FileNotFoundException; with false, a
        // missing file is left for the caller's open to fail.
        if (!configFile.exists() && mustExist)
        {
            configDir.mkdirs();
            configFile.createNewFile();
        }

        return configFile;
    }

    /**
     * Loads the current config file.
     *
     * @throws  Exception
     * @see  #saveConfigFileByName
     */
    void loadConfigFileByName()
        throws Exception
    {
        // Fails fast when setConfigFileName was never called.
        if (configFileName == null)
            throw new RhapsodyException(decode(""));

        loadConfigFileNamed(configFileName);
    }

    /**
     * Loads a configuration text file and applies the values to the
     * underlying state.
     *
     * @throws  Exception
     * @see  #saveConfigFileNamed
     */
    void loadConfigFileNamed(String baseName)
        throws Exception
    {
        // Creates the file if needed, so this load only fails on unreadable or malformed files,
        // not on missing ones.
        File configFile = getConfigFileHandle(baseName, true);

        ResourceBundle bundle = null;
        InputStream istream = null;
        try
        {
            istream = new BufferedInputStream(new FileInputStream(configFile));
            // PropertyResourceBundle parses the file with Properties syntax, which also strips the
            // outer level of backslash escaping that escapeValue adds.
            bundle = new PropertyResourceBundle(istream);
        }
        finally
        {
            // Errors while closing are ignored, because the bundle has already been read fully
            // into memory.
            try
            {
                istream.close();
            }
            catch (Throwable t)
            {
            }
        }

        // Reset appropriate values
        configValues = new HashMap();
        configValues.put(decode(""), new Boolean(true));
        configValues.put(decode(""), new Integer(3));
        configValues.put(decode(""), new HashMap());
        configValues.put(decode(""), new HashMap());
        // The fifth seeded value is built from the web monitor ports, so the values set through
        // setWebMonitorPorts before the load are what appear here.
        configValues.put(decode(""), "" + webMonitorPort + "" + webMonitorSecurePort);

        routes = new HashMap();
        filters = new HashMap();
        commPoints = new HashMap();
        commPointHandlers = new HashMap();
        filterInfos = new HashMap();
        definitions = new HashMap();
        filterRoutes = new HashMap();

        // Picks the file layout. A numeric value under a fixed key is used as the version.
        // Otherwise: an empty bundle gives version 1 with no message; a non-empty bundle that has
        // a second fixed key logs an error and gives version 1; a non-empty bundle without it logs
        // an error and gives version 0.
        int fileVersion;
        try
        {
            fileVersion = Integer.parseInt(bundle.getString(decode("")));
        }
        catch (Exception e1)
        {
            try
            {
                if (bundle.getKeys().hasMoreElements())
                {
                    bundle.getString(decode(""));
                    logger.error(decode("") + e1.getMessage() + decode(""));
                }
                fileVersion = 1;
            }
            catch (MissingResourceException e2)
            {
                logger.error(decode("") + e1.getMessage() + decode(""));
                fileVersion = 0;
            }
        }

        // Version 0 reads the bundle plus three companion files, version 1 is version 2 parsing
        // followed by one extra decoding pass, and version 2 reads typed, escaped entries; any
        // other number aborts the load after the maps were already reset.
        switch (fileVersion)
        {
        case 0:
            applyBundleConfigEntries(bundle, baseName);
            break;
        case 1:
            loadBundleValues(bundle);
            break;
        case 2:
            loadBundleEntries(bundle);
            break;
        default:
            throw new Exception(decode("") + fileVersion + "");
        }

        // Variables are restored last from the map stored under a fixed config key, which the
        // parsers above fill from the file; a failure here is rethrown as RhapsodyException with
        // the original as cause.
        try
        {
            Map variables = (Map) configValues.get(decode(""));
            variablesManager.loadConfigValues(variables, getConfigurationContext().getPasswordEncryptor());
        }
        catch (Exception e3)
        {
            throw new RhapsodyException(decode(""), e3);
        }
    }

    /**
     * Applies the bundle key/value pairs in the given ResourceBundle and
     * then reads the companion filter, filter node and route files.
     */
    private void applyBundleConfigEntries(ResourceBundle bundle, String baseName)
        throws Exception
    {
        // Each key is handled on its own: the token count selects how it is read, and an exception
        // for one key is logged without stopping the rest.
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();

            try
            {
                String[] tokens = tokenizeKey(key);
                // Two tokens are a config value name and its type tag; three names are renamed to
                // others before the value is parsed and stored.
                if (tokens.length == 2)
                {
                    String name = tokens[0];
                    if (name.equalsIgnoreCase(decode("")))
                        name = decode("");
                    else if (name.equalsIgnoreCase(decode("")))
                        name = decode("");
                    else if (name.equalsIgnoreCase(decode("")))
                        name = decode("");

                    putConfigValue(name, parseTypedValue(tokens[1], bundle.getString(key)));
                }
                else if (tokens.length == 3)
                {
                    // Translate alternative names and get default field names
                    String routeOrFilterKind = tokens[2];
                    // Three tokens name an item, an item name and an alias; each of the thirteen
                    // recognised aliases is replaced by a fixed property name and a fixed type
                    // tag, and any other alias leaves typeValue null and only a warning is logged.
                    String typeValue = null;

                    if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }
                    else if (routeOrFilterKind.equalsIgnoreCase(decode("")))
                    {
                        routeOrFilterKind = decode("");
                        typeValue = decode("");
                    }

                    if (typeValue != null)
                    {
                        applyBundleEntry(
                            tokens[0],
                            tokens[1],
                            routeOrFilterKind,
                            typeValue,
                            bundle.getString(key),
                            logger);
                    }
                    else
                    {
                        logger.warn(decode("") + key + decode(""));
                    }
                }
                else if (tokens.length == 4)
                {
                    // Four tokens: when the first and third tokens match two fixed names the raw
                    // string goes into a nested map through applyTypedBundleEntry; otherwise the
                    // third token is renamed if it matches one fixed name and the fourth token is
                    // the type tag.
                    if (tokens[0].equalsIgnoreCase(decode(""))
                        && tokens[2].equalsIgnoreCase(decode("")))
                    {
                        applyTypedBundleEntry(tokens[0], tokens[1], decode(""), tokens[3], (Object) bundle.getString(key), logger);
                    }
                    else
                    {
                        String param = tokens[2];
                        if (param.equalsIgnoreCase(decode("")))
                        {
                            param = decode("");
                        }
                        applyBundleEntry(
                            tokens[0],
                            tokens[1],
                            param,
                            tokens[3],
                            bundle.getString(key),
                            logger);
                    }
                }
                else if (tokens.length == 5)
                {
                    // Five tokens are accepted only when the fourth token matches a fixed name;
                    // then the third token names the nested map and the fifth names the key in it.
                    if (tokens[3].equalsIgnoreCase(decode("")))
                    {
                        applyTypedBundleEntry(tokens[0], tokens[1], tokens[2], tokens[4], (Object) bundle.getString(key), logger);
                    }
                    else
                    {
                        logger.warn(decode("") + key + decode(""));
                    }
                }
                else
                    logger.warn(decode("") + key + decode(""));
            }
            catch (Exception e)
            {
                logger.warn(decode("") + key + decode("") + e);
            }
        }

        // Now put in the filters
        try
        {
            // First companion file, named from the base name plus a fixed suffix. Its list key
            // holds semicolon-separated filter names, and each name gets a property map with the
            // name and up to four optional values, the last of which is decoded with
            // StringUtils.decodeObject.
            File filterFile = getConfigFileHandle(baseName + decode(""), false);
            Properties props = new Properties();
            props.load(new BufferedInputStream(new FileInputStream(filterFile)));
            Configuration filters = new Configuration(props);

            String filterKeys = filters.get(decode(""));
            if (filterKeys != null)
            {
                String[] filterList = splitSemicolon(filterKeys);

                for (int filter = 0; filter < filterList.length; filter++)
                {
                    String filterName = filterList[filter];
                    HashMap filterProps = new HashMap();

                    String filterKeyPrefix = decode("") + filterName + "";

                    String commPoint = filters.get(filterKeyPrefix + decode(""));
                    String filterType = filters.get(filterKeyPrefix + decode(""));
                    String filterBody = filters.get(filterKeyPrefix + decode(""));

                    String bodySchema = filters.get(filterKeyPrefix + decode(""));

                    filterProps.put(decode(""), filterName);
                    if (commPoint != null)
                        filterProps.put(decode(""), commPoint);

                    if (filterType != null)
                        filterProps.put(decode(""), filterType);

                    if (filterBody != null)
                        filterProps.put(decode(""), filterBody);

                    if (bodySchema != null)
                    {
                        filterProps.put(decode(""), StringUtils.decodeObject(bodySchema));
                    }

                    ((Map) configValues.get(decode(""))).put(filterName, filterProps);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in this file, including a missing file, is logged and the loader moves
            // on to the next companion file.
            logger.warn(decode(""), e);
        }

        // Now for the nodes of the filters
        try
        {
            File filterNodesFile = getConfigFileHandle(baseName + decode(""), false);
            Properties props = new Properties();
            props.load(new BufferedInputStream(new FileInputStream(filterNodesFile)));
            Configuration filterNodes = new Configuration(props);

            String filterKeys = filterNodes.get(decode(""));
            if (filterKeys != null)
            {
                String[] filterList = splitSemicolon(filterKeys);

                for (int f = 0; f < filterList.length; f++)
                {
                    String filterName = filterList[f];

                    // Both lookups use MAP_ROUTES with the filter's name, so each listed name must
                    // already exist as a route entry from the main bundle; otherwise
                    // findPropertyValue throws and the catch below ends this whole file.
                    Map configPropList = (Map) findPropertyValue(MAP_ROUTES, filterName, decode(""));
                    Collection groupList = (Collection) findPropertyValue(MAP_ROUTES, filterName, decode(""));

                    String filterKeyPrefix = decode("") + filterName + "";
                    String filterGroupList = filterNodes.get(filterKeyPrefix + decode(""));
                    if (filterGroupList == null)
                    {
                        logger.warn(decode("")
                            + filterKeyPrefix + decode(""));
                        continue;
                    }

                    String[] filterGroups = splitSemicolon(filterGroupList);
                    for (int i = 0; i < filterGroups.length; i++)
                    {
                        String filterGroup = filterGroups[i];
                        // Add the filter groups for this filter
                        groupList.add(filterGroup);

                        String filterGroupKey = filterKeyPrefix + filterGroup + "";

                        // Nodes are numbered from 1 and read until the first missing type key, so
                        // a gap ends the group: with nodes 1 and 3 present, node 3 is never read.
                        for (int n = 1; true; n++)
                        {
                            String groupNoStr = filterGroupKey + decode("") + n + "";
                            String nodeType = filterNodes.get(groupNoStr + decode(""));
                            if (nodeType == null)
                                break;

                            // Convert physical to friendly name if it matches;
                            //  nodes of the last kind are skipped
                            if (nodeType.equals(decode("")))
                                nodeType = decode("");
                            else if (nodeType.equals(decode("")))
                                nodeType = decode("");
                            else if (nodeType.equals(decode("")))
                                nodeType = decode("");
                            else if (nodeType.equals(decode("")))
                                nodeType = decode("");
                            else if (nodeType.equals(decode("")))
                                nodeType = decode("");
                            else if (nodeType.equals(decode("")))
                            {
                                nodeType = decode("");
                                continue;
                            }

                            String[] nodeOpList = splitSemicolon(filterNodes.get(groupNoStr + decode("")));
                            String[] nodeFieldList = splitSemicolon(filterNodes.get(groupNoStr + decode("")));

                            // Add this node type to the map for this filter
                            HashMap nodeMap = (HashMap) configPropList.get(nodeType);
                            Map typeComponentProps = null;

                            if (nodeMap == null)
                            {
                                HashMap nodeProps = new HashMap();
                                nodeProps.put(decode(""), decode(""));
                                typeComponentProps = new HashMap();
                                nodeProps.put(decode(""), typeComponentProps);

                                configPropList.put(nodeType, nodeProps);
                            }
                            else
                                typeComponentProps = (Map) nodeMap.get(decode(""));

                            // Add a map of filter groups to the component ops
                            Map compOps = null;
                            Collection fieldList = null;
                            Collection opList = null;

                            compOps = (Map) typeComponentProps.get(filterGroup);
                            if (compOps == null)
                            {
                                compOps = new HashMap();
                                fieldList = new ArrayList();
                                opList = new ArrayList();

                                compOps.put(decode(""), fieldList);
                                compOps.put(decode(""), opList);
                                typeComponentProps.put(filterGroup, compOps);
                            }
                            else
                            {
                                fieldList = (Collection) compOps.get(decode(""));
                                opList = (Collection) compOps.get(decode(""));
                            }

                            Collection nodeFields = new ArrayList();
                            for (int fi = 0; fi < nodeFieldList.length; fi++)
                                nodeFields.add(nodeFieldList[fi]);

                            fieldList.add(nodeFields);

                            Collection nodeOps = new ArrayList();
                            for (int oi = 0; oi < nodeOpList.length; oi++)
                                nodeOps.add(nodeOpList[oi]);

                            opList.add(nodeOps);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.warn(decode(""), e);
        }

        // Now for the per-route entries
        try
        {
            File routeFile = getConfigFileHandle(baseName + decode(""), false);
            Properties props = new Properties();
            props.load(new BufferedInputStream(new FileInputStream(routeFile)));
            Configuration routeConfig = new Configuration(props);

            // Third companion file. Routes not already defined by the main bundle are skipped, and
            // each kept route gets a new entry map holding group entries, group members and
            // settings.
            String[] routeList = splitSemicolon(routeConfig.get(decode("")));
            if (routeList != null)
            {
                for (int ri = 0; ri < routeList.length; ri++)
                {
                    String routeName = routeList[ri];
                    if (!hasStateKey(MAP_ROUTES, routeName))
                        continue;

                    Map routeEntry = new HashMap();
                    setPropertyValue(MAP_ROUTES, routeName, decode(""), routeEntry);

                    Map routeSettings = new HashMap();
                    Map groupMembers = new HashMap();
                    Map groupEntries = new HashMap();
                    routeEntry.put(decode(""), groupEntries);
                    routeEntry.put(decode(""), groupMembers);
                    routeEntry.put(decode(""), routeSettings);

                    String routeKeyPrefix = decode("") + routeName + "";
                    String settingsKeyPrefix = routeKeyPrefix + decode("");

                    // Seven settings are read under a common prefix, each replaced by a default
                    // when absent.
                    String firstSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (firstSetting == null)
                        firstSetting = decode("");
                    String secondSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (secondSetting == null)
                        secondSetting = decode("");
                    String thirdSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (thirdSetting == null)
                        thirdSetting = decode("");
                    String fourthSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (fourthSetting == null)
                        fourthSetting = decode("");
                    String fifthSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (fifthSetting == null)
                        fifthSetting = decode("");
                    String sixthSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (sixthSetting == null)
                        sixthSetting = "";
                    String seventhSetting = routeConfig.get(settingsKeyPrefix + decode(""));
                    if (seventhSetting == null)
                        seventhSetting = "";

                    routeSettings.put(decode(""), thirdSetting);
                    routeSettings.put(decode(""), fourthSetting);
                    routeSettings.put(decode(""), firstSetting);
                    routeSettings.put(decode(""), secondSetting);
                    routeSettings.put(decode(""), fifthSetting);
                    routeSettings.put(decode(""), sixthSetting);
                    routeSettings.put(decode(""), seventhSetting);

                    // First numbered pass: builds group-to-member lists, stopping at the first
                    // missing member key and ignoring a member already listed in its group.
                    for (int n = 1; true; n++)
                    {
                        String entryKey = routeKeyPrefix + decode("") + n + "";
                        String memberName = routeConfig.get(entryKey + decode(""));
                        if (memberName == null)
                            break;

                        String groupName = routeConfig.get(entryKey + decode(""));
                        Collection members = (Collection) groupMembers.get(groupName);
                        if (members == null)
                        {
                            members = new ArrayList();
                            groupMembers.put(groupName, members);
                        }
                        if (!members.contains(memberName))
                            members.add(memberName);
                    }

                    // Second numbered pass over the same numbering: each member gets an entry
                    // holding two lists split on semicolons; if a member appears twice in one
                    // group, the first occurrence wins because of the containsKey check.
                    for (int n = 1; true; n++)
                    {
                        String entryKey = routeKeyPrefix + decode("") + n + "";
                        String memberName = routeConfig.get(entryKey + decode(""));
                        if (memberName == null)
                            break;

                        String groupName = routeConfig.get(entryKey + decode(""));

                        String[] firstList = splitSemicolon(routeConfig.get(entryKey + decode("")));
                        Collection firstValues = new ArrayList();
                        for (int fi = 0; fi < firstList.length; fi++)
                            firstValues.add(firstList[fi]);

                        String[] secondList = splitSemicolon(routeConfig.get(entryKey + decode("")));
                        Collection secondValues = new ArrayList();
                        for (int si = 0; si < secondList.length; si++)
                            secondValues.add(secondList[si]);

                        Map entries = (Map) groupEntries.get(groupName);
                        if (entries == null)
                        {
                            entries = new HashMap();
                            groupEntries.put(groupName, entries);
                        }

                        if (!entries.containsKey(memberName))
                        {
                            Map entry = new HashMap();
                            entry.put(decode(""), firstValues);
                            entry.put(decode(""), secondValues);
                            entries.put(memberName, entry);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure anywhere in the route file is logged; routes already processed keep what
            // they received.
            logger.warn(decode(""), e);
        }
    }

    /**
     * Split a semi-colon-separated list of strings
     *
     * @param list The semi-colon-separated list.
     *
     * @return The list of individual tokens.
     */
    private static String[] splitSemicolon(String list)
    {
        // Counts semicolons to size the array, then slices between them; empty pieces are kept so
        // positions stay aligned. For example "a;;b" gives "a", "", "b", "a;" gives "a", "", and
        // "" gives one empty string.
        char[] chars = list.toCharArray();
        int count = 0;
        for (int ci = 0; ci < chars.length; ci++)
        {
            if (chars[ci] == ';')
                count++;
        }

        String[] tokens = new String[count + 1];

        int oldSemi = 0;
        count = 0;
        for (int ci = 0; ci < chars.length; ci++)
        {
            if (chars[ci] == ';')
            {
                tokens[count] = new String(chars, oldSemi, ci - oldSemi);
                oldSemi = ci + 1;
                count++;
            }
        }

        tokens[count] = new String(chars, oldSemi, chars.length - oldSemi);
        return tokens;
    }

    /**
     * Applies the bundle key/value pair to the filter state
     */
    private void applyBundleEntry(String item,
            String item1, String item2, String typeName,
            String encodedObject,
            Logger logger)
        throws Exception
    {
        // The first token, compared case-insensitively, picks route, filter or comm point; the
        // item is created first if needed, because setPropertyValue throws
        // PropertiesNotFoundException when the item has no property map.
        if (item.equalsIgnoreCase(decode("")))
        {
            ensureRouteDefined(item1);
            setPropertyValue(MAP_ROUTES, item1, item2, parseTypedValue(typeName, encodedObject));
        }
        else if (item.equalsIgnoreCase(decode("")))
        {
            ensureFilterDefined(item1);

            // For one filter property the value is a comma list; ListIterator.remove then add puts
            // the replacement group name at the same position, and the added name is not returned
            // by next, so it is not processed again.
            if (item2.equals(decode("")))
            {
                List groupList = (List) splitCommaList(encodedObject);
                ListIterator listIter = groupList.listIterator();
                while (listIter.hasNext())
                {
                    String groupName = (String) listIter.next();
                    if (groupName.equals(decode("")))
                    {
                        listIter.remove();
                        listIter.add(decode(""));
                    }
                }
                setPropertyValue(MAP_FILTERS, item1, item2, groupList);
            }
            else
            {
                setPropertyValue(MAP_FILTERS, item1, item2, parseTypedValue(typeName, encodedObject));
            }
        }
        else if (item.equalsIgnoreCase(decode("")))
        {
            ensureCommPointDefined(item1);
            setPropertyValue(MAP_COMM_POINT_INFOS, item1, item2, parseTypedValue(typeName, encodedObject));
        }
        else
        {
            logger.warn(decode("")
                + item     + ""
                + item1    + ""
                + item2    + ""
                + typeName + decode(""));
        }
    }

    /**
     * Stores a value in the property map named by item2 of the given
     * route, filter, filter type, comm point type or comm point.
     */
    private void applyTypedBundleEntry(String type, String item1, String item2,
            String propertyKey, Object propertyValue, Logger logger)
        throws Exception
    {
        // Unlike applyBundleEntry, the value is stored as given without type parsing, except that
        // one route property is split into a comma list; unknown kinds log a warning and store
        // nothing.
        int stateKind = -1;

        if (type.equalsIgnoreCase(decode("")))
        {
            ensureRouteDefined(item1);
            stateKind = MAP_ROUTES;

            if (item2.equalsIgnoreCase(decode("")))
                propertyValue = splitCommaList((String)propertyValue);
        }
        else if (type.equalsIgnoreCase(decode("")))
        {
            ensureFilterDefined(item1);
            stateKind = MAP_FILTERS;
        }
        else if (type.equalsIgnoreCase(decode("")))
        {
            ensureFilterTypeDefined(item1);
            stateKind = MAP_FILTER_TYPES;
        }
        else if (type.equalsIgnoreCase(decode("")))
        {
            ensureCommPointTypeDefined(item1);
            stateKind = MAP_COMM_POINT_TYPES;
        }
        else if (type.equalsIgnoreCase(decode("")))
        {
            ensureCommPointDefined(item1);
            stateKind = MAP_COMM_POINT_INFOS;
        }

        if (stateKind == -1)
        {
            logger.warn(decode("")
                + type     + ""
                + item1    + ""
                + item2    + decode("")
                + propertyKey + decode(""));
            return;
        }

        // The nested map named by item2 is created on first use, so several keys aimed at the same
        // nested map accumulate in it.
        Map stateMap = (Map) findPropertyValue(stateKind, item1, item2);

        if (stateMap == null)
        {
            stateMap = new HashMap();
            setPropertyValue(stateKind, item1, item2, stateMap);
        }

        stateMap.put(propertyKey, propertyValue);
    }

    /**
     * Loads the bundle entries and then decodes the encoded values of
     * the entries in one of the configuration maps.
     */
    private void loadBundleValues(ResourceBundle bundle)
        throws Exception
    {
        // After the normal typed parsing, one field of each entry in a map held as a config value
        // is decoded with StringUtils.decodeObject; an entry whose field is not a String is left
        // as it is.
        loadBundleEntries(bundle);

        for (Iterator i = ((Map) configValues.get(decode(""))).values().iterator(); i.hasNext();)
        {
            Map entry = (Map) i.next();
            try
            {
                String objStr = (String) entry.get(decode(""));
                entry.put(decode(""), StringUtils.decodeObject(objStr));
            }
            catch (ClassCastException cce) {}
        }
    }

    /**
     * Loads key/value pairs in the given ResourceBundle.  This method assumes each
     * value is prefixed with its type.
     */
    private void loadBundleEntries(ResourceBundle bundle)
        throws Exception
    {
        // Keys of two tokens are config values and keys of four tokens are item properties; a
        // single token equal to one fixed name is ignored silently, and any other shape is logged
        // as a warning.
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();

            try
            {
                String[] tokens = tokenizeKey(key);
                if (tokens.length == 2)
                {
                    String name = tokens[0];
                    if (name.equalsIgnoreCase(decode("")))
                        name = decode("");
                    else if (name.equalsIgnoreCase(decode("")))
                        name = decode("");
                    else if (name.equalsIgnoreCase(decode("")))
                        name = decode("");

                    putConfigValue(name, unescapeValue(tokens[1], bundle.getString(key)));
                }
                else if (tokens.length == 4)
                {
                    applyBundleEntryPlain(
                        tokens[0],
                        tokens[1],
                        tokens[2],
                        tokens[3],
                        bundle.getString(key),
                        logger);
                }
                else if (tokens.length != 1 || !tokens[0].equals(decode("")))
                {
                    logger.warn(decode("") + key + decode(""));
                }
            }
            catch (Exception e)
            {
                logger.warn(decode("") + key + decode("") + e);
            }
        }
    }

    /**
     * Applies the bundle key/value pair to the filter state
     */
    private void applyBundleEntryPlain(String item,
            String item1, String item2, String typeName,
            String encodedObject,
            Logger logger)
        throws Exception
    {
        // The value is unescaped and parsed before the item kind is checked, so a bad type tag
        // throws even for an unknown kind, and the exception is logged by loadBundleEntries.
        Object propertyValue = unescapeValue(typeName, encodedObject);

        if (item.equalsIgnoreCase(decode("")))
        {
            ensureRouteDefined(item1);
            setPropertyValue(MAP_ROUTES, item1, item2, propertyValue);
        }
        else if (item.equalsIgnoreCase(decode("")))
        {
            ensureFilterDefined(item1);
            setPropertyValue(MAP_FILTERS, item1, item2, propertyValue);
        }
        else if (item.equalsIgnoreCase(decode("")))
        {
            ensureCommPointDefined(item1);
            setPropertyValue(MAP_COMM_POINT_INFOS, item1, item2, propertyValue);
        }
        else
        {
            logger.warn(decode("")
                + item     + ""
                + item1    + ""
                + item2    + ""
                + typeName + decode(""));
        }
    }

    /**
     * Maps a type alias to the name of the class it stands for.
     */
    static String mapClassAlias(String s)
    {
        // Maps each short alias to its wrapper class name; three aliases map to fixed strings, and
        // anything unmatched is returned unchanged, so a full class name passes through as it is.
        if (s.equals(decode("")))
            return (integerType == null ? (integerType = Integer.class) : integerType).getName();
        if (s.equals(decode("")))
            return (stringType == null ? (stringType = String.class) : stringType).getName();
        if (s.equals(decode("")))
            return (doubleType == null ? (doubleType = Double.class) : doubleType).getName();
        if (s.equals(decode("")))
            return (booleanType == null ? (booleanType = Boolean.class) : booleanType).getName();
        if (s.equals(decode("")))
            return (characterType == null ? (characterType = Character.class) : characterType).getName();
        if (s.equals(decode("")))
            return (longType == null ? (longType = Long.class) : longType).getName();
        if (s.equals(decode("")))
            return (classType == null ? (classType = Class.class) : classType).getName();
        if (s.equals(decode("")))
            return (floatType == null ? (floatType = Float.class) : floatType).getName();
        if (s.equals(decode("")))
            return (byteType == null ? (byteType = Byte.class) : byteType).getName();
        if (s.equals(decode("")))
            return (shortType == null ? (shortType = Short.class) : shortType).getName();
        if (s.equals(decode("")))
            return decode("");
        if (s.equals(decode("")))
            return decode("");
        if (s.equals(decode("")))
            return decode("");
        if (s.equals(decode("")))
            return (configurationType == null
                ? (configurationType = Configuration.class) : configurationType)
                .getName();
        return s;
    }

    /**
     * Given the type and the value of the string, attempts to parse and return
     * the object based on the type of the object.
     *
     * @throws  Exception
     * @see  #typeTagOf
     */
    static Object parseTypedValue(String typename, String valueStr)
        throws Exception
    {
        // A null type or value returns the value as it is, so an untyped string stays a String.
        if (valueStr == null || typename == null)
            return valueStr;

        // Each branch accepts either a short tag or the wrapper's full class name, which is the
        // form getPropertyTypeName returns. Integer.decode, Long.decode, Byte.decode and
        // Short.decode also accept hex and octal, for example "0x1F" gives 31 and "010" gives 8;
        // Boolean.valueOf gives false for anything other than "true" in any case.
        if (typename.equalsIgnoreCase(decode(""))
            || typename.equals((stringType == null ? (stringType = String.class) : stringType).getName()))
            return valueStr;
        else if (typename.equals(decode(""))
            || typename.equals((integerType == null ? (integerType = Integer.class) : integerType).getName()))
            return Integer.decode(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((booleanType == null ? (booleanType = Boolean.class) : booleanType).getName()))
            return Boolean.valueOf(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((classType == null ? (classType = Class.class) : classType).getName()))
            return Class.forName(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((doubleType == null ? (doubleType = Double.class) : doubleType).getName()))
            return Double.valueOf(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((characterType == null ? (characterType = Character.class) : characterType).getName()))
        {
            // A character value must be exactly one character long; an empty string or a longer
            // one is rejected.
            if (valueStr.length() != 1)
                throw new Exception(decode(""));
            return new Character(valueStr.charAt(0));
        }
        else if (typename.equals(decode(""))
            || typename.equals((floatType == null ? (floatType = Float.class) : floatType).getName()))
            return Float.valueOf(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((longType == null ? (longType = Long.class) : longType).getName()))
            return Long.decode(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((byteType == null ? (byteType = Byte.class) : byteType).getName()))
            return Byte.decode(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((shortType == null ? (shortType = Short.class) : shortType).getName()))
            return Short.decode(valueStr);
        else if (typename.equals(decode(""))
            || typename.equals((configurationType == null
                ? (configurationType = Configuration.class) : configurationType).getName()))
            return new Configuration(valueStr);
        else if (!typename.equals(decode("")) && !typename.equals(decode("")))
        {
            // Any tag not matched above is either one fixed tag, decoded through
            // StringUtils.decodeObject, or treated as a class name and built with that class's
            // constructor taking one String.
            if (typename.equals(decode("")))
                return StringUtils.decodeObject(valueStr);

            Object[] cargs = { valueStr };
            return Class.forName(typename).getConstructor(StateManager.CLASS_STRING_ARRAY)
                .newInstance(cargs);
        }
        else
        {
            // For the two list tags an encoded list is tried first; any failure, including the
            // cast to List, falls back to a plain comma split for one tag and the nested brace
            // syntax for the other.
            try
            {
                return (List) StringUtils.decodeObject(valueStr);
            }
            catch (Exception e)
            {
                if (typename.equals(decode("")))
                    return splitCommaList(valueStr);

                // Parse the lists of strings within lists of strings
                return parseNestedList(valueStr);
            }
        }
    }

    /**
     * Split a list of strings separated by commas
     */
    private static Object splitCommaList(String str)
        throws Exception
    {
        // Splits from the right, and a comma at index 0 is never a split point. "a,b,c" gives a,
        // b, c; "a,,b" gives a, "", b; "a," gives a, ""; ",a" stays one element ",a"; and "" gives
        // an empty list.
        ArrayList vector = new ArrayList();

        int comma = str.lastIndexOf(',');
        while (comma > 0)
        {
            if (comma < str.length())
                vector.add(0, str.substring(comma + 1));
            str = str.substring(0, comma);
            comma = str.lastIndexOf(',');
        }

        if (str.length() > 0)
            vector.add(0, str);

        return vector;
    }

    /**
     * Parses a string that contains several lists of strings.
     */
    private static Object parseNestedList(String str)
        throws Exception
    {
        // Lists are written back to back in braces with no separator between them. "{a,b}{c}"
        // gives [[a,b],[c]]; text with no braces such as "a,b" gives [[a,b]] through the tail
        // step; a closing brace followed by anything other than an opening brace throws.
        ArrayList vector = new ArrayList();
        char[] c = str.toCharArray();

        ArrayList current = new ArrayList();

        int ostart = 0;
        int index = 0;

        while (index < c.length)
        {
            switch (c[index])
            {
            case '{':
                ostart = index + 1;
                break;

            case '}':
                current.add(new String(c, ostart, index - ostart));
                vector.add(current);
                current = new ArrayList();
                // Confirm that the next character is the beginning of another list
                if (index + 1 < c.length && c[index + 1] != '{')
                    throw new Exception(decode(""));
                break;

            case ',':
                current.add(new String(c, ostart, index - ostart));
                ostart = index + 1;
                break;
            default:
            }
            index++;
        }

        // Accept expression that end outside a sub list
        if (c.length > 0 && c[c.length - 1] != '}')
        {
            current.add(new String(c, ostart, c.length - ostart));
            vector.add(current);
        }

        return vector;
    }

    /**
     * Only creates the route when it is missing, so properties loaded earlier for the same route
     * are kept.
     */
    private void ensureRouteDefined(String routeName)
        throws RhapsodyException
    {
        if (!hasStateKey(MAP_ROUTES, routeName))
            createRoute(routeName);
    }

    /**
     * Unlike addFilter, this does not add the filter to its route's filter list; it only creates
     * the filter's own state.
     */
    private void ensureFilterDefined(String filterName)
    {
        if (!hasStateKey(MAP_FILTERS, filterName))
            initFilterState(filterName);
    }

    /**
     * A missing type gets an empty property map; an existing one is left untouched.
     */
    void ensureFilterTypeDefined(String filterType)
    {
        if (!hasStateKey(MAP_FILTER_TYPES, filterType))
            resetStateKey(MAP_FILTER_TYPES, filterType);
    }

    void ensureCollectorTypeDefined(String collectorType)
    {
        if (!hasStateKey(MAP_COLLECTOR_TYPES, collectorType))
            resetStateKey(MAP_COLLECTOR_TYPES, collectorType);
    }

    void ensureCommPointTypeDefined(String commPointType)
    {
        if (!hasStateKey(MAP_COMM_POINT_TYPES, commPointType))
            resetStateKey(MAP_COMM_POINT_TYPES, commPointType);
    }

    /**
     * A missing comm point gets its default state map, but no handler is created, so
     * commPointHandlers has no entry for it.
     */
    private void ensureCommPointDefined(String commPointName)
        throws RhapsodyException
    {
        if (!hasStateKey(MAP_COMM_POINT_INFOS, commPointName))
            initCommPointState(commPointName);
    }

    /**
     * Counts tokens first to size the array; StringTokenizer never returns empty tokens, so
     * consecutive delimiters act as one.
     */
    private String[] tokenizeKey(String key)
    {
        StringTokenizer tokenizer = new StringTokenizer(key, "");
        String[] tokens = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens())
        {
            tokens[i++] = tokenizer.nextToken();
        }
        return tokens;
    }

    /**
     * Returns the display name stored for the given item, or the item
     * itself if none is stored.
     */
    String getDisplayName(String name)
    {
        // Searches comm points, routes, filters, filter types, comm point types and collector
        // types in that order, each under one fixed property name; the first non-null value wins,
        // so a name used in two kinds shows the earlier kind's display name.
        if (name == null)
            return null;

        String displayName = (String) getPropertyValue(MAP_COMM_POINT_INFOS, name, decode(""));
        if (displayName == null)
            displayName = (String) getPropertyValue(MAP_ROUTES, name, decode(""));
        if (displayName == null)
            displayName = (String) getPropertyValue(MAP_FILTERS, name, decode(""));
        if (displayName == null)
            displayName = (String) getPropertyValue(MAP_FILTER_TYPES, name, decode(""));
        if (displayName == null)
            displayName = (String) getPropertyValue(MAP_COMM_POINT_TYPES, name, decode(""));
        if (displayName == null)
            displayName = (String) getPropertyValue(MAP_COLLECTOR_TYPES, name, decode(""));
        if (displayName == null)
            return name;
        return displayName;
    }

    /**
     * Builds a throwaway filter only to learn its kind and property list, picks the factory class
     * by kind (4, 5 or anything else), and turns any failure into RhapsodyException before any
     * state is changed.
     */
    void addFilterType(String filterType, String description, String displayName, Class filterClass,
            byte[] iconData, byte[] largeIconData)
        throws RhapsodyException
    {
        Filter filter;
        Class factoryClass;
        FilterFactory factory;
        try
        {
            filter = (Filter) filterClass.getConstructor(StateManager.CLASS_STRING_ARRAY)
                .newInstance(StateManager.OBJECT_STRING_ARRAY);
            if (filter.getKind() == 4)
                factoryClass = kind4FilterClass;
            else if (filter.getKind() == 5)
                factoryClass = kind5FilterClass;
            else
                factoryClass = defaultFilterClass;

            factory = (FilterFactory) factoryClass.newInstance();
            factory.setFilterClass(filterClass);
        }
        catch (Throwable t)
        {
            throw new RhapsodyException("" + t.getClass().getName() + decode("")
                + t.getMessage() + decode("")
                + displayName + decode(""), t);
        }

        ensureFilterTypeDefined(filterType);
        setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), filterClass);
        setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), factoryClass);

        // The factory is published under the map's lock with notifyAll, which wakes threads
        // waiting in getFilterFactory.
        synchronized (filterFactories)
        {
            filterFactories.put(filterType, factory);
            filterFactories.notifyAll();
        }

        ArrayList propertyNames = new ArrayList();
        // Kind 4 and kind 5 filters get one extra property name placed before the filter's own
        // list.
        if (filter.getKind() == 4 || filter.getKind() == 5)
            propertyNames.add(decode(""));

        String[] propertyList = filter.getPropertyList();
        for (int i = 0; i < propertyList.length; i++)
            propertyNames.add(propertyList[i]);

        setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), propertyNames);
        setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), displayName);
        if (description != null)
            setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), description);
        if (iconData != null)
            setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), iconData);
        if (largeIconData != null)
            setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), largeIconData);
        // The message-property map also records which properties this type publishes, requires or
        // can use.
        setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), collectMessageProperties(filterType, filter));

        // The event is fired only after the type's properties and its factory are in place.
        SMEEventManager.getInstance()
            .fireAdministrationEvent(new CreateFilterTypeEvent(this, null, filterType, filterClass.getName(), ""));
    }

    /**
     * Collectors are built with their no-argument constructor; their own property names come
     * first, followed by the fixed default collector properties.
     */
    void addCollectorType(String collectorType, String displayName, Class collectorClass)
        throws RhapsodyException
    {
        MessageCollector collector;
        try
        {
            collector = (MessageCollector) collectorClass.newInstance();
        }
        catch (Throwable t)
        {
            throw new RhapsodyException("" + t.getClass().getName()
                + decode("") + displayName
                + decode(""), t);
        }

        ensureCollectorTypeDefined(collectorType);
        setPropertyValue(MAP_COLLECTOR_TYPES, collectorType, decode(""), collectorClass);

        ArrayList propertyNames = new ArrayList();
        String[] propertyList = collector.getPropertyList();
        for (int i = 0; i < propertyList.length; i++)
            propertyNames.add(propertyList[i]);
        for (int i = 0; i < Collector.DEFAULT_COLLECTOR_PROPERTIES.length; i++)
            propertyNames.add(Collector.DEFAULT_COLLECTOR_PROPERTIES[i]);

        setPropertyValue(MAP_COLLECTOR_TYPES, collectorType, decode(""), propertyNames);
        setPropertyValue(MAP_COLLECTOR_TYPES, collectorType, decode(""), displayName);

        SMEEventManager.getInstance()
            .fireAdministrationEvent(new CreateCollectorTypeEvent(this, null, collectorType, collectorClass.getName()));
    }

    /**
     * Besides class, names and icons, the type records the comm point's implementation kind as a
     * string and whether it is a SingleConnectionCommunicationPoint.
     */
    void addCommPointType(String commPointType, String displayName, Class commPointClass,
            byte[] iconData, byte[] largeIconData)
        throws RhapsodyException
    {
        CommunicationPoint point;
        try
        {
            point = (CommunicationPoint) commPointClass.newInstance();
        }
        catch (Throwable t)
        {
            throw new RhapsodyException("" + t.getClass().getName()
                + decode("") + displayName
                + decode(""), t);
        }

        ensureCommPointTypeDefined(commPointType);
        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), commPointClass);

        ArrayList propertyNames = new ArrayList();
        String[] propertyList = point.getPropertyList();
        for (int i = 0; i < propertyList.length; i++)
            propertyNames.add(propertyList[i]);

        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), displayName);
        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), propertyNames);
        if (iconData != null)
            setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), iconData);
        if (largeIconData != null)
            setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), largeIconData);
        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""),
            CommunicationPointHandler.impKindToString(point.getImplementationKind()));
        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""),
            new Boolean(point instanceof SingleConnectionCommunicationPoint));
        setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""), collectMessageProperties(commPointType, point));

        SMEEventManager.getInstance()
            .fireAdministrationEvent(new CreateCommPointTypeEvent(this, null, commPointType, commPointClass.getName()));
    }

    /**
     * Replaces an existing filter type, recreating all filters of that type,
     * or adds it if it doesn't exist yet.
     */
    void replaceFilterType(String filterType, String description, String displayName, Class filterClass,
            byte[] iconData, byte[] largeIconData)
        throws RhapsodyException, InterruptedException
    {
        // Order matters here. The old type map is removed and the placeholder factory is parked so
        // getFilterFactory callers block. Every filter of the type is stopped if running and
        // deleted with the old factory, then recreated with the new one. The final publish under
        // the lock with notifyAll releases the waiters.
        if (hasStateKey(MAP_FILTER_TYPES, filterType))
        {
            Map oldTypeProps = (Map) filterTypes.remove(filterType);

            FilterFactory oldFactory;
            synchronized (filterFactories)
            {
                oldFactory = (FilterFactory) filterFactories.put(filterType, placeholderFactory);
            }

            // Find all filters of this type
            List filterNames = new ArrayList();
            for (Iterator i = filters.keySet().iterator(); i.hasNext();)
            {
                String filterName = (String) i.next();
                if (!filterType.equals(((Map) filters.get(filterName)).get(decode(""))))
                    continue;
                filterNames.add(filterName);
            }

            // Filter states are read from the filters map, and this loop does not change them, so
            // each filter can be brought back to the same state after it is recreated.
            for (Iterator i = filterNames.iterator(); i.hasNext();)
            {
                String filterName = (String) i.next();
                if (getFilterState(filterName) == RUNNING)
                    oldFactory.stopFilter(filterName);
                oldFactory.deleteFilter(filterName);
            }

            FilterFactory newFactory;
            try
            {
                Filter filter = (Filter) filterClass.getConstructor(StateManager.CLASS_STRING_ARRAY)
                    .newInstance(StateManager.OBJECT_STRING_ARRAY);
                Class factoryClass;
                if (filter.getKind() == 4)
                    factoryClass = kind4FilterClass;
                else if (filter.getKind() == 5)
                    factoryClass = kind5FilterClass;
                else
                    factoryClass = defaultFilterClass;

                newFactory = (FilterFactory) factoryClass.newInstance();
                newFactory.setFilterClass(filterClass);

                // Removing the type earlier means this creates a fresh property map, so no
                // property of the old type carries over.
                ensureFilterTypeDefined(filterType);
                setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), filterClass);
                setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), factoryClass);

                ArrayList propertyNames = new ArrayList();
                if (filter.getKind() == 4 || filter.getKind() == 5)
                    propertyNames.add(decode(""));

                String[] propertyList = filter.getPropertyList();
                for (int i = 0; i < propertyList.length; i++)
                    propertyNames.add(propertyList[i]);

                setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), propertyNames);
                setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), displayName);
                if (iconData != null)
                    setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), iconData);
                if (largeIconData != null)
                    setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), largeIconData);
                if (description != null)
                    setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), description);
                setPropertyValue(MAP_FILTER_TYPES, filterType, decode(""), collectMessageProperties(filterType, filter));
            }
            catch (Throwable t)
            {
                // On failure the old property map is put back, which also replaces any partial map
                // written above, and the old factory is reused to recreate the filters.
                logger.warn(decode("") + filterType + decode(""), t);
                filterTypes.put(filterType, oldTypeProps);
                newFactory = oldFactory;
            }

            // Recreate the filters with the new factory
            for (Iterator i = filterNames.iterator(); i.hasNext();)
            {
                String filterName = (String) i.next();
                try
                {
                    // A filter is configured again only if it was configured before, and started
                    // again only if it was running; an error for one filter is logged and the loop
                    // continues with the rest.
                    newFactory.createFilter(filterName);
                    int state = getFilterState(filterName);
                    if (state != NOT_CONFIGURED)
                        newFactory.configureFilter(filterName,
                            (Configuration) findPropertyValue(MAP_FILTERS, filterName, decode("")), configurationContext);
                    if (state == RUNNING)
                        newFactory.startFilter(filterName);
                }
                catch (RhapsodyException e)
                {
                    logger.warn(decode("") + getDisplayName(filterName) + decode(""), e);
                }
            }

            synchronized (filterFactories)
            {
                filterFactories.put(filterType, newFactory);
                filterFactories.notifyAll();
                return;
            }
        }

        addFilterType(filterType, description, displayName, filterClass, iconData, largeIconData);
    }

    /**
     * Replaces an existing comm point type, reinstantiating all comm points
     * of that type, or adds it if it doesn't exist yet.
     */
    void replaceCommPointType(String commPointType, String displayName, Class commPointClass,
            byte[] iconData, byte[] largeIconData)
        throws RhapsodyException
    {
        // Comm points are not recreated; their handlers are kept. Running ones are stopped and
        // waited for, every one is cleaned up, the type is re-added, and each handler gets a fresh
        // instance of the type's class.
        if (hasStateKey(MAP_COMM_POINT_TYPES, commPointType))
        {
            Map oldTypeProps = (Map) commPointTypes.remove(commPointType);

            // Find all comm points of this type
            List commPointNames = new ArrayList();
            for (Iterator i = commPoints.keySet().iterator(); i.hasNext();)
            {
                String commPointName = (String) i.next();
                if (!commPointType.equals(((Map) commPoints.get(commPointName)).get(decode(""))))
                    continue;
                commPointNames.add(commPointName);
            }

            for (Iterator i = commPointNames.iterator(); i.hasNext();)
            {
                String commPointName = (String) i.next();
                int state = StateManager.stringToState((String) findPropertyValue(MAP_COMM_POINT_INFOS, commPointName, decode("")));
                CommunicationPointHandler handler = (CommunicationPointHandler) commPointHandlers.get(commPointName);
                if (state == RUNNING)
                {
                    handler.stop();
                    handler.waitToStop();
                }
                handler.getCommPoint().cleanup();
            }

            try
            {
                addCommPointType(commPointType, displayName, commPointClass, iconData, largeIconData);
            }
            catch (RhapsodyException e)
            {
                logger.warn(decode("") + commPointType + decode(""), e);
                // When re-adding fails, the old type map is restored, so the class lookup below
                // finds the old class and the comm points get new instances of it.
                commPointTypes.put(commPointType, oldTypeProps);
            }

            for (Iterator i = commPointNames.iterator(); i.hasNext();)
            {
                String commPointName = (String) i.next();
                try
                {
                    int state = StateManager.stringToState((String) findPropertyValue(MAP_COMM_POINT_INFOS, commPointName, decode("")));
                    CommunicationPoint point = (CommunicationPoint)
                        ((Class) findPropertyValue(MAP_COMM_POINT_TYPES, commPointType, decode(""))).newInstance();
                    CommunicationPointHandler handler = (CommunicationPointHandler) commPointHandlers.get(commPointName);
                    handler.setCommPoint(point);
                    // Configuration is applied again from the stored properties unless the comm
                    // point was never configured, and the handler is started again only if it was
                    // running.
                    if (state != NOT_CONFIGURED)
                        handler.configure((Configuration) findPropertyValue(MAP_COMM_POINT_INFOS, commPointName, decode("")),
                            configurationContext);
                    if (state == RUNNING)
                        handler.start();
                }
                catch (RhapsodyException e)
                {
                    logger.warn(decode("") + getDisplayName(commPointName) + "", e);
                }
                catch (InstantiationException e)
                {
                    logger.warn(decode("") + getDisplayName(commPointName) + "", e);
                }
                catch (IllegalAccessException e)
                {
                    logger.warn(decode("") + getDisplayName(commPointName) + "", e);
                }
            }
            return;
        }

        addCommPointType(commPointType, displayName, commPointClass, iconData, largeIconData);
    }

    /**
     * Replaces an existing collector type, reconfiguring all collectors of
     * that type, or adds it if it doesn't exist yet.
     */
    void replaceCollectorType(String collectorType, String displayName, Class collectorClass)
        throws RhapsodyException, InterruptedException
    {
        // The whole replacement holds the collectors lock, which getOrCreateCollector also takes,
        // so no collector is created halfway through. Existing Collector objects are kept; they
        // are only stopped, configured again and restarted according to their filter's state.
        if (hasStateKey(MAP_COLLECTOR_TYPES, collectorType))
        {
            synchronized (collectors)
            {
                Map oldTypeProps = (Map) collectorTypes.remove(collectorType);
                try
                {
                    addCollectorType(collectorType, displayName, collectorClass);
                }
                catch (RhapsodyException e)
                {
                    logger.warn(decode("") + collectorType + decode(""), e);
                    collectorTypes.put(collectorType, oldTypeProps);
                }

                for (Iterator i = collectors.values().iterator(); i.hasNext();)
                {
                    Collector collector = (Collector) i.next();
                    if (!collectorType.equals(collector.getType()))
                        continue;

                    String filterID = collector.getFilterID();
                    try
                    {
                        int state = getFilterState(filterID);
                        if (state == RUNNING)
                            collector.stop();
                        if (state != NOT_CONFIGURED)
                            collector.configure((Configuration) findPropertyValue(MAP_FILTERS, filterID, decode("")));
                        if (state == RUNNING)
                            collector.start();
                    }
                    catch (RhapsodyException e)
                    {
                        logger.warn(decode("") + getDisplayName(filterID) + "", e);
                    }
                }
                return;
            }
        }

        addCollectorType(collectorType, displayName, collectorClass);
    }

    /**
     * Registers a module's class entry as a filter type.
     */
    void registerClassEntry(String name, String title, String description, Class type, byte[] data,
            byte[] signature)
        throws RhapsodyException
    {
        // The title becomes the filter type's display name, and data and signature are stored as
        // the two icon arrays.
        addFilterType(name, description, title, type, data, signature);
    }

    /**
     * Re-installs a module's class entry, replacing the filter type.
     */
    void reinstallClassEntry(String name, String title, String description, Class type, byte[] data,
            byte[] signature)
        throws RhapsodyException, InterruptedException
    {
        replaceFilterType(name, description, title, type, data, signature);
    }

    /**
     * Removes the filter type of a module's class entry.
     */
    void removeClassEntry(String name)
        throws RhapsodyException
    {
        // The factory is removed before the type check, so it is gone even when
        // FilterTypeNotFoundException is thrown; no notifyAll is issued here.
        synchronized (filterFactories)
        {
            filterFactories.remove(name);
        }
        if (filterTypes.remove(name) == null)
            throw new FilterTypeNotFoundException(name);
    }

    /**
     * Registers a module's resource entry as a comm point type.
     */
    void registerResourceEntry(String name, String description, Class type, byte[] data, byte[] signature)
        throws RhapsodyException
    {
        addCommPointType(name, description, type, data, signature);
    }

    /**
     * Re-installs a module's resource entry, replacing the comm point type.
     */
    void reinstallResourceEntry(String name, String description, Class type, byte[] data, byte[] signature)
        throws RhapsodyException
    {
        replaceCommPointType(name, description, type, data, signature);
    }

    /**
     * Removes the comm point type of a module's resource entry.
     */
    void removeResourceEntry(String name)
        throws RhapsodyException
    {
        if (commPointTypes.remove(name) == null)
            throw new RhapsodyException(decode("") + name);
    }

    /**
     * Registers a module's filter entry as a collector type.
     */
    void registerFilterEntry(String name, String description, Class type)
        throws RhapsodyException
    {
        addCollectorType(name, description, type);
    }

    /**
     * Re-installs a module's filter entry, replacing the collector type.
     */
    void reinstallFilterEntry(String name, String description, Class type)
        throws RhapsodyException, InterruptedException
    {
        replaceCollectorType(name, description, type);
    }

    /**
     * Removes the collector type of a module's filter entry.
     */
    void removeFilterEntry(String name)
        throws RhapsodyException
    {
        // This one-argument removeFilterEntry removes a collector type; the two-argument overload
        // further down removes a filter.
        if (collectorTypes.remove(name) == null)
            throw new RhapsodyException(decode("") + name);
    }

    /**
     *  noop
     */
    void onRouteChange(String routeName) throws RhapsodyException
    {
    }

    /**
     *  noop
     */
    void onFilterChange(String filterName) throws RhapsodyException
    {
    }

    /**
     *  noop
     */
    void onCommPointChange(String commPointName) throws RhapsodyException
    {
    }

    /**
     * Gets the Collector object for the given filter, creating it if
     * necessary.
     *
     * @param  context
     *             The context for the new Collector object
     * @param  filterName
     *             The name of the filter whose Collector is desired.
     */
    Collector getOrCreateCollector(StateManager context, String filterName)
        throws RhapsodyException
    {
        // Created lazily under the collectors lock and configured only when its filter is
        // configured; getFilterState throws for an unknown filter before anything is stored.
        synchronized (collectors)
        {
            Collector collector = (Collector) collectors.get(filterName);
            if (collector == null)
            {
                collector =
                    new Collector(context, filterName,
                        context.getParentRouteName(filterName));
                if (getFilterState(filterName) != NOT_CONFIGURED)
                    collector.configure((Configuration) findPropertyValue(MAP_FILTERS, filterName, StateManager.FILTER_CONFIG_KEY));
                collectors.put(filterName, collector);
            }
            return collector;
        }
    }

    /**
     * Verifies that the current session is the administration
     * session that holds the total lock or that it holds the lock for the
     * route of the given filter.
     *
     * @throws  FilterManagerPermissionException
     * @see  #acquireTotalLock
     * @see  #tryLockRoute
     */
    void verifyFilterRouteAccess(String filterName, AdministrationSession session)
        throws RhapsodyException
    {
        // Access to a filter is decided entirely by access to its parent route.
        verifyRouteAccess(StateManager.getInstance().getParentRouteName(filterName), session);
    }

    /**
     * Verifies that the given administrative session is the one that holds
     * the total lock.
     *
     * @param  session
     *             The session that wishes to manage filters on this server.
     *
     * @throws  FilterManagerPermissionException
     *             If the given session is not the one that holds the total
     *             lock on the filter manager.
     */
    void checkFilterManagerAccess(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // Compares by identity, so only the exact session object that took the total lock passes.
        if (adminSession != session)
            throw new FilterManagerPermissionException(decode(""));
    }

    /**
     * Acquires the total lock.  This will fail if there are any other
     * sessions which have locks open.
     */
    boolean acquireTotalLock(AdministrationSession session)
    {
        // If this sessions holds the total lock, just return true
        if (adminSession == session)
            return true;

        // If some other session holds the total lock, return false
        if (adminSession != null)
            return false;

        // If some other session has the filter types lock, return false
        if (filterTypesSession != null && filterTypesSession != session)
            return false;

        // If some other session has the comm point types lock, return false
        if (commPointTypesSession != null && commPointTypesSession != session)
            return false;

        // If some other session holds a route lock, return false
        for (Iterator i = routeLocks.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (!routeLocks.get(key).equals(session))
                return false;
        }

        // If some other session holds a comm point lock, return false
        for (Iterator i = commPointLocks.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (!commPointLocks.get(key).equals(session))
                return false;
        }

        // If only this session holds locks, then remove the session locks
        //  and upgrade to a total lock.
        for (Iterator i = routeLocks.entrySet().iterator(); i.hasNext();)
        {
            // Walks entries with the iterator's remove(), keeping the session's own bookkeeping
            // and the route's marker property in step with routeLocks.
            Map.Entry e = (Map.Entry) i.next();
            if (!e.getValue().equals(session))
                continue;

            String name = (String) e.getKey();
            session.removeRouteLock(name);
            ((Map)getStateValue(MAP_ROUTES, name)).remove(decode(""));
            i.remove();
        }

        // Remove all of the comm point locks
        for (Iterator i = commPointLocks.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            if (!e.getValue().equals(session))
                continue;

            String name = (String) e.getKey();
            session.removeCommPointLock(name);
            ((Map)getStateValue(MAP_COMM_POINT_INFOS, name)).remove(decode(""));
            i.remove();
        }

        // Upgrade to a total lock
        adminSession = session;
        session.addTotalLock();
        return true;
    }

    /**
     * Releases a total lock held by the given session.
     *
     * @param  session
     *             The session that holds the total lock.
     *
     * @throws  FilterManagerPermissionException
     *             If the filter manager is not locked or it has been locked
     *             by a different session.
     */
    void releaseTotalLock(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // Throws before changing anything when the caller is not the holder.
        checkFilterManagerAccess(session);
        adminSession = null;

        session.removeTotalLock();
    }

    /**
     * Releases all the locks held on this configuration.
     */
    void releaseAllLocks()
    {
        // Clears every lock whatever its owner, telling each owning session and removing the
        // marker properties from the route and comm point maps.
        if (null != adminSession)
        {
            adminSession.removeTotalLock();
            adminSession = null;
        }
        if (null != filterTypesSession)
        {
            filterTypesSession.removeTotalLock();
            filterTypesSession = null;
        }
        if (null != commPointTypesSession)
        {
            commPointTypesSession.removeTotalLock();
            commPointTypesSession = null;
        }

        for (Iterator i = routeLocks.keySet().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            ((AdministrationSession)routeLocks.get(name)).removeRouteLock(name);
            ((Map)getStateValue(MAP_ROUTES, name)).remove(decode(""));
            i.remove();
        }

        // Remove all of the comm point locks
        for (Iterator i = commPointLocks.keySet().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            ((AdministrationSession)commPointLocks.get(name)).removeCommPointLock(name);
            ((Map)getStateValue(MAP_COMM_POINT_INFOS, name)).remove(decode(""));
            i.remove();
        }
    }

    /**
     * Verifies that the given administrative session holds the lock for
     * the given route or the total lock.
     *
     * @param  routeName
     *             The name of the route whose access is to be verified.
     * @param  session
     *             The session that requires access to this route.
     *
     * @throws  FilterManagerPermissionException
     *             If the given session does not have access to the given route.
     */
    void verifyRouteAccess(String routeName, AdministrationSession session)
        throws RhapsodyException
    {
        // The total lock holder passes without even an existence check; any other session needs
        // the route to exist and to hold that route's lock.
        if (adminSession != session)
        {
            if (!hasStateKey(MAP_ROUTES, routeName))
                throw new RouteNotFoundException(routeName);

            if (!session.equals(routeLocks.get(routeName)))
                throw new FilterManagerPermissionException(
                    decode("") +
                    getDisplayName(routeName));
        }
    }

    /**
     * Locks the given route
     */
    boolean tryLockRoute(String routeName, AdministrationSession session)
    {
        // If a total lock is active, and it doesn't belong to the
        //  current session then deny access.  Otherwise grant access.
        if (adminSession == null)
        {
            // If the route doesn't exist, deny access.
            if (!hasStateKey(MAP_ROUTES, routeName))
                return false;

            // The same session can lock the route multiple times.
            Object owner = routeLocks.get(routeName);
            // Taking the same route lock again is allowed and changes nothing; a lock held by
            // another session is refused.
            if (session.equals(owner))
                return true;
            if (owner != null)
                return false;

            // Grant the lock to the session
            routeLocks.put(routeName, session);
            // A lock is recorded in three places: routeLocks, the session, and a marker property
            // on the route holding the session's ID and user name.
            session.addRouteLock(routeName);

            ((Map)getStateValue(MAP_ROUTES, routeName)).put(
                decode(""),
                session.getID() +
                "" +
                session.getUserName());

            // While a total lock exists only its holder is answered true, and no route lock is
            // recorded for it.
            return true;
        }
        else
            return adminSession.equals(session);
    }

    /**
     * Unlocks the given route.
     */
    void releaseRouteLock(String routeName, AdministrationSession session)
        throws RhapsodyException
    {
        // If the route no longer exists, just remove it from the session.
        if (!hasStateKey(MAP_ROUTES, routeName))
        {
            // When the route is already gone only the session's record is removed, and no access
            // check is made.
            session.removeRouteLock(routeName);
            return;
        }

        verifyRouteAccess(routeName, session);
        // remove could return null if a total lock is held
        if (routeLocks.remove(routeName) != null)
        {
            session.removeRouteLock(routeName);

            ((Map)getStateValue(MAP_ROUTES, routeName)).remove(decode(""));
        }
    }

    /**
     * Verifies that the given administrative session has access to the given
     * comm point.
     */
    void verifyCommPointAccess(String commPointName, AdministrationSession session)
        throws RhapsodyException
    {
        // Same rule as verifyRouteAccess, applied to comm points.
        if (adminSession != session)
        {
            if (!hasStateKey(MAP_COMM_POINT_INFOS, commPointName))
                throw new CommunicationPointNotFoundException(commPointName);

            if (!session.equals(commPointLocks.get(commPointName)))
                throw new FilterManagerPermissionException(
                    decode("") +
                    getDisplayName(commPointName));
        }
    }

    /**
     * Locks the given comm point.
     *
     * @return  True if the lock succeeded.  False otherwise.
     */
    boolean tryLockCommPoint(String commPointName, AdministrationSession session)
    {
        // If a total lock is active, and it doesn't belong to the
        //  current session then deny access.  Otherwise grant access.
        if (adminSession == null)
        {
            // If the comm point doesn't exist, fail the lock.
            if (!hasStateKey(MAP_COMM_POINT_INFOS, commPointName))
                return false;

            // The same session can lock the comm point multiple times.
            Object owner = commPointLocks.get(commPointName);
            // Re-entrant and exclusive, and recorded in the same three places as a route lock.
            if (session.equals(owner))
                return true;
            if (owner != null)
                return false;

            // Grant the lock to the session
            commPointLocks.put(commPointName, session);
            session.addCommPointLock(commPointName);

            ((Map)getStateValue(MAP_COMM_POINT_INFOS, commPointName)).put(
                decode(""),
                session.getID() +
                "" +
                session.getUserName());

            return true;
        }
        else
            return adminSession.equals(session);
    }

    /**
     * Unlocks the given comm point
     */
    void releaseCommPointLock(String commPointName, AdministrationSession session)
        throws RhapsodyException
    {
        // If the comm point no longer exists, remove that lock and return
        if (!hasStateKey(MAP_COMM_POINT_INFOS, commPointName))
        {
            // A comm point that no longer exists only has its record removed from the session.
            session.removeCommPointLock(commPointName);
            return;
        }

        verifyCommPointAccess(commPointName, session);

        // remove could return null if a total lock is held
        if (commPointLocks.remove(commPointName) != null)
        {
            session.removeCommPointLock(commPointName);

            ((Map)getStateValue(MAP_COMM_POINT_INFOS, commPointName)).remove(decode(""));
        }
    }

    /**
     * Verifies that the given session holds the filter types lock
     * or the total lock.
     *
     * @throws  FilterManagerPermissionException
     * @see  #acquireFilterTypesLock
     * @see  #acquireTotalLock
     */
    void checkFilterTypesAccess(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // The total lock also grants filter types access, without being recorded in
        // filterTypesSession.
        if (filterTypesSession != session && adminSession != session)
            throw new FilterManagerPermissionException(decode(""));
    }

    /**
     * Locks the filter types.  This will fail if another session holds
     * the total lock or the filter types lock.
     */
    boolean acquireFilterTypesLock(AdministrationSession session)
    {
        // The total lock holder gets true without a types lock being recorded; any other holder of
        // either lock blocks the request.
        if (adminSession == session || filterTypesSession == session)
            return true;

        if (adminSession != null || filterTypesSession != null)
            return false;

        // Grant the lock to the session
        filterTypesSession = session;
        session.addFilterTypesLock();

        return true;
    }

    /**
     * Releases a filter type lock held by the given session.
     */
    void releaseFilterTypesLock(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // A caller that passes only through the total lock finds no types lock recorded and
        // returns here with nothing changed.
        checkFilterTypesAccess(session);
        if (filterTypesSession == null)
            return;

        session.removeFilterTypesLock();
        filterTypesSession = null;
    }

    /**
     * Verifies that the given session holds the comm point types lock
     * or the total lock.
     *
     * @throws  FilterManagerPermissionException
     * @see  #acquireCommPointTypesLock
     * @see  #acquireTotalLock
     */
    void checkCommPointTypesAccess(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // The total lock also grants comm point types access.
        if (commPointTypesSession != session && adminSession != session)
            throw new FilterManagerPermissionException(decode(""));
    }

    /**
     * Locks the comm point types.  This will fail if another session holds
     * the total lock or the comm point types lock.
     */
    boolean acquireCommPointTypesLock(AdministrationSession session)
    {
        // Mirrors acquireFilterTypesLock for comm point types.
        if (adminSession == session || commPointTypesSession == session)
            return true;

        if (adminSession != null || commPointTypesSession != null)
            return false;

        // Grant the lock to the session
        commPointTypesSession = session;
        session.addCommPointTypesLock();

        return true;
    }

    /**
     * Releases a comm point type lock held by the given session.
     */
    void releaseCommPointTypesLock(AdministrationSession session)
        throws FilterManagerPermissionException
    {
        // Returns without changes when access came only through the total lock.
        checkCommPointTypesAccess(session);
        if (commPointTypesSession == null)
            return;

        session.removeCommPointTypesLock();
        commPointTypesSession = null;
    }

    /**
     * Returns the keys of all the rhapsody configuration values.
     */
    Collection getConfigKeys()
    {
        // Returns the live key set, so it reflects later changes to configValues and is replaced
        // by a new map on every load.
        return configValues.keySet();
    }

    /**
     * Sets a rhapsody configuration value.
     * @return  The old rhapsody configuration value.
     */
    Object putConfigValue(String key, Object value)
    {
        // passing a null key and a map as the value implies a multi-add
        if (key == null)
        {
            // Multi-add mode: a null value in the given map removes that key; the protection for
            // the three fixed keys below does not apply in this mode.
            for (Iterator i = ((Map)value).keySet().iterator(); i.hasNext();)
            {
                String mapKey = (String)i.next();
                Object newValue = ((Map)value).get(mapKey);
                if (newValue == null)
                    configValues.remove(mapKey);
                else
                    configValues.put(mapKey, newValue);
            }

            return null;
        }

        if (value != null)
            return configValues.put(key, value);

        // Some values cannot be removed
        if (key.equals(decode("")) ||
            key.equals(decode("")) ||
            key.equals(decode("")))
            return null;

        return configValues.remove(key);
    }

    /**
     * Gets a rhapsody configuration value, or all of them if the key is null.
     */
    Object getConfigValue(String key)
    {
        // A null key returns the live map itself, not a copy.
        if (key == null)
            return configValues;
        else
            return configValues.get(key);
    }

    /**
     * Gets the type of a rhapsody configuration value.
     */
    String getConfigValueType(String key)
    {
        // Reports the Java class name of the stored value, or null when the key is absent.
        Object value = configValues.get(key);

        if (value == null)
            return null;
        else
            return value.getClass().getName();
    }

    /**
     * Gets the priority of a filter.
     */
    int getFilterPriority(String filterName)
    {
        // Search filter first, then filter's parent route,
        //  then all ancestor routes.
        boolean withBaseFilter = true;
        Integer routePriority = null;
        String currentName = null;
        Map currentProps = (Map) filters.get(filterName);

        if (currentProps != null)
        {
            withBaseFilter = false;
            Object obj = currentProps.get(decode(""));
            if (obj == null)
                routePriority = null;
            else if (obj instanceof Integer)
                routePriority = (Integer)obj;
            else
                routePriority = Integer.valueOf(obj.toString());

            currentName = StateManager.getInstance().getParentRouteName(filterName);
        }
        else
            currentName = filterName;

        while (currentName != null && routePriority == null)
        {
            currentProps = (Map) routes.get(currentName);

            if (currentProps != null)
            {
                withBaseFilter = false;
                Object obj = currentProps.get(decode(""));
                if (obj == null)
                    routePriority = null;
                else if (obj instanceof Integer)
                    routePriority = (Integer)obj;
                else
                    routePriority = Integer.valueOf(obj.toString());
            }

            currentName = StateManager.getInstance().getParentRouteName(currentName);
        }

        // -1 is returned only when neither a filter nor any route along the chain had a property
        // map at all.
        if (withBaseFilter)
            return -1;

        if (routePriority == null)
            return 3;

        return routePriority.intValue();
    }

    /**
     * Replaces any route already stored under this name; a new route starts STOPPED with empty
     * lists and maps and a nested map of four preset rule maps.
     */
    void createRoute(String routeName)
        throws RhapsodyException
    {
        Map routeProps = new HashMap();
        routeProps.put(decode(""), new ArrayList());
        routeProps.put(decode(""), new ArrayList());
        routeProps.put(decode(""), new ArrayList());
        routeProps.put(decode(""), new HashMap());
        routeProps.put(decode(""), StateManager.stateToString(STOPPED));
        routeProps.put(decode(""), new ArrayList());
        routeProps.put(decode(""), new ArrayList());

        Map contingentCPMap = new HashMap();
        Map ruleMap = new HashMap();
        ruleMap.put(decode(""), decode(""));
        contingentCPMap.put(decode(""), ruleMap);
        Map ruleMap2 = new HashMap();
        ruleMap2.put(decode(""), decode(""));
        contingentCPMap.put(decode(""), ruleMap2);
        Map ruleMap3 = new HashMap();
        ruleMap3.put(decode(""), decode(""));
        contingentCPMap.put(decode(""), ruleMap3);
        Map ruleMap4 = new HashMap();
        ruleMap4.put(decode(""), decode(""));
        contingentCPMap.put(decode(""), ruleMap4);

        routeProps.put(decode(""), contingentCPMap);

        routes.put(routeName, routeProps);
    }

    /**
     * Removes a route.
     *
     * @throws  RouteNotFoundException
     *             If the route wasn't found.
     */
    void removeRoute(String routeName)
        throws RouteNotFoundException
    {
        // first remove any locks
        routeLocks.remove(routeName);

        Map routeProps = (Map) routes.remove(routeName);
        if (routeProps == null)
            throw new RouteNotFoundException(routeName);

        // Only the comm points' back-references to this route are updated here; filters belonging
        // to the route are not touched by this method.
        Iterator commPointNames = ((Collection) routeProps.get(decode(""))).iterator();

        // Now remove route names from comm point route lists
        while (commPointNames.hasNext())
        {
            Map commPointProps = (Map) commPoints.get(commPointNames.next());
            if (commPointProps == null)
                continue;

            Collection commPointRouteNames = (Collection) commPointProps.get(decode(""));

            commPointRouteNames.remove(routeName);
        }
    }

    /**
     * Returns a route's state.
     */
    int getRouteState(String routeName)
        throws RhapsodyException
    {
        // An unknown route makes findPropertyValue throw PropertiesNotFoundException.
        return StateManager.stringToState((String) findPropertyValue(MAP_ROUTES,
            routeName, decode("")));
    }

    /**
     * Sets a Route's state.
     * @throws  RhapsodyException
     *
     * @return  The old state
     */
    int setRouteState(String routeName, int newState)
        throws RhapsodyException
    {
        // Only RUNNING, STOPPING, STOPPED and BLOCKED are accepted for routes; the previous state
        // is parsed back from its stored string.
        if (newState != RUNNING && newState != STOPPING && newState != STOPPED && newState != BLOCKED)
            throw new com.welsavel.rhapsody.core.exception.IllegalStateException(newState);

        Map routeProps = (Map) getStateMap(MAP_ROUTES).get(routeName);

        Object oldValue = routeProps.put(
            decode(""),
            StateManager.stateToString(newState));

        return StateManager.stringToState((String) oldValue);
    }

    /**
     * Registers a Filter.
     *
     * @throws  RhapsodyException
     *
     * @throws  RouteNotFoundException
     *             If the parent route of this filter does not exist.
     */
    void addFilter(String filterName)
        throws RouteNotFoundException, RhapsodyException
    {
        // Make sure route exists
        Map routeProps = (Map)routes.get(StateManager.getInstance()
            .getParentRouteName(filterName));

        // The parent route must exist before the filter is created, and the filter is appended to
        // that route's filter list before its own state is set up.
        if (routeProps == null)
            throw new RouteNotFoundException(StateManager.getInstance()
                .getParentRouteName(filterName));

        // And add to the list for the route
        ((Collection) routeProps.get(decode(""))).add(filterName);

        initFilterState(filterName);
    }

    /**
     * Replaces any existing state for the name: the state goes to NOT_CONFIGURED, a fresh
     * FilterInfo is stored and the parent route is cached for getRouteForFilter.
     */
    private void initFilterState(String filterName)
    {
        Map filterProps = new HashMap();
        filterProps.put(decode(""), StateManager.stateToString(NOT_CONFIGURED));

        filters.put(filterName, filterProps);
        filterInfos.put(filterName, new FilterInfo(filterName));

        filterRoutes.put(filterName, StateManager.getInstance().getParentRouteName(filterName));
    }

    /**
     * Deregisters a Filter.
     *
     * @throws  FilterNotFoundException
     *             If the filter is not registered.
     * @throws  RouteNotFoundException
     *             If the parent route of this filter does not exist.
     */
    void removeFilter(String filterName)
        throws FilterNotFoundException, RouteNotFoundException
    {
        // Removes the filter but keeps its files on disk.
        removeFilterEntry(filterName, false);
    }

    /**
     * Deregisters a Filter and optionally deletes its file.
     *
     * @throws  FilterNotFoundException
     *             If the filter is not registered.
     * @throws  RouteNotFoundException
     *             If the parent route of this filter does not exist.
     */
    void removeFilterEntry(String filterName, boolean removeFilterLocation)
        throws FilterNotFoundException, RouteNotFoundException
    {
        // The filter's own map is removed before the route check, so a missing parent route is
        // reported after the filter has already been removed from filters.
        if (filters.remove(filterName) == null)
            throw new FilterNotFoundException(filterName);

        // Make sure route exists
        String routeName = StateManager.getInstance().getParentRouteName(filterName);
        Map routeProps = (Map)routes.get(routeName);
        if (routeProps == null)
            throw new RouteNotFoundException(routeName);

        Collection filterList = (Collection) routeProps.get(decode(""));

        filterList.remove(filterName);

        filterInfos.remove(filterName);

        // Remove the collector if one exists
        collectors.remove(filterName);

        // Every route is scanned, not only the parent, because other routes' filters may still
        // refer to this filter by name.
        for (Iterator i = routes.values().iterator(); i.hasNext();)
        {
            Map routeProperties = (Map) i.next();
            removeFilterReferences(filterName, routeProperties);
        }

        if (removeFilterLocation)
            deleteFilterFile(filterName);
    }

    /**
     * The comm point's file or directory is taken to sit directly under the config directory with
     * the comm point's name.
     */
    private void deleteCommPointFile(String commPointName)
    {
        logger.debug(decode("") + commPointName);

        File configDir = StateManager.getInstance().getConfigDirectory();
        deleteRecursively(new File(configDir, commPointName));
    }

    /**
     * Only names with a slash map to files: "Orders/inbound" deletes the config directory's
     * Orders/inbound, and "a/b/c" splits at the first slash into definition "a" and path "b/c";
     * the definition directory is deleted too once it is empty.
     */
    private void deleteFilterFile(String filterName)
    {
        logger.debug(decode("") + filterName);

        int slash = filterName.indexOf('/');
        if (slash == -1)
            return;

        String defName = filterName.substring(0, slash);
        String filterFile = filterName.substring(slash + 1);

        File configDir = StateManager.getInstance().getConfigDirectory();
        File definitionDir = new File(configDir, defName);

        deleteRecursively(new File(definitionDir, filterFile));

        // Remove the definition directory if it is now empty
        File[] files = definitionDir.listFiles();
        if (files == null || files.length == 0)
            definitionDir.delete();
    }

    /**
     * Deletes the whole directory holding the definition file, resolved against the config
     * directory; a null definition does nothing.
     */
    private void deleteDefinitionDirectory(Definition definition)
    {
        if (definition == null)
            return;

        File configDir = StateManager.getInstance().getConfigDirectory();
        String defFileName = definition.getDefinitionFile();

        deleteRecursively(new File(configDir, defFileName).getParentFile());
    }

    /**
     * Children are deleted depth first, because File.delete cannot remove a directory that still
     * has entries; every delete result is ignored.
     */
    private void deleteRecursively(File start)
    {
        if (start.isDirectory())
        {
            File[] files = start.listFiles();

            if (files != null && files.length != 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].isDirectory())
                        deleteRecursively(files[i]);
                    else
                        files[i].delete();
                }
            }
        }

        start.delete();
    }

    /**
     * Unregisters a Filter and removes any references to the
     * filter, but does not remove it from its route or delete its file.
     *
     * @throws  FilterNotFoundException
     *             If the filter is not registered.
     */
    void detachFilter(String filterName)
        throws FilterNotFoundException
    {
        // Unlike removeFilterEntry, the filter stays in its route's filter list and its files are
        // kept.
        if (filters.remove(filterName) == null)
            throw new FilterNotFoundException(filterName);

        filterInfos.remove(filterName);

        // Remove the collector if one exists
        collectors.remove(filterName);

        for (Iterator i = routes.values().iterator(); i.hasNext();)
        {
            Map routeProperties = (Map) i.next();
            removeFilterReferences(filterName, routeProperties);
        }
    }

    /**
     * First removes the name from every group list of the route, then scans the route's filters
     * for two single-reference properties and for the selector list that may name it.
     */
    private void removeFilterReferences(String filterName, Map routeProperties)
    {
        Map groupFilters = (Map) routeProperties.get(decode(""));
        for (Iterator groupIter = groupFilters.values().iterator(); groupIter.hasNext();)
        {
            Collection gFilters = (Collection) groupIter.next();
            gFilters.remove(filterName);
        }

        Iterator routeIter = ((Collection)routeProperties.get(decode(""))).iterator();
        while (routeIter.hasNext())
        {
            String refFilterName = (String) routeIter.next();
            boolean needRebuild = false;
            Map currentProps = (Map) filters.get(refFilterName);

            if (currentProps != null)
            {
                // Each of these two properties is cleared only when it names the removed filter,
                // and either match marks the referring filter for a rebuild.
                if (filterName.equals(currentProps.get(decode(""))))
                {
                    currentProps.remove(decode(""));
                    needRebuild = true;
                }
                if (filterName.equals(currentProps.get(decode(""))))
                {
                    currentProps.remove(decode(""));
                    needRebuild = true;
                }

                // Remove the filter from the parallel lists
                List selList = (List) currentProps.get(decode(""));
                List matchLevelList = (List) currentProps.get(decode(""));
                List exclusionGroupList = (List) currentProps.get(decode(""));
                if (selList != null)
                {
                    // The selector list and its parallel lists are cut at the same index so they
                    // stay aligned: with selectors [A,X,B] and levels [m0,m1,m2], removing X gives
                    // [A,B] and [m0,m2], and each exclusion group list also loses position 1.
                    for (int i = 0; i < selList.size(); i++)
                    {
                        if (filterName.equals(selList.get(i)))
                        {
                            needRebuild = true;
                            selList.remove(i);

                            if (matchLevelList != null && !matchLevelList.isEmpty())
                                matchLevelList.remove(i);

                            if (exclusionGroupList != null && !exclusionGroupList.isEmpty())
                            {
                                for (int e = 0; e < exclusionGroupList.size(); e++)
                                    ((List)exclusionGroupList.get(e)).remove(i);
                            }
                            // Moves the index back so the element that shifted into this slot is
                            // checked too.
                            i--;
                        }
                    }
                }
            }

            if (!needRebuild)
                continue;

            // Rebuild errors are ignored here, so a referring filter may end up with a FilterInfo
            // that has empty selector or value slots.
            try
            {
                rebuildFilterInfo(refFilterName);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns a filter's state.
     */
    int getFilterState(String filterName)
        throws RhapsodyException
    {
        // An unknown filter makes findPropertyValue throw PropertiesNotFoundException.
        return StateManager.stringToState((String) findPropertyValue(MAP_FILTERS, filterName, decode("")));
    }

    /**
     * Sets a filter's state.
     *
     * @throws  RhapsodyException
     *
     * @return  The old filter state
     */
    int setFilterState(String filterName, int newState)
        throws RhapsodyException
    {
        // Only RUNNING, NOT_CONFIGURED and STOPPED are accepted for filters; the old state is
        // returned as an int.
        if (newState != RUNNING && newState != NOT_CONFIGURED && newState != STOPPED)
            throw new com.welsavel.rhapsody.core.exception.IllegalStateException(newState);

        Map filterProps = (Map) getStateMap(MAP_FILTERS).get(filterName);
        Object oldValue = filterProps.put(
            decode(""),
            StateManager.stateToString(newState));
        return StateManager.stringToState((String) oldValue);
    }

    /**
     * Forces a rebuilding of the FilterInfo for the given filter.
     *
     * @throws  InvalidSelectorException
     *             If one or more selectors or value expressions in this
     *             filter cannot be constructed.  Those entries are left
     *             empty in the FilterInfo.
     */
    void rebuildFilterInfo(String filterName)
        throws InvalidSelectorException
    {
        // Reuses the cached FilterInfo or creates one, and clears every field first, so a filter
        // with no property map ends with an empty info instead of stale data.
        FilterInfo filterInfo = (FilterInfo) filterInfos.get(filterName);
        if (filterInfo == null)
        {
            filterInfo = new FilterInfo(filterName);
            filterInfos.put(filterName, filterInfo);
        }

        filterInfo.noMatchFilter = null;
        filterInfo.failedFilter = null;
        filterInfo.filterList = null;
        filterInfo.selectors = null;
        filterInfo.fields = null;
        filterInfo.values = (RE[][]) null;

        Map filterProps = (Map) filters.get(filterName);
        if (filterProps == null)
            return;

        filterInfo.noMatchFilter = (String) filterProps.get(decode(""));
        filterInfo.failedFilter = (String) filterProps.get(decode(""));

        // Set up the filter list
        Collection fl = (Collection) filterProps.get(decode(""));
        // The shared zero-length array is used as the toArray type, so an empty collection returns
        // that same array.
        if (fl == null)
            filterInfo.filterList = StateManager.ZERO_STRING_ARRAY;
        else
            filterInfo.filterList = (String[]) fl.toArray(StateManager.ZERO_STRING_ARRAY);

        StringBuffer errors = new StringBuffer();

        // Set up the selectors
        Collection sl = (Collection) filterProps.get(decode(""));
        if (sl != null)
        {
            String[] list = (String[]) sl.toArray(StateManager.ZERO_STRING_ARRAY);
            filterInfo.selectors = new Selector[list.length];

            // The selector array keeps the list's length, and an empty entry leaves a null slot,
            // so array indexes match list positions.
            for (int i = 0; i < list.length; i++)
            {
                // Never construct the empty selector
                if (list[i].length() == 0)
                    continue;

                // Accumulate errors where possible
                try
                {
                    filterInfo.selectors[i] = new Selector(decode("") + i, list[i]);
                }
                catch (InvalidSelectorException e)
                {
                    errors.append(e.getMessage()).append("\n");
                }
            }
        }

        // Set up the fields and values
        Collection f = (Collection) filterProps.get(decode(""));
        if (f != null)
        {
            filterInfo.fields = (String[]) f.toArray(StateManager.ZERO_STRING_ARRAY);

            Collection v = (Collection) filterProps.get(decode(""));
            if (v != null)
            {
                try
                {
                    // One row per value collection and one column per field in it; null or empty
                    // strings give a null slot, and each string that fails to build an RE records
                    // its row and column in the error buffer.
                    filterInfo.values = new RE[v.size()][];
                    int i = 0;
                    for (Iterator valueIter = v.iterator(); valueIter.hasNext(); i++)
                    {
                        Collection fieldList = (Collection) valueIter.next();
                        filterInfo.values[i] = new RE[fieldList.size()];
                        int j = 0;
                        for (Iterator fieldIter = fieldList.iterator(); fieldIter.hasNext(); j++)
                        {
                            // Only compile non-empty expressions
                            String re = (String) fieldIter.next();
                            if (re != null && re.length() > 0)
                            {
                                try
                                {
                                    filterInfo.values[i][j] = new RE(re);
                                }
                                catch (REException re2)
                                {
                                    errors.append(
                                        decode("") +
                                        i + "" +
                                        j + decode("") +
                                        re + "\n");
                                }
                            }
                            else
                                filterInfo.values[i][j] = null;
                        }
                    }
                }
                catch (ClassCastException cce)
                {
                    filterInfo.values = (RE[][]) null;
                }
            }
        }

        if (errors.length() != 0)
            throw new InvalidSelectorException(errors.toString());
    }

    /**
     * Gets information about the given filter as of the last rebuild.
     *
     * @return  The FilterInfo for the filter, or null if there is none.
     * @see  #rebuildFilterInfo
     */
    FilterInfo getFilterInfo(String filterName)
    {
        // Returns the cached info as of the last rebuild, or null when the filter was never
        // initialised.
        return (FilterInfo) filterInfos.get(filterName);
    }

    /**
     * The comm point class comes from the type's property map, so an unknown type fails in
     * findPropertyValue before anything is stored. The handler is registered before the state map,
     * and the type name is written into the new state afterwards.
     */
    void createCommPoint(String commPointName, String definitionName,
        IdleThread idler, CounterStore counterStore,
        SMEEventManager eventManager)
        throws Exception
    {
        // Instantiate the comm point
        CommunicationPoint commPoint =
            (CommunicationPoint)
                ((Class)findPropertyValue(MAP_COMM_POINT_TYPES, definitionName, decode("")))
                        .newInstance();

        MessageTrackingManager messageTrackingManager = MessageTrackingManager.getInstance();

        CommunicationPointHandler handler =
            new CommunicationPointHandler(definitionName, commPointName, commPoint, idler, counterStore, eventManager, messageTrackingManager);

        commPointHandlers.put(commPointName, handler);

        // Add the state for the new comm point
        initCommPointState(commPointName);

        setPropertyValue(MAP_COMM_POINT_INFOS, commPointName, decode(""), definitionName);
    }

    /**
     * Replaces any existing state: an empty route list and NOT_CONFIGURED.
     */
    private void initCommPointState(String commPointName)
        throws RhapsodyException
    {
        Map commPointProps = new HashMap();
        commPointProps.put(decode(""), new ArrayList());
        commPointProps.put(decode(""), StateManager.stateToString(NOT_CONFIGURED));

        commPoints.put(commPointName, commPointProps);
    }

    void removeCommPoint(String commPointName)
        throws CommunicationPointNotFoundException
    {
        removeCommPointEntry(commPointName, false);
    }

    /**
     * Removes the lock, handler and properties before checking them, so after a
     * CommunicationPointNotFoundException whatever part did exist has already been removed.
     */
    void removeCommPointEntry(String commPointName, boolean removeCommPointLocation)
        throws CommunicationPointNotFoundException
    {
        // Try to remove from locks, handlers, and properties
        commPointLocks.remove(commPointName);
        Object handler = commPointHandlers.remove(commPointName);
        Map commPointProps = (Map) commPoints.remove(commPointName);

        if (handler == null || commPointProps == null)
            throw new CommunicationPointNotFoundException(commPointName);

        // Remove from all the routes that reference it
        Iterator routeIter = ((Collection) commPointProps.get(decode(""))).iterator();
        while (routeIter.hasNext())
        {
            Map routeProps = (Map) routes.get(routeIter.next());
            if (routeProps == null)
                continue;

            ((Map)routeProps.get(decode(""))).remove(commPointName);
            ((Collection)routeProps.get(decode(""))).remove(commPointName);
        }

        for (Iterator routeNames = routes.keySet().iterator(); routeNames.hasNext();)
        {
            detachCommPointFromRoute(commPointName, (String) routeNames.next());
        }

        if (removeCommPointLocation)
            deleteCommPointFile(commPointName);
    }

    /**
     * The route must exist, because its property map is read without a null check.
     */
    void detachCommPointFromRoute(String commPointName, String routeName)
    {
        Map routeProps = (Map) routes.get(routeName);

        ((Collection) routeProps.get(decode(""))).remove(commPointName);

        removeFilterReferences(commPointName, routeProps);
    }

    /**
     * Returns a comm point's state.
     */
    int getCommPointState(String commPointName)
        throws RhapsodyException
    {
        // An unknown comm point makes findPropertyValue throw PropertiesNotFoundException.
        return StateManager.stringToState((String) findPropertyValue(MAP_COMM_POINT_INFOS, commPointName, decode("")));
    }

    /**
     * Sets a comm point's state.
     *
     * @throws  RhapsodyException
     *
     * @return  The old comm point state
     */
    int setCommPointState(String commPointName, int newState)
        throws RhapsodyException
    {
        // Same accepted states as filters.
        if (newState != RUNNING && newState != NOT_CONFIGURED && newState != STOPPED)
            throw new com.welsavel.rhapsody.core.exception.IllegalStateException(newState);

        Map commPointProps = (Map) getStateMap(MAP_COMM_POINT_INFOS).get(commPointName);
        Object oldValue = commPointProps.put(
            decode(""),
            StateManager.stateToString(newState));
        return StateManager.stringToState((String) oldValue);
    }

    /**
     * Replaces the existing factory used to get filter instances with a new
     * factory.
     *
     * @param  filterType
     *             The filter type to replace the factory for.
     * @param  newFactory
     *             The new factory to use to get filter instances.
     *
     * @return  The previously used factory.
     */
    FilterFactory replaceFilterFactory(String filterType, FilterFactory newFactory)
        throws FilterTypeNotFoundException
    {
        // The type must already be registered; the factory is swapped without the map's lock and
        // without waking any waiters.
        if (filterTypes.get(filterType) == null)
            throw new FilterTypeNotFoundException(filterType);
        else
            return (FilterFactory) filterFactories.put(filterType, newFactory);
    }

    /**
     * Gets the filter factory for a given filter type, waiting while the
     * filter type is being replaced.
     *
     * @throws  FilterTypeNotFoundException
     *             If the filter type isn't registered.
     */
    FilterFactory getFilterFactory(String filterType)
        throws FilterTypeNotFoundException
    {
        // Waits under the map's lock while the placeholder is stored, rechecking after every
        // wake-up; interrupts are swallowed and the wait resumes, so this returns only once
        // replaceFilterType or addFilterType has published a real factory.
        FilterFactory factory;

        // Wait until the factory map has a non-placeholder object
        //  for the given filter type
        synchronized (filterFactories)
        {
            factory = (FilterFactory) filterFactories.get(filterType);
            while (factory == placeholderFactory)
            {
                try
                {
                    filterFactories.wait();
                }
                catch (InterruptedException e)
                {
                }

                factory = (FilterFactory) filterFactories.get(filterType);
            }
        }

        // A type with no factory at all is reported only after any wait has ended.
        if (factory == null)
            throw new FilterTypeNotFoundException(filterType);
        else
            return factory;
    }

    Definition getDefinition(String definitionName)
    {
        return (Definition) definitions.get(definitionName);
    }

    /**
     * Web-app definitions also record their metadata as a config value; the others only enter the
     * definitions map.
     */
    void addDefinition(Definition def, boolean isWebApp)
    {
        if (isWebApp)
        {
            registerDefinition(def);
            return;
        }

        definitions.put(def.getDefinitionName(), def);
    }

    /**
     * An existing metadata map for the definition is reused, so keys written by
     * setDefinitionVersion survive re-registration unless they are overwritten here.
     */
    void registerDefinition(Definition def)
    {
        definitions.put(def.getDefinitionName(), def);

        Map configMap = (Map) getConfigValue(decode(""));
        Map defMap = (Map) configMap.get(def.getDefinitionName());
        if (defMap == null)
        {
            defMap = new HashMap();
            configMap.put(def.getDefinitionName(), defMap);
        }

        // Fill in the information
        defMap.put(decode(""), def.getDefinitionName());
        defMap.put(decode(""), def.getVersion());
        defMap.put(decode(""), def.getGUID());
        defMap.put(decode(""), def.getDefinitionFile());
        defMap.put(decode(""), def.getSecondaryFiles());
    }

    /**
     * Removes the object and its metadata and deletes its directory on disk; an unknown name
     * returns null and deletes nothing.
     */
    Definition removeDefinition(String definitionName)
    {
        Definition def = (Definition) definitions.remove(definitionName);

        ((Map) getConfigValue(decode(""))).remove(definitionName);

        deleteDefinitionDirectory(def);

        return def;
    }

    /**
     * Gets the available definitions.
     */
    Map getDefinitions()
    {
        return definitions;
    }

    /**
     * Clears the registration state of a definition.
     */
    void clearDefinitionState(String definitionName)
        throws RhapsodyException
    {
        // Removes the three registration fields and keeps the rest of the definition's metadata.
        Map configMap = (Map) ((Map) getConfigValue(decode(""))).get(definitionName);
        if (configMap == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        configMap.remove(decode(""));
        configMap.remove(decode(""));
        configMap.remove(decode(""));
    }

    /**
     * Verifies a registered definition version.
     *
     * @throws  RhapsodyException
     */
    void checkDefinitionVersion(String definitionName, String version, String guid)
        throws RhapsodyException
    {
        // A definition that has no registered version or GUID fails, as does any mismatch with the
        // given values.
        Map configMap = (Map) ((Map) getConfigValue(decode(""))).get(definitionName);
        if (configMap == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        String regVer = (String) configMap.get(decode(""));
        String regGUID = (String) configMap.get(decode(""));
        if (regVer == null || regGUID == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        if (!regVer.equals(version))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + version +
                decode("") + regVer +
                decode(""));

        if (!regGUID.equals(guid))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + guid +
                decode("") + regGUID +
                decode(""));
    }

    /**
     * Sets a definition's version, GUID, and file location.
     *
     * @throws  RhapsodyException
     */
    void setDefinitionVersion(String definitionName, String version, String guid, String file)
        throws RhapsodyException
    {
        // Allowed when no version or GUID is registered yet, or when the registered ones match;
        // then the version, GUID and file are written.
        Map configMap = (Map) ((Map) getConfigValue(decode(""))).get(definitionName);
        if (configMap == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        String regVer = (String) configMap.get(decode(""));
        String regGUID = (String) configMap.get(decode(""));

        if (regVer != null && !regVer.equals(version))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + version +
                decode("") + regVer +
                decode(""));

        if (regGUID != null && !regGUID.equals(guid))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + guid +
                decode("") + regGUID +
                decode(""));

        configMap.put(decode(""), version);
        configMap.put(decode(""), guid);
        configMap.put(decode(""), file);
    }

    /**
     * Releases the registration of a definition.
     *
     * @throws RhapsodyException If the release failed.
     */
    void releaseDefinition(String definitionName, String version, String guid, String file)
        throws RhapsodyException
    {
        // Same checks as checkDefinitionVersion, followed by removal of the three registration
        // fields.
        Map configMap = (Map) ((Map) getConfigValue(decode(""))).get(definitionName);
        if (configMap == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        String regVer = (String) configMap.get(decode(""));
        String regGUID = (String) configMap.get(decode(""));

        if (regVer == null || regGUID == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        if (!regVer.equals(version))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + version +
                decode("") + regVer +
                decode(""));

        if (!regGUID.equals(guid))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + guid +
                decode("") + regGUID +
                decode(""));

        configMap.remove(decode(""));
        configMap.remove(decode(""));
        configMap.remove(decode(""));
    }

    /**
     * Unlocks a definition.
     *
     * @throws RhapsodyException If the release failed.
     */
    void unlockDefinition(String definitionName, String version, String guid, String file)
        throws RhapsodyException
    {
        // Performs the same checks and removals as releaseDefinition.
        Map configMap = (Map) ((Map) getConfigValue(decode(""))).get(definitionName);
        if (configMap == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        String regVer = (String) configMap.get(decode(""));
        String regGUID = (String) configMap.get(decode(""));

        if (regVer == null || regGUID == null)
            throw new RhapsodyException(
                decode("") + definitionName +
                decode(""));

        if (!regVer.equals(version))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + version +
                decode("") + regVer +
                decode(""));

        if (!regGUID.equals(guid))
            throw new RhapsodyException(
                decode("") + definitionName +
                decode("") + guid +
                decode("") + regGUID +
                decode(""));

        configMap.remove(decode(""));
        configMap.remove(decode(""));
        configMap.remove(decode(""));
    }

    /**
     * Builds a map from property name to a one-entry map holding a fixed marker. Published names
     * are entered first, then required, then optional, and each later put replaces an earlier one,
     * so a name that is both published and required ends with the required marker.
     */
    static Map collectMessageProperties(String collectorName, Object filter)
    {
        Map propertyMap = new HashMap();
        Map propMap = null;

        // Pick up published properties
        if (filter instanceof PropertyPublisher)
        {
            String[] props = ((PropertyPublisher)filter).getPublishedMessageProperties();
            if (props != null)
            {
                for (int z = 0; z < props.length; z++)
                {
                    propMap = new HashMap();
                    propMap.put(decode(""), decode(""));
                    propertyMap.put(props[z], propMap);
                }
            }
        }

        // Pick up subscribed properties
        if (filter instanceof PropertySubscriber)
        {
            String[] props = ((PropertySubscriber)filter).getRequiredMessageProperties();
            if (props != null)
            {
                for (int z = 0; z < props.length; z++)
                {
                    propMap = new HashMap();
                    propMap.put(decode(""), decode(""));
                    propertyMap.put(props[z], propMap);
                }
            }

            props = ((PropertySubscriber)filter).getOptionalMessageProperties();
            if (props != null)
            {
                for (int z = 0; z < props.length; z++)
                {
                    propMap = new HashMap();
                    propMap.put(decode(""), decode(""));
                    propertyMap.put(props[z], propMap);
                }
            }
        }

        return propertyMap;
    }

    /**
     * Gets the map associated with the given state kind: 1 routes,
     * 2 filters, 3 filter types, 4 comm point handlers, 5 comm points,
     * 6 comm point types, 7 filter factories, 8 collector types.
     */
    private Map getStateMap(int stateKind)
    {
        // MAP_COMM_POINTS returns the handler map and MAP_COMM_POINT_INFOS returns the property
        // maps; any other kind returns null, and the helpers below dereference the result
        // directly, so callers must pass a known kind.
        switch (stateKind)
        {
        case MAP_ROUTES:
            return routes;
        case MAP_FILTERS:
            return filters;
        case MAP_FILTER_TYPES:
            return filterTypes;
        case MAP_COMM_POINTS:
            return commPointHandlers;
        case MAP_COMM_POINT_INFOS:
            return commPoints;
        case MAP_COMM_POINT_TYPES:
            return commPointTypes;
        case MAP_FILTER_FACTORIES:
            return filterFactories;
        case MAP_COLLECTOR_TYPES:
            return collectorTypes;
        default:
            return null;
        }
    }

    /**
     * Gets a value of the current state, depending on kind.
     */
    Object getStateValue(int stateKind, String stateName)
    {
        // Thin wrappers over the selected map; the key set returned by getStateKeys is the live
        // view.
        return getStateMap(stateKind).get(stateName);
    }

    /**
     * Saves a value of the current state, depending on kind.
     */
    void putStateValue(int stateKind, String stateName, Object obj)
    {
        getStateMap(stateKind).put(stateName, obj);
    }

    /**
     * Returns the keys that are currently in the state map.
     */
    Collection getStateKeys(int stateKind)
    {
        return getStateMap(stateKind).keySet();
    }

    /**
     * Returns true if the state map already has a key for the
     * stateName.
     */
    boolean hasStateKey(int stateKind, String stateName)
    {
        return getStateMap(stateKind).containsKey(stateName);
    }

    /**
     * Resets the key in the current state to a HashMap
     */
    void resetStateKey(int stateKind, String stateName)
    {
        getStateMap(stateKind).put(stateName, new HashMap());
    }

    /**
     * Removes the state value from the state map.
     */
    Object removeStateValue(int stateKind, String stateName)
    {
        return getStateMap(stateKind).remove(stateName);
    }

    /**
     * Gets the keys of the property list for the stateName.
     *
     * @throws  RhapsodyException If no property list exists
     */
    Collection getPropertyKeys(int stateKind, String stateName)
        throws RhapsodyException
    {
        // Unlike getPropertyValue, an unknown item throws instead of returning null.
        Map propertyMap = (Map) getStateMap(stateKind).get(stateName);

        if (propertyMap == null)
            throw new PropertiesNotFoundException(stateName);

        return propertyMap.keySet();
    }

    /**
     * Returns true if the value is one of the special values.
     */
    boolean isSpecialValue(String key, String value)
    {
        // A null value is never special, and the key argument does not affect the result.
        return (value != null &&
                (decode("").equals(value) ||
                    decode("").equals(value) ||
                    decode("").equals(value)));
    }

    /**
     * Sets a property's value, depending on kind, or if propName is
     * null, adds all entries of the given map.
     *
     * @throws RhapsodyException
     *
     * @return  If propName is not null, the old value.
     */
    Object setPropertyValue(int stateKind, String stateName, String propName, Object propValue)
        throws RhapsodyException
    {
        // An item with no property map throws PropertiesNotFoundException instead of having one
        // created.
        Map propertyMap = (Map) getStateMap(stateKind).get(stateName);

        if (propertyMap == null)
            throw new PropertiesNotFoundException(stateName);

        // passing a null propName and a map as the propValue implies a multi-add
        if (propName == null)
        {
            for (Iterator i = ((Map)propValue).keySet().iterator(); i.hasNext();)
            {
                String key = (String)i.next();
                Object newValue = ((Map)propValue).get(key);

                if (newValue == null)
                {
                    propertyMap.remove(key);
                    continue;
                }

                // Strings are converted to the type of the current value
                if (newValue instanceof String)
                {
                    String typeName = decode("");
                    try
                    {
                        typeName = getPropertyTypeName(stateKind, stateName, key);
                        propertyMap.put(key, parseTypedValue(typeName, (String)newValue));
                    }
                    catch (Exception e)
                    {
                        throw new RhapsodyException(
                            decode("") + key + decode("") + typeName + decode("")
                            + getDisplayName(stateName) + decode("") + newValue + decode(""));
                    }
                }
                else
                {
                    propertyMap.put(key, newValue);
                }
            }

            return null;
        }

        // In single mode a null value removes the property and returns the removed value.
        if (propValue == null)
            return propertyMap.remove(propName);
        else
            return propertyMap.put(propName, propValue);
    }

    /**
     * Gets a property's value, depending on kind.
     */
    Object getPropertyValue(int stateKind, String stateName, String propName)
    {
        // Lenient lookup: both an unknown item and a missing property give null.
        Map propertyMap = (Map) getStateMap(stateKind).get(stateName);

        if (propertyMap == null)
            return null;

        return propertyMap.get(propName);
    }

    /**
     * Gets a property's value, depending on kind, or if propName is
     * null, returns the complete map.
     *
     * @throws RhapsodyException
     */
    Object findPropertyValue(int stateKind, String stateName, String propName)
        throws RhapsodyException
    {
        // Strict about the item but not the property; a null property name returns the live
        // property map itself.
        Map propertyMap = (Map) getStateMap(stateKind).get(stateName);

        if (propertyMap == null)
            throw new PropertiesNotFoundException(stateName);

        if (propName == null)
            return propertyMap;
        else
            return propertyMap.get(propName);
    }

    /**
     * Gets a property's value type, depending on kind.
     *
     * @throws PropertiesNotFoundException
     *             if the property map doesn't exist.
     */
    String getPropertyTypeName(int stateKind, String stateName, String propName)
        throws RhapsodyException
    {
        // Maps and Collections report fixed type tags, and any other value reports its class name,
        // which is the form parseTypedValue accepts for full class names.
        Map propertyMap = (Map) getStateMap(stateKind).get(stateName);

        if (propertyMap == null)
            throw new PropertiesNotFoundException(stateName);

        // Return null if the property isn't there or has a null value
        if (propName == null)
            return null;

        Object propValue = propertyMap.get(propName);
        if (propValue == null)
            return null;
        else if (propValue instanceof Map)
            return decode("");
        else if (propValue instanceof Collection)
            return decode("");
        else
            return propValue.getClass().getName();
    }

    /**
     * Gets a property's value.  For routes, if not directly present, the
     * route hierarchy is searched; then the configuration values.
     */
    Object resolvePropertyValue(int stateKind, String stateName, String propName)
        throws RhapsodyException
    {
        // Routes without the property inherit it from the nearest parent route that has it, and
        // any kind finally falls back to a config value of the same name.
        Object propValue = findPropertyValue(stateKind, stateName, propName);

        if (stateKind == MAP_ROUTES)
        {
            String currentName = StateManager.getInstance().getParentRouteName(stateName);
            while (propValue == null && currentName != null)
            {
                Map currentProps = (Map) routes.get(currentName);
                if (currentProps != null)
                    propValue = currentProps.get(propName);

                currentName = StateManager.getInstance().getParentRouteName(currentName);
            }
        }

        if (propValue == null)
            propValue = getConfigValue(propName);

        return propValue;
    }

    /**
     * Gets all the state for the current configuration as one Object.
     */
    Object snapshotState()
    {
        // The type, route, filter and comm point maps go in live, but configValues is copied
        // shallowly, so removing one entry into its own slot and adding the total-lock holder's ID
        // and user name do not change the real config values.
        Map stateMap = new HashMap();

        stateMap.put(decode(""), filterTypes);
        stateMap.put(decode(""), routes);
        stateMap.put(decode(""), filters);
        stateMap.put(decode(""), commPointTypes);
        stateMap.put(decode(""), commPoints);
        stateMap.put(decode(""), collectorTypes);

        HashMap configMap = new HashMap(configValues);
        Map adminMap = (Map) configMap.remove(decode(""));
        if (adminSession != null)
        {
            configMap.put(decode(""),
                adminSession.getID() +
                "" +
                adminSession.getUserName());
        }
        stateMap.put(decode(""), configMap);
        stateMap.put(decode(""), adminMap);

        return stateMap;
    }

    public String getRouteForFilter(String filterName)
    {
        // Reads the parent route cached when the filter's state was initialised; unknown filters
        // give null.
        return (String) filterRoutes.get(filterName);
    }

    /**
     * Sets the web monitor ports.
     *
     * @param  port        The monitor HTTP port.
     * @param  securePort  The monitor HTTPS port.
     */
    public void setWebMonitorPorts(int port, int securePort)
    {
        webMonitorPort = port;
        webMonitorSecurePort = securePort;
    }

    /**
     * Replaces the shared default for this instance; getFilterConstants uses it from then on.
     */
    public void setFilterConstants(String xmlPrefix, String xmlLocalName)
    {
        this.filterConstants = new XmlPrefixConstants(this, xmlPrefix, xmlLocalName);
    }

    public FilterConstants getFilterConstants()
    {
        return filterConstants == null ? defaultFilterConstants : filterConstants;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * exception as its cause.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Decodes a string constant that is stored in encoded form.
     */
    private static String decode(String s)
    {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // string length is unchanged. XOR is its own inverse, so applying the method twice gives
        // back the input; for example 'A' (65) at index 0 becomes 65 ^ 79 = 14, and 14 ^ 79 is 65
        // again.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 79;
                break;
            case 1:
                key = 12;
                break;
            case 2:
                key = 127;
                break;
            case 3:
                key = 82;
                break;
            default:
                key = 61;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
