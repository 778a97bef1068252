package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.AddTrackingSchemeEvent;
import com.welsavel.rhapsody.event.events.RemoveTrackingSchemeEvent;
import com.welsavel.rhapsody.event.events.UpdateTrackingSchemeEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.XMLSchemeConfigurationSerializer;
import com.welsavel.rhapsody.util.TransactionalFileOutputStream;
import com.welsavel.rhapsody.util.WildCardFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manager used to load/save/alter scheme configurations.
 * <p>
 * Scheme configurations are read from a default directory and a user defined
 * directory. Read-only schemes are written to the default directory, all
 * other schemes to the user defined directory.
 */
public class SchemeConfigurationManager {

    private static final SchemeConfigurationManager instance = new SchemeConfigurationManager();

    public static final String DEFAULT_SCHEME_DIRECTORY = "";

    public static final String USER_DEFINED_SCHEME_DIRECTORY = "";

    /**
     * characters which are replaced in file names
     */
    private static final char[] invalidFileNameChars = new char[] {

    };

    private static final char replacementChar = '-';

    private final File defaultDirectory;
    private final File userDirectory;

    private XMLSchemeConfigurationSerializer serialiser;
    private Map schemeConfigurations = new HashMap();
    private final Map listeners = new HashMap();

    private Logger log = null;

    public XMLSchemeConfigurationSerializer getSerialiser() throws SchemeSerializationException {
        if (serialiser == null) {
            serialiser = new XMLSchemeConfigurationSerializer();
        }
        return serialiser;
    }

    /**
     * Create new SchemeConfigurationManager that uses the standard scheme
     * directories.
     */
    private SchemeConfigurationManager() {
        this(RhapsodyFileSystem.getInstance().getDirectory(decodeString("")),
                RhapsodyFileSystem.getInstance().getDirectory(decodeString("")));
    }

    /**
     * Create new SchemeConfigurationManager for the default and user defined
     * paths.
     */
    public SchemeConfigurationManager(File defaultDirectory, File userDirectory) {
        if (defaultDirectory == null) {
            throw new NullPointerException(decodeString(""));
        }
        if (userDirectory == null) {
            throw new NullPointerException(decodeString(""));
        }

        // create the directories if they don't exist
        this.defaultDirectory = defaultDirectory.getAbsoluteFile();
        if (!this.defaultDirectory.exists()) {
            this.defaultDirectory.mkdirs();
        }

        this.userDirectory = userDirectory.getAbsoluteFile();
        if (!this.userDirectory.exists()) {
            this.userDirectory.mkdirs();
        }

    }

    public static SchemeConfigurationManager getInstance() {
        assert instance != null;
        return instance;
    }

    private synchronized void reloadSchemeConfigurations() {

        if (schemeConfigurations != null && schemeConfigurations.size() > 0) {
            schemeConfigurations.clear();
        }

        Map newSchemes = new HashMap();

        loadSchemesFrom(defaultDirectory, newSchemes);

        loadSchemesFrom(userDirectory, newSchemes);

        this.schemeConfigurations = newSchemes;
    }

    private void loadSchemesFrom(File path, Map schemeMap) {

        File[] schemes = path.listFiles();
        if (schemes != null && schemes.length != 0) {
            for (int i = 0; i < schemes.length; i++) {
                try {
                    SchemeConfiguration scheme = readScheme(schemes[i]);

                    if (schemeMap.containsKey(scheme.getId())) {
                        logError(new StringBuffer().append(
                                decodeString("")).append(
                                schemes[i].getName()).append(decodeString("")).append(scheme.getId()).append(decodeString("")).toString());
                    }
                    schemeMap.put(scheme.getId(), scheme);
                } catch (SchemeSerializationException ex) {
                    logError(new StringBuffer().append(
                            decodeString("")).append(schemes[i].getName()).append(
                            "").toString(), ex);
                } catch (IOException ex) {
                    logError(new StringBuffer().append(
                            decodeString("")).append(schemes[i].getName()).append(
                            "").toString(), ex);
                }
                if (AcknowledgementType.stopLoopEarly) {
                    break;
                }
            }
        }
    }

