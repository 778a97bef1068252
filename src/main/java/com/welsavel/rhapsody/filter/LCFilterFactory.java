package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.component.ContextuallyConfigurable;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterCreationException;
import com.welsavel.rhapsody.core.exception.FilterNotFoundException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * Purpose:
 * Filter factory which creates and maintains a pool of instances of
 * a single filter class. Filters implementing
 * <code>ContextuallyConfigurable</code> are configured together with
 * their configuration context. A background timer task periodically
 * deletes surplus idle filter instances.
 */
public final class LCFilterFactory implements FilterFactory, SMEConstants {

    /**
     * The filter implementation class.
     */
    private Class filterClass = null;

    /**
     * The set of current filter instances.
     */
    private Map filters = new HashMap();

    /**
     * The background task timer.
     */
    private static Timer timer = new Timer();

    /**
     * Shared instance created when the class is loaded.
     */
    private static EngineShutdownListener sweepLock =
        new EngineShutdownListener();

    /**
     * Idle timeout in milliseconds; the sweep task runs at twice
     * this interval.
     */
    private static final int IDLE_TIMEOUT_MS = 600000;

    /**
     * The background task used to sweep the pool of filter instances.
     */
    private FilterFactoryTask sweepTask = null;

    /**
     * Purpose:
     * Creates an instance of the Load Controlled Filter Factory.
     * Requires:
     * None.
     * Modifies:
     * Nothing.
     * Effects:
     * The sweep task is scheduled on the common timer after a random
     * delay of less than one minute.
     */
    public LCFilterFactory() {
        sweepTask = new FilterFactoryTask(this);
        long delay = Math.abs(new Random().nextLong() % 60000L);
        timer.schedule(sweepTask, delay, 2 * IDLE_TIMEOUT_MS);
    }

    /**
     * Purpose:
     * Sets the filter class served by this factory.
     * Requires:
     * <code>filterClass</code>(IN) - the filter class
     * Modifies:
     * Nothing.
     * Effects:
     * The filter class is established.
     */
    public void setFilterClass(Class filterClass) {
        this.filterClass = filterClass;
    }
    
    /**
     * Purpose:
     * Retrieves the filter class served by this factory.
     * Requires:
     * None.
     * Modifies:
     * Nothing.
     * Effects:
     * The filter class is returned.
     */
    public Class getFilterClass() {
        return filterClass;
    }

    /**
     * Returns the state slot for the specified filter identifier.
     * 
     * @param name the filter ID
     * @return the state slot.
     * @throws FilterNotFoundException if there is no such filter
     */
    private FilterState slotFor(String name) throws FilterNotFoundException {
        FilterState slot = null;
        synchronized (filters) {
            slot = (FilterState)filters.get(name);
        }
        if (slot == null) {
            throw new FilterNotFoundException(name);
        }
        return slot;
    }

    public Filter getFilter(String name) throws RhapsodyException {
        FilterState slot = slotFor(name);
        Filter filter = null;
        synchronized (slot) {
            // wait while the pool is being reconfigured or the pool
            // limit is reached without an idle instance
            while (slot.closed
                || (slot.queue.isEmpty() && slot.failedCount > 0
                    && slot.processedCount == slot.failedCount)) {
                try {
                    slot.wait();
                } catch (InterruptedException e) {
                    ;
                }
            }
            slot.createdTime = System.currentTimeMillis();
            slot.droppedCount++;
            slot.retryCount = Math.max(slot.retryCount, slot.droppedCount);
            if (slot.queue.isEmpty()) {
                try {
                    Object[] args = { name };
                    filter = (Filter)filterClass.getConstructor(
                        StateManager.CLASS_STRING_ARRAY).newInstance(args);
                    if (slot.capacity != 8) {
                        Configuration config =
                            FilterConfigurations.resolveVariables(slot.configuration, filter,
                                             slot.context.getVariablesProvider());
                        config = FilterConfigurations.decryptPasswords(config, filter,
                            slot.context.getPasswordEncryptor());
                        if (filter instanceof ContextuallyConfigurable) {
                            ((ContextuallyConfigurable)filter).configure(
                                config, slot.context);
                        } else {
                            filter.configure(config);
                        }
                    }
                    if (slot.capacity == 7) {
                        filter.start();
                    }
                    slot.processedCount++;
                } catch (Exception e) {
                    throw new FilterCreationException(name, e.getMessage(), e);
                }
            } else {
                filter = (Filter)slot.queue.remove(0);
            }
        }
        return filter;
    }

