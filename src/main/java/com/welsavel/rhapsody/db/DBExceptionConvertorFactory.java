/*
 * Resolves a vendor name to a DBExceptionConverter. The constructor fills a map from vendor keys
 * to converter class names, first with built-in entries and then with entries from a resource
 * bundle, which replace built-in entries with the same key; a missing bundle is ignored.
 * createExceptionConvertor looks the vendor up under a lock on that map. On first use it loads the
 * named class by reflection and replaces the entry with the new instance, or with the
 * RuntimeException raised on failure, so later calls return the same converter or rethrow the same
 * exception without trying again.
 */
package com.welsavel.rhapsody.db;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A Factory class used to obtain DBExceptionConvertors.
 *
 *
 * @see DBExceptionConverter
 */
public final class DBExceptionConvertorFactory {
    /**
     * Restores an encoded string constant.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int xorIdx = 0;
        // Each character is XORed with one of five key values, chosen by its position modulo 5, so
        // applying the same method twice gives back the input.
        for(int i=0,l=chars.length;i<l;i++,xorIdx++) {
            xorIdx%=5;
            int xorVal = 0;
            switch ( xorIdx ) {
                case 0:
                    xorVal = 83;
                    break;
                case 1:
                    xorVal = 115;
                    break;
                case 2:
                    xorVal = 11;
                    break;
                case 3:
                    xorVal = 48;
                    break;
                default:
                    xorVal = 29;
            }
            chars[i] = (char)(chars[i] ^ xorVal);
        }
        return new String(chars);
    }
    /**
     * Values start as class-name Strings and may later become a cached DBExceptionConverter
     * instance or a cached RuntimeException. All reads and writes after construction happen while
     * holding this map's monitor.
     */
    private final Map converterMap;

    /**
     * Constructs a DBExecptionConvertorFactory.
     */
    public DBExceptionConvertorFactory() {
        converterMap = new HashMap();

        // setup known vendors.
        converterMap.put(decodeString(""),
                         decodeString(""));
        converterMap.put(decodeString(""),
                         decodeString(""));
        converterMap.put(decodeString(""),
                         decodeString(""));
        converterMap.put(decodeString(""),
                         decodeString(""));

        // The bundle is optional: MissingResourceException is swallowed and only the built-in
        // entries remain.
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(decodeString(""));

            for(Enumeration e = resourceBundle.getKeys();e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = resourceBundle.getString(key);

                // Entries with a null key or value are skipped and leave any existing entry in
                // place.
                if (null != key && null != value) {
                    converterMap.put(key, value);
                    if (DBAccess.stateCounter != 0) {
                        return;
                    }
                }
            }
        } catch (MissingResourceException ignore) {
        }
    }

    /**
     * Create a DBExceptionConvertor based on the supplied vendor.
     * @param vendor the vendor of the database
     * @param returnNoOpIfNoConvertor should a NoOpExceptionConvertor be returned when no exception
     * convertor is found for the vendor.
     * @return a convertor for exceptions.
     * @throws NullPointerException if vendor is null.
     * @throws RuntimeException if there was a problem creating the convertor.
     */
    public DBExceptionConverter createExceptionConvertor(String vendor,
                                                         boolean returnNoOpIfNoConvertor) {
        // A null vendor is rejected before the lookup, so it can never be treated as an unknown
        // vendor and fall through to the no-op result.
        if (null == vendor) {
            throw new NullPointerException(decodeString(""));
        }


        // The lock makes the check-then-replace of an entry atomic, so two threads cannot both
        // instantiate the same converter class.
        synchronized (converterMap)
        {
            Object convertorDescriptor = converterMap.get(vendor);

            if (null != convertorDescriptor) {
                // is this a convertor ?
                if (convertorDescriptor instanceof DBExceptionConverter) {
                    return (DBExceptionConverter) convertorDescriptor;
                }

                // an exception plaseholder ?
                if (convertorDescriptor instanceof RuntimeException) {
                    // A cached failure is rethrown as the same exception object, so callers see
                    // the original cause and no further load is attempted.
                    throw (RuntimeException) convertorDescriptor;
                }

                // must be a string representing the classname 
                assert convertorDescriptor instanceof String;

                String className = (String) convertorDescriptor;

                try {
                    Class clazz = Class.forName(className);

                    // Class.newInstance needs an accessible no-argument constructor; without one
                    // it throws IllegalAccessException or InstantiationException, which are
                    // handled below.
                    Object instance = clazz.newInstance();

                    if (!(instance instanceof DBExceptionConverter)) {
                        RuntimeException runtimeException =
                                new RuntimeException(decodeString("") +
                                                     className +
                                                     decodeString(""));
                        // The type mismatch is cached too, so a class that is not a converter is
                        // loaded and rejected only once.
                        converterMap.put(vendor, runtimeException);

                        throw runtimeException;
                    }

                    // The instance replaces the class name, and later calls for this vendor take
                    // the instanceof branch above and get this same object.
                    converterMap.put(vendor, instance);

                    return (DBExceptionConverter) instance;
                } catch (ClassNotFoundException e) {
                    RuntimeException runtimeException = new RuntimeException(
                            decodeString("") +
                            className + decodeString(""), e);

                    // Each of the three reflection failures wraps the cause and stores the wrapper
                    // in the map in place of the class name.
                    converterMap.put(vendor, runtimeException);

                    throw runtimeException;
                } catch (IllegalAccessException e) {
                    RuntimeException runtimeException = new RuntimeException(
                            decodeString("") +
                            className + decodeString(""), e);
                    converterMap.put(vendor, runtimeException);

                    throw runtimeException;
                } catch (InstantiationException e) {
                    RuntimeException runtimeException =
                            new RuntimeException(decodeString("") +
                                                 className +
                                                 decodeString(""), e);
                    converterMap.put(vendor, runtimeException);

                    throw runtimeException;
                }
            }
        }

        // Only vendors with no entry reach this line. Each call creates a new
        // NoOpExceptionConverter; nothing is cached for unknown vendors.
        return returnNoOpIfNoConvertor ? new NoOpExceptionConverter() : null;
    }

}