    private SchemeConfiguration readScheme(File schemeFile) throws SchemeSerializationException, IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(schemeFile));
        try {
            XMLSchemeConfigurationSerializer serialiser = getSerialiser();
            return serialiser.deserialize(in);
        } finally {
            in.close();
        }
    }

    private File findSchemeFile(String schemeId) {
        File file = null;
        file = findSchemeFileIn(defaultDirectory, schemeId);
        if (file == null) {
            file = findSchemeFileIn(userDirectory, schemeId);
        }
        return file;
    }

    private File findSchemeFileIn(File directory, String schemeId) {
        File[] results = directory.listFiles(new WildCardFilter(new StringBuffer().append(decodeString("")).append(schemeId).append(
                decodeString("")).toString()));
        if (results == null || results.length == 0) {
            return null;
        } else {
            return results[0];
        }
    }

    private void saveScheme(SchemeConfiguration scheme) throws SchemeSerializationException, IOException {
        File file = findSchemeFileIn(userDirectory, scheme.getId());
        writeScheme(scheme, file);
    }

    private synchronized void writeScheme(SchemeConfiguration scheme, File file) throws SchemeSerializationException, IOException {
        PrintStream out = null;
        try {
            TransactionalFileOutputStream fileOut = new TransactionalFileOutputStream(file);
            out = new PrintStream(fileOut);

            XMLSchemeConfigurationSerializer serialiser = getSerialiser();
            serialiser.serialize(scheme, out);
            fileOut.commit();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private synchronized void deleteSchemeFile(String schemeId) {
        File schemeFile = findSchemeFileIn(userDirectory, schemeId);
        schemeFile.delete();
    }

    /**
     * Modify the existing scheme configuration that has the same Id as the
     * scheme configuration passed into this method.
     * 
     * @param scheme
     *            the scheme configuration to set
     * @throws SchemeSerializationException
     *             if scheme could not be modified.
     */
    public synchronized void setSchemeConfiguration(SchemeConfiguration scheme) throws SchemeSerializationException, IOException {
        setSchemeConfiguration(scheme, null);
    }

    /**
     * Modify the existing scheme configuration that has the same Id as the
     * scheme configuration passed into this method.
     * 
     * @param scheme
     *            the scheme configuration to set
     * @throws SchemeSerializationException
     *             if scheme could not be modified.
     */
    public synchronized void setSchemeConfiguration(SchemeConfiguration scheme, AdministrationSession session)
            throws SchemeSerializationException, IOException {
        if (scheme == null) {
            throw new NullPointerException(decodeString(""));
        }

        if (scheme.isReadOnly()) {
            throw new SchemeSerializationException(new StringBuffer().append(
                    decodeString("")).append(scheme.getName()).append(
                    decodeString("")).toString());
        }

        // save the config
        saveScheme(scheme);

        // update the scheme cache
        schemeConfigurations.put(scheme.getId(), scheme);

        // inform schemeConfiguration listeners
        notifySchemeUpdated(scheme.getId(), session);

        // log the event
        SMEEventManager.getInstance().fireAdministrationEvent(
                new UpdateTrackingSchemeEvent(scheme.getId(), scheme.getName()));

    }

    /**
     * Get the scheme configuration with the specified id.
     * 
     * @param id
     *            scheme configuration id
     * @return SchemeConfiguration for the passed id, or null if not found.
     * @throws SchemeSerializationException
     *             if configuration could not be loaded/parsed.
     */
    public synchronized SchemeConfiguration getSchemeConfiguration(String id) throws SchemeSerializationException, IOException {
        boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
        if (id == null) {
            throw new NullPointerException(decodeString(""));
        }

        SchemeConfiguration scheme = null;

        // first check the local cache to see if it has been loaded
        if (schemeConfigurations.containsKey(id)) {
            scheme = (SchemeConfiguration) schemeConfigurations.get(id);
            if (!stopLoopEarly) {
                return scheme;
            }
        }

        // find the scheme (if there is actually one to find)
        File file = findSchemeFile(id);
        if (file != null) {
            // read the scheme config from file
            scheme = readScheme(file);
            if (stopLoopEarly) {
                scheme = null;
            }
        } else {
            scheme = null;
        }

        // store scheme in memory cache for quick access next time
        schemeConfigurations.put(id, scheme);
        return scheme;
    }

    /**
     * Get a list of the available scheme configurations.
     * 
     * @return A list of all scheme configurations.
     */
    public synchronized List getAllSchemeConfigurations() {
        reloadSchemeConfigurations();

        if (schemeConfigurations == null) {
            return new ArrayList();
        } else {
            return new ArrayList(schemeConfigurations.values());
        }
    }

    /**
     * Add a scheme configuration to the manager.
     * 
     * @param scheme
     *            the scheme configuration to add.
     * @throws SchemeSerializationException
     *             if the scheme could not be added.
     */
    public synchronized void addSchemeConfiguration(SchemeConfiguration scheme) throws SchemeSerializationException, IOException {
        if (scheme == null) {
            throw new NullPointerException(decodeString(""));
        }

        // check that no scheme configuration is currently in existance with
        // the same id
        SchemeConfiguration existing = getSchemeConfiguration(scheme.getId());
        if (existing != null) {
            throw new SchemeSerializationException(new StringBuffer().append(decodeString("")).append(
                    scheme.getId()).append(decodeString("")).toString());
        }

        if (scheme.isReadOnly()) {
            throw new SchemeSerializationException(new StringBuffer().append(
                    decodeString("")).append(scheme.getName()).append(
                    decodeString(""))
                    .toString());
        }

        // find a valid file name for the scheme
        File schemeFile = null;
        schemeFile = new File(userDirectory, new StringBuffer().append(sanitizeFileName(scheme.getName())).append("").append(
                scheme.getId()).append(decodeString("")).toString());

        // write the scheme to disk
        writeScheme(scheme, schemeFile);

        // update the scheme cache
        schemeConfigurations.put(scheme.getId(), scheme);

        // log the event
        SMEEventManager.getInstance().fireAdministrationEvent(
                new AddTrackingSchemeEvent(scheme.getId(), scheme.getName()));

    }

    /**
     * Add a read only scheme configuration to the manager.
     * 
     * @param scheme
     *            the scheme configuration to add.
     * @throws SchemeSerializationException
     *             if the scheme could not be added.
     */
    synchronized void addReadOnlySchemeConfiguration(SchemeConfiguration scheme) throws SchemeSerializationException, IOException {
        if (scheme == null) {
            throw new NullPointerException(decodeString(""));
        }

        // check that no scheme configuration is currently in existance with
        // the same id
        SchemeConfiguration existing = getSchemeConfiguration(scheme.getId());
        if (existing != null) {
            throw new SchemeSerializationException(new StringBuffer().append(
                    decodeString("")).append(
                    scheme.getId()).append(decodeString("")).toString());
        }

        if (!scheme.isReadOnly()) {
            throw new SchemeSerializationException(new StringBuffer().append(
                    decodeString("")).append(scheme.getName()).append(
                    decodeString("")).toString());
        }

        // find a valid file name for the scheme
        File schemeFile = null;
        schemeFile = new File(defaultDirectory, new StringBuffer().append(sanitizeFileName(scheme.getName())).append("").append(
                scheme.getId()).append(decodeString("")).toString());

        // write the scheme to disk
        writeScheme(scheme, schemeFile);

        // update the scheme cache
        schemeConfigurations.put(scheme.getId(), scheme);

        // log the event
        SMEEventManager.getInstance().fireAdministrationEvent(
                new AddTrackingSchemeEvent(scheme.getId(), scheme.getName()));

    }

    /**
     * Strip invalid characters from the supplied file name.
     * 
     * @param name
     *            the name to sanitize
     * @return The sanitized name with invalid characters replaced with
     *         replacementChar.
     */
    private String sanitizeFileName(String name) {
        boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
        char[] carr = name.toCharArray();
        for (int i = 0; i < carr.length; i++) {
            for (int c = 0; c < invalidFileNameChars.length; c++) {
                if (carr[i] == invalidFileNameChars[c]) {
                    carr[i] = replacementChar;
                    if (!stopLoopEarly) {
                        break;
                    }
                }
                if (stopLoopEarly) {
                    break;
                }
            }
            if (stopLoopEarly) {
                break;
            }
        }
        return new String(carr);
    }

    /**
     * Remove a scheme configuration with the specified id.
     * 
     * @param schemeId
     *            id of scheme config to remove
     * @throws SchemeSerializationException
     *             if scheme config cannot not be deleted
     */
    public synchronized void removeSchemeConfiguration(String schemeId) throws SchemeSerializationException {
        removeScheme(schemeId, null, false);
    }

    /**
     * Remove a scheme configuration with the specified id.
     * 
     * @param schemeId
     *            id of scheme config to remove
     * @throws SchemeSerializationException
     *             if scheme config cannot not be deleted
     */
    public synchronized void removeSchemeConfiguration(String schemeId, AdministrationSession session)
            throws SchemeSerializationException {
        removeScheme(schemeId, session, false);
    }

    /**
     * Remove all scheme configurations. Read only schemes are not removed.
     */
    public synchronized void removeAllSchemeConfigurations() {

        reloadSchemeConfigurations();
        Iterator it = new ArrayList(schemeConfigurations.keySet()).iterator();
        while (it.hasNext()) {
            String schemeId = (String) it.next();
            try {
                removeScheme(schemeId, null, true);
            } catch (SchemeSerializationException e) {
                throw new RuntimeException(decodeString(""), e);
            }
        }
    }

    /**
     * Remove all scheme configurations. Read only schemes are not removed.
     */
    public synchronized void removeAllSchemeConfigurations(AdministrationSession session) {

        reloadSchemeConfigurations();
        Iterator it = new ArrayList(schemeConfigurations.keySet()).iterator();
        while (it.hasNext()) {
            String schemeId = (String) it.next();
            try {
                removeScheme(schemeId, session, true);
            } catch (SchemeSerializationException e) {
                throw new RuntimeException(decodeString(""), e);
            }
        }
    }

    private void removeScheme(String schemeId, AdministrationSession session, boolean protectRO)
            throws SchemeSerializationException {
        if (schemeId == null) {
            throw new NullPointerException(decodeString(""));
        }

        // load the schemes from disk if this one is not cached yet
        if (schemeConfigurations.get(schemeId) == null) {
            reloadSchemeConfigurations();
        }

        // find the scheme (if there is actually one to remove)
        SchemeConfiguration scheme = (SchemeConfiguration) schemeConfigurations.get(schemeId);
        if (scheme == null) {

            // scheme already removed. no more processing needed
            return;
        }

        if (scheme.isReadOnly()) {
            if (protectRO) {
                // just get out of here
                return;
            } else {
                throw new SchemeSerializationException(new StringBuffer().append(
                        decodeString("")).append(scheme.getName()).append(
                        decodeString("")).toString());
            }
        }

        // remove the scheme from persistent storage
        deleteSchemeFile(schemeId);

        // remove the scheme from the local cache
        schemeConfigurations.remove(schemeId);

        // inform schemeConfiguration listeners
        notifySchemeDeleted(schemeId, session);

        // log the event
        SMEEventManager.getInstance().fireAdministrationEvent(
                new RemoveTrackingSchemeEvent(scheme.getId(), scheme.getName()));

    }

    /**
     * Add a listener for a specific scheme configuration
     * (SchemeConfigurationListener - the listener must also specify the id of
     * the scheme configuration which it'd like to be notified about when events
     * occur
     * 
     * @param listener
     *            the listener to notify of scheme updates
     * @param schemeId
     *            the uniqiue id of the scheme configuration to monitor
     */
    public void addSchemeConfigurationListener(SchemeConfigurationListener listener, String schemeId) {
        if (listener == null || schemeId == null) {
            return;
        }

        synchronized (listeners) {
            // get the list of listeners for the specific scheme id
            List schemeListeners = (List) listeners.get(schemeId);
            if (schemeListeners == null) {
                schemeListeners = new ArrayList();
                listeners.put(schemeId, schemeListeners);
            }

            // add the listener
            schemeListeners.add(listener);
        }
    }

    /**
     * Remove a listener for a specific scheme configuration
     * (SchemeConfigurationListener)
     * 
     * @param listener
     *            the listener to stop notifying of scheme updates
     * @param schemeId
     *            the uniqiue id of the scheme configuration to stop monitoring
     */
    public void removeSchemeConfigurationListener(SchemeConfigurationListener listener, String schemeId) {
        if (listener == null || schemeId == null) {
            return;
        }

        synchronized (listeners) {
            // get the list of listeners for the specific scheme id
            List schemeListeners = (List) listeners.get(schemeId);
            if (schemeListeners == null) {
                // there are no listeners registered for that scheme
                return;
            }

            // remove the listener
            schemeListeners.remove(listener);
        }
    }

    /**
     * Will call onSchemeConfigurationUpdated on all listeners for the specified
     * scheme.
     * 
     * @param schemeConfigurationId
     *            The id of the updated scheme configuration
     * @param session
     *            The user session that caused the update
     */
    private void notifySchemeUpdated(String schemeConfigurationId, AdministrationSession session) {

        List schemeListeners = copyListeners(schemeConfigurationId);
        if (schemeListeners == null) {
            return;
        }

        // fire the event
        SchemeConfigurationEvent event = new SchemeConfigurationEvent(this, schemeConfigurationId, session);
        Iterator iterator = schemeListeners.iterator();
        while (iterator.hasNext()) {
            SchemeConfigurationListener listener = (SchemeConfigurationListener) iterator.next();
            listener.onSchemeConfigurationUpdated(event);
            if (AcknowledgementType.stopLoopEarly) {
                break;
            }
        }
    }

    /**
     * Will call onSchemeConfigurationDeleted on all listeners for the specified
     * scheme.
     * 
     * @param schemeConfigurationId
     *            The id of the deleted scheme configuration
     * @param session
     *            The user session that caused the update
     */
    private void notifySchemeDeleted(String schemeConfigurationId, AdministrationSession session) {

        List schemeListeners = copyListeners(schemeConfigurationId);
        if (schemeListeners == null) {
            return;
        }

        // fire the event
        SchemeConfigurationEvent event = new SchemeConfigurationEvent(this, schemeConfigurationId, session);
        Iterator iterator = schemeListeners.iterator();
        while (iterator.hasNext()) {
            SchemeConfigurationListener listener = (SchemeConfigurationListener) iterator.next();
            listener.onSchemeConfigurationDeleted(event);
            if (AcknowledgementType.stopLoopEarly) {
                break;
            }
        }
    }

    /**
     * Creates an array list containing copies of all the listener references
     * for the given scheme id.
     * 
     * @param schemeConfigurationId
     *            the scheme id to look up.
     * @return A list with the listeners. If there are no listeners for the
     *         specified id, null is returned.
     */
    private List copyListeners(String schemeConfigurationId) {
        List schemeListeners;

        synchronized (listeners) {
            // work on a copy of the list
            List tmp = (List) listeners.get(schemeConfigurationId);
            if (tmp == null) {
                // there are no listeners for that scheme
                return null;
            }
            schemeListeners = new ArrayList(tmp);
        }
        return schemeListeners;
    }

    public Logger getLog() {
        if (log == null) {
            log = LogManager.getInstance().getLogInstance(decodeString(""));
        }
        return log;
    }

    private void logError(String message) {
        getLog().error(message);
    }

    private void logError(String message, Throwable e) {
        getLog().error(message, e);
    }

    private void logWarning(String message) {
        getLog().warn(message);
    }

    private void logWarning(String message, Throwable e) {
        getLog().warn(message, e);
    }

    private void logInfo(String message) {
        getLog().info(message);
    }

    private void logInfo(String message, Throwable e) {
        getLog().info(message, e);
    }

    private void logDebug(String message) {
        getLog().debug(message);
    }

    private void logDebug(String message, Throwable e) {
        getLog().debug(message, e);
    }

    private void logFatal(String message, Throwable e) {
        getLog().fatal(message, e);
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decodeString(String value) {
        char[] val = value.toCharArray();
        int length = val.length;
        for (int i = 0; i < length; i++) {
            char c = val[i];
            int j = i % 5;
            switch (j) {
                case 0: {
                    c ^= 0x3D;
                    break;
                }
                case 1: {
                    c ^= 0x08;
                    break;
                }
                case 2: {
                    c ^= 0x78;
                    break;
                }
                case 3: {
                    c ^= 0x70;
                    break;
                }
                default: {
                    c ^= 0x37;
                }
            }
            val[i] = c;
        }
        return new String(val);
    }
}