    public void releaseFilter(String name, Filter filter) {
        try {
            FilterState slot = slotFor(name);
            synchronized (slot) {
                slot.queue.add(filter);
                slot.droppedCount--;
                slot.notifyAll();
            }
        } catch (FilterNotFoundException e) {
            ;
        }
    }

    public void createFilter(String name) throws RhapsodyException {
        if (filterClass == null) {
            throw new FilterCreationException(name,
                decodeString(""));
        }

        synchronized (filters) {
            if (filters.get(name) != null) {
                throw new FilterCreationException(name,
                    decodeString(""));
            }
            filters.put(name, new FilterState(this, null));
        }
    }

    public void configureFilter(String name, Configuration config,
        ConfigurationContext context) throws RhapsodyException {
        FilterState slot = slotFor(name);
        ClassLoader resource =
            Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(
            filterClass.getClassLoader());
        synchronized (slot) {
            try {
                slot.closed = true;
                if (slot.processedCount < 1) {
                    try {
                        Object[] args = { name };
                        Filter filter = (Filter)filterClass.getConstructor(
                            StateManager.CLASS_STRING_ARRAY).newInstance(args);
                        try {
                            if (slot.capacity != 8
                                && slot.configuration != null) {
                                Configuration taskConfig =
                                    FilterConfigurations.resolveVariables(slot.configuration, filter,
                                                     context.getVariablesProvider());
                                taskConfig =
                                    FilterConfigurations.decryptPasswords(taskConfig, filter,
                                                     context.getPasswordEncryptor());
                                if (filter instanceof ContextuallyConfigurable) {
                                    ((ContextuallyConfigurable)filter).configure(
                                        taskConfig, context);
                                } else {
                                    filter.configure(taskConfig);
                                }
                            }
                            if (slot.capacity == 7) {
                                filter.start();
                            }
                        } catch (RhapsodyException e) {
                            ;
                        }
                        slot.queue.add(filter);
                        slot.processedCount++;
                        slot.createdTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        throw new FilterCreationException(name,
                            e.getClass().getName()
                                + decodeString("")
                                + e.getMessage(), e);
                    }
                }
                while (slot.queue.size() < slot.processedCount) {
                    try {
                        slot.wait();
                    } catch (InterruptedException E) {
                        ;
                    }
                }
                int poolSize = config.getAsint(
                    decodeString(""), 0);
                while (poolSize > 0 && slot.processedCount > poolSize) {
                    Filter filter = (Filter)slot.queue.remove(0);
                    slot.processedCount--;
                    try {
                        if (slot.capacity == 7) {
                            filter.stop();
                        }
                        filter.delete();
                    } catch (RhapsodyException e) {
                        ;
                    }
                }
                for (int i = 0; i < slot.queue.size(); i++) {
                    Filter filter = (Filter)slot.queue.get(i);
                    Configuration taskConfig =
                        FilterConfigurations.resolveVariables(config, filter,
                                         context.getVariablesProvider());
                    taskConfig = FilterConfigurations.decryptPasswords(taskConfig, filter,
                        context.getPasswordEncryptor());
                    if (filter instanceof ContextuallyConfigurable) {
                        ((ContextuallyConfigurable)filter).configure(
                            taskConfig, context);
                    } else {
                        filter.configure(taskConfig);
                    }
                }
                if (slot.capacity == 8) {
                    slot.capacity = 5;
                }
                slot.configuration = config;
                slot.context = context;
                slot.failedCount = poolSize;
            } finally {
                slot.closed = false;
                slot.notifyAll();
                Thread.currentThread().setContextClassLoader(resource);
            }
        }
    }

    public void startFilter(String name) throws RhapsodyException {
        FilterState slot = slotFor(name);
        synchronized (slot) {
            for (int i = 0; i < slot.queue.size(); i++) {
                Filter filter = (Filter)slot.queue.get(i);
                filter.start();
            }
            slot.capacity = 7;
        }
    }

