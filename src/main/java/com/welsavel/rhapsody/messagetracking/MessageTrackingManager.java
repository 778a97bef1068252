/*
 * Serves as the process-wide registrar for tracking controllers: it passes each registration call
 * to a DefaultTrackingControllerRegistrar and coordinates startup and shutdown. start gathers the
 * database manager, destination map, message store and state manager and gives them to a
 * MessageTrackingStateRestorer together with this manager. The OldMessageTrackingManager
 * auto-resender is started only when that restore completes without error. initialize and stop
 * call into OldMessageTrackingManager directly.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.DatabaseIDMap;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.persistence.MessageTrackingStateRestorer;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.persistence.PersistenceManager;

/**
 * Manager for MessageTrackingControllers
 */
public class MessageTrackingManager implements TrackingControllerRegistrar {

    /**
     * The delegate registrar
     */
    private final TrackingControllerRegistrar registrar;
    
    /**
     * Defaults to the system log; restore failures in start are written here.
     */
    private final Logger logger;
    
    // Singleton instance field
    private static final MessageTrackingManager instance = 
        new MessageTrackingManager();
    
    /**
     * Constructor
     */
    MessageTrackingManager() {
        // The no-argument form uses the system log.
        this(LogManager.getSystemLog());
    }

    /**
     * Constructor
     */
    MessageTrackingManager(Logger logger) {
        this.logger = logger;
        // Every registration method forwards to this registrar, and the manager keeps no
        // controller map of its own.
        this.registrar = new DefaultTrackingControllerRegistrar();
    }
    
    /**
     * Singleton get method
     */
    public static MessageTrackingManager getInstance() {
        // Returns the single instance created when the class is initialized.
        return instance;
    }
    
    /**
     * Delegate to currently existing tracking manager
     */
    public boolean initialize() {

        // The result comes wholly from OldMessageTrackingManager's initialize.
        return OldMessageTrackingManager.getInstance().initialize();
    }
    
    /**
     * Restores message tracking states
     */
    public boolean start() {
        
        try {

            final DBManager dbManager = DBManager.getInstance();

            final StateManager stateManager = StateManager.getInstance();

            final DatabaseIDMap destinationMap = dbManager.getDestinationMap();

            final MessageStore messageStore = PersistenceManager.getInstance().
                    getMessageStore();

            PersistenceManager.getInstance();

            // The restorer receives this manager along with the database, message store and state
            // manager, and does the restoring in a single call.
            new MessageTrackingStateRestorer(dbManager, destinationMap, messageStore,
                this, stateManager, logger)
                .restoreTrackingState();
            
        } catch (TrackingPersistenceException ex) {
            // A persistence failure is logged with its cause and start returns false, so the
            // auto-resender below is not started.
            logger.error(transformChars(""), ex);
            return false;
        } catch (InterruptedException ex) {
            // An interrupt during the restore is handled in the same way: it is logged, start
            // returns false and the resender stays off.
            logger.error(transformChars(""), ex);
            return false;
        }

        // Reached only when the restore finished without either exception.
        OldMessageTrackingManager.getInstance().startAutoResender();
        
        return true;
    }

    /**
     * Delegate to currently existing tracking manager
     */
    public boolean stop() {
        
        // stop always reports true, whatever the resender does.
        OldMessageTrackingManager.getInstance().stopAutoResender();
        
        return true;
    }
    
    /**
     * @see TrackingControllerRegistrar.register
     */
    public void register(String componentId, TrackingController 
        trackingController) {
    
        // The registration and listener calls pass their arguments straight to the delegate and
        // add no checks of their own.
        registrar.register(componentId, trackingController);
    }

    /**
     * @see TrackingControllerRegistrar.deregister
     */
    public void deregister(String componentId, TrackingController 
        trackingController) {
    
        registrar.deregister(componentId, trackingController);
    }
    
    /**
     * @see TrackingControllerRegistrar.deregisterAll
     */
    public void deregisterAll(String componentId) {
    
        registrar.deregisterAll(componentId);
    }

    /**
     * @see TrackingControllerRegistrar.getTrackingController
     */
    public TrackingController getTrackingController(String componentId)
    {
        return registrar.getTrackingController(componentId);
    }
       
    /**
     * @see TrackingControllerRegistrar.addTrackingControllerRegistrationListener
     */
    public void addTrackingControllerRegistrationListener(
        TrackingControllerRegistrationListener listener) {
    
        registrar.addTrackingControllerRegistrationListener(listener);
    }

    /**
     * @see TrackingControllerRegistrar.removeTrackingControllerRegistrationListener
     */
    public void removeTrackingControllerRegistrationListener(
        TrackingControllerRegistrationListener listener) {
    
        registrar.removeTrackingControllerRegistrationListener(listener);
    }

    /**
     * XOR-decodes an embedded string with a five-value repeating key.
     */
    private static String transformChars(String in) {
        // Uses the same XOR scheme as the controller's copy, but with its own five keys chosen by
        // index mod 5; an empty input is returned unchanged.
        if (in.length() == 0) return in;
        char[] chars = in.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 104;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

}