    public void stopFilter(String name) throws RhapsodyException {
        FilterState slot = slotFor(name);
        synchronized (slot) {
            for (int i = 0; i < slot.queue.size(); i++) {
                Filter filter = (Filter)slot.queue.get(i);
                filter.stop();
            }
            slot.capacity = 5;
        }
    }

    public void deleteFilter(String name) throws RhapsodyException {
        FilterState slot = slotFor(name);
        synchronized (slot) {
            if (slot.capacity == 7) {
                for (int i = 0; i < slot.queue.size(); i++) {
                    Filter filter = (Filter)slot.queue.get(i);
                    filter.stop();
                }
            }
            for (int i = 0; i < slot.queue.size(); i++) {
                Filter filter = (Filter)slot.queue.get(i);
                filter.delete();
            }
            slot.processedCount = 0;
            slot.queue.clear();
        }
        synchronized (filters) {
            filters.remove(name);
        }
    }

    public int getFilterKind(String name) throws RhapsodyException {
        return 4;
    }

    public int getNumberFilters() throws RhapsodyException {
        return filters.size();
    }

    /**
     * Deletes idle filter instances beyond the peak number of instances
     * in use since the previous sweep, and logs the result for matching
     * filter classes.
     */
    private void sweepIdle() {
        boolean log = filterClass.getName().indexOf(
            decodeString("")) != -1;
        Object[] ids = null;
        FilterState slot = null;
        Filter filter = null;

        synchronized (filters) {
            ids = filters.keySet().toArray();
        }
        for (int i = 0; i < ids.length; i++) {
            synchronized (filters) {
                slot = (FilterState)filters.get((String)ids[i]);
            }
            if (slot != null) {
                synchronized (slot) {
                    int count = 0;
                    while (slot.queue.size() > 0
                        && slot.processedCount > slot.retryCount) {
                        filter = (Filter)slot.queue.remove(0);
                        slot.processedCount--;
                        try {
                            if (slot.capacity == 7) {
                                filter.stop();
                            }
                            filter.delete();
                        } catch (RhapsodyException e) {
                            ;
                        }
                        count++;
                    }
                    slot.retryCount = slot.droppedCount;
                    if (log && count > 0) {
                        LogManager.getSystemLog().info(
                            decodeString("")
                                + filterClass.getName()
                                + decodeString("")
                                + count
                                + decodeString("")
                                + slot.queue.size()
                                + decodeString("")
                                + slot);
                    }
                }
            }
        }
    }

    /**
     * Purpose:
     * Retrieves the global timer controlling all factories
     * Requires:
     * None.
     * Modifies:
     * Nothing.
     * Effects:
     * The common timer is returned.
     */
    static Timer getTimer() {
        return timer;
    }

    /**
     * Purpose:
     * Retrieves the filter class of the given factory.
     * Requires:
     * <code>instance</code>(IN) - the factory
     * Modifies:
     * Nothing.
     * Effects:
     * The filter class is returned.
     */
    static Class filterClassOf(LCFilterFactory instance) {
        return instance.filterClass;
    }

    /**
     * Purpose:
     * Performs idle sweeping of the pools associated with the
     * given factory.
     * Requires:
     * <code>instance</code>(IN) - the factory
     * Modifies:
     * The filter pools of the factory.
     * Effects:
     * Surplus idle filter instances are deleted.
     */
    static void runSweep(LCFilterFactory instance) {
        instance.sweepIdle();
    }    

    /**
     * Purpose:
     * Decodes an obfuscated string constant by XOR-ing each character
     * with a repeating five-value key.
     * Requires:
     * <code>encoded</code>(IN) - the encoded string
     * Modifies:
     * Nothing.
     * Effects:
     * The decoded string is returned.
     */
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int k;
            switch (i % 5) {
            case 0:   k = 0x60;   break;
            case 1:   k = 0x35;   break;
            case 2:   k = 0x15;   break;
            case 3:   k = 0x72;   break;
            default:  k = 0x3e;   break;
            }
            chars[i] = (char)(chars[i] ^ k);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
