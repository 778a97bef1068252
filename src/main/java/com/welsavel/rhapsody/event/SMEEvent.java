/*
 * Serves as the abstract base of the system's events: each instance stamps its creation time, and
 * subclasses supply a name plus public no-argument accessors that this class finds by reflection.
 * The same walk over getDeclaredMethods of the concrete class feeds five outputs: a typed binary
 * record from printToStream, XML-style text from toXML, a compact line, toString, and a
 * name-to-string map. Every walk keeps public, parameterless methods whose name has a given
 * prefix, skips two excluded names, and uses the method name minus its first three characters as
 * the parameter name. A static initializer fills the shared list of event names and records the
 * local host, and the shared static iterationBreak decides whether each loop runs to its end.
 * Marker text and keys are produced at run time by decodeString.
 */
package com.welsavel.rhapsody.event;

import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.event.events.CommPointFatalShutDownEvent;
import com.welsavel.rhapsody.event.events.ConnectionFailedEvent;
import com.welsavel.rhapsody.event.events.DatabaseDownEvent;
import com.welsavel.rhapsody.event.events.DatabaseUpEvent;
import com.welsavel.rhapsody.event.events.EngineShuttingDownEvent;
import com.welsavel.rhapsody.event.events.EngineStartingEvent;
import com.welsavel.rhapsody.event.events.ErrorProcessingMessageEvent;
import com.welsavel.rhapsody.event.events.FatalEngineErrorEvent;
import com.welsavel.rhapsody.event.events.RepeatedConnectionRetryFailureEvent;
import com.welsavel.rhapsody.event.events.RepeatedConnectionRetryNotificationEvent;
import com.welsavel.rhapsody.event.events.StartCommunicationPointEvent;
import com.welsavel.rhapsody.event.events.StartRouteEvent;
import com.welsavel.rhapsody.event.events.StopCommunicationPointEvent;
import com.welsavel.rhapsody.event.events.StopRouteEvent;
import com.welsavel.rhapsody.event.events.TrackedMessageResponseEvent;
import com.welsavel.rhapsody.event.events.TrackingFailureEvent;
import com.welsavel.rhapsody.util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SMEEvent is the base class for all events in the system. When a new type
 * of event is created for the system it should extend this class.
 */
public abstract class SMEEvent {

    /**
     * Type codes, written as one byte after each parameter name in printToStream so a reader knows
     * how to read the value that follows; getReturnType maps a Java return type to one of these.
     */
    public static final byte NO_TYPE = 100;
    public static final byte BOOLEAN_TYPE = 101;
    public static final byte CHAR_TYPE = 102;
    public static final byte STRING_TYPE = 103;
    public static final byte FLOAT_TYPE = 104;
    public static final byte DOUBLE_TYPE = 105;
    public static final byte BYTE_TYPE = 106;
    public static final byte SHORT_TYPE = 107;
    public static final byte INT_TYPE = 108;
    public static final byte LONG_TYPE = 109;

    public static final byte NULL = (byte) 0;
    public static final byte NON_NULL = (byte) 255;

    static final int CONTINUE_FLAG = 0;
    static final int STOP_FLAG = 1;

    /**
     * Used as the line separator by the text forms. When the decoded key has length zero no lookup
     * is done; otherwise the value comes from the system property named by the decoded key.
     */
    private static final String separator =
            decodeString("").length() == 0 ? "" : System.getProperty(decodeString(""));

    /**
     * Shared by all events and filled once by the static initializer; getEventNames hands out this
     * same list, so a change made by any caller is seen everywhere.
     */
    protected static ArrayList eventNames = new ArrayList();
    /**
     * Text form of the local host address, included in the toXML and toString output.
     */
    protected static String localhost;

    /**
     * The time the event occurred in the system. This is set to the system time
     * when the event is created.
     */
    protected final long time = System.currentTimeMillis();
    /**
     * The kind of event type.
     */
    protected int kind;

    static Class booleanClass;
    static Class charClass;
    static Class stringClass;
    static Class floatClass;
    static Class doubleClass;
    static Class byteClass;
    static Class shortClass;
    static Class intClass;
    static Class longClass;
    /**
     * Read by every loop in this class after each element: zero lets the loop go on to the next
     * element, any other value ends the loop after its first pass. It is public and static, so one
     * assignment changes the output of every event.
     */
    public static int iterationBreak;

    /**
     * Taken from the shared AdministrationManager instance at construction; printToStream uses it
     * to write every string to the stream.
     */
    protected final AdministrationManager admin;

    static {
        // Constructed and discarded; any effect lies in the AdministrationSession constructor.
        new AdministrationSession(null, decodeString(""));
        // getName is an instance method, so each known event type is built with null or -1
        // arguments only to read its name; the list holds these sixteen names in this order. If
        // one of these constructors throws, initialization of SMEEvent fails with it.
        eventNames.add(new CommPointFatalShutDownEvent(null, null, null, null).getName());
        eventNames.add(new ConnectionFailedEvent(null, null, null, null, null).getName());
        eventNames.add(new DatabaseUpEvent(null).getName());
        eventNames.add(new DatabaseDownEvent(null, null, null).getName());
        eventNames.add(new EngineShuttingDownEvent(null).getName());
        eventNames.add(new EngineStartingEvent(null).getName());
        eventNames.add(new ErrorProcessingMessageEvent(-1L, null, null).getName());
        eventNames.add(new FatalEngineErrorEvent(null, null).getName());
        eventNames.add(new RepeatedConnectionRetryFailureEvent(null, null, null, null).getName());
        eventNames.add(new RepeatedConnectionRetryNotificationEvent(null, null, null).getName());
        eventNames.add(new StartCommunicationPointEvent(null, null, null, null, null).getName());
        eventNames.add(new StartRouteEvent(null, null, null, null, null).getName());
        eventNames.add(new StopCommunicationPointEvent(null, null, null, null, null).getName());
        eventNames.add(new StopRouteEvent(null, null, null, null, null).getName());
        eventNames.add(new TrackingFailureEvent(null, -1L, null, null, null).getName());
        eventNames.add(new TrackedMessageResponseEvent(null, null).getName());
        // Starts empty so a failed host lookup still leaves a non-null value; Throwable is caught,
        // so no failure of the lookup escapes the initializer.
        localhost = "";
        try {
            localhost = InetAddress.getLocalHost().toString();
        } catch (Throwable ignore) {
        }
    }

    /**
     * @return a list (ArrayList) of the names of the available events
     */
    public static ArrayList getEventNames() {
        // Returns the shared list itself, not a copy.
        return eventNames;
    }

    /**
     * Create a new SME Event.
     */
    public SMEEvent() {
        // Every event fetches the manager when created, including the ones built by the static
        // initializer, so AdministrationManager must be able to supply its instance by then.
        this.admin = AdministrationManager.getInstance();
    }

    /**
     * Create a new SME Event.
     */
    public SMEEvent(Object location) {
        // The location argument is not stored; this constructor behaves like the no-argument one.
        this();
    }

    /**
     * Gets the time that this event occured
     *
     * @return a long representing the time this event occurred
     */
    public long getTimeOccurred() {
        // Milliseconds since the epoch, captured when the field initializer ran during
        // construction.
        return this.time;
    }

    /**
     * @return String the name of this event
     */
    public abstract String getName();

    /**
     * Takes a method and returns the header byte type of the return parameter.
     *
     * Output is one of the following: NO_TYPE BOOLEAN_TYPE CHAR_TYPE STRING_TYPE
     * FLOAT_TYPE DOUBLE_TYPE BYTE_TYPE SHORT_TYPE INT_TYPE LONG_TYPE
     *
     * @param m The method to determine the type of
     * @return header type
     */
    public byte getReturnType(Method m) {
        // Primitive and boxed forms map to the same code, so both int and Integer give INT_TYPE
        // (108); any other class, such as Date or void, falls to NO_TYPE, which printToStream
        // writes through StringUtils.encodeObject.
        Class result = m.getReturnType();
        if (result == null) {
            return NO_TYPE;
        } else if (result.equals(Boolean.class)
                || result.equals(Boolean.TYPE)) {
            return BOOLEAN_TYPE;
        } else if (result.equals(Character.class)
                || result.equals(Character.TYPE)) {
            return CHAR_TYPE;
        } else if (result.equals(String.class)) {
            return STRING_TYPE;
        } else if (result.equals(Float.class)
                || result.equals(Float.TYPE)) {
            return FLOAT_TYPE;
        } else if (result.equals(Double.class)
                || result.equals(Double.TYPE)) {
            return DOUBLE_TYPE;
        } else if (result.equals(Byte.class)
                || result.equals(Byte.TYPE)) {
            return BYTE_TYPE;
        } else if (result.equals(Short.class)
                || result.equals(Short.TYPE)) {
            return SHORT_TYPE;
        } else if (result.equals(Integer.class)
                || result.equals(Integer.TYPE)) {
            return INT_TYPE;
        } else if (result.equals(Long.class)
                || result.equals(Long.TYPE)) {
            return LONG_TYPE;
        } else {
            return NO_TYPE;
        }
    }

    /**
     * @return the name of this event object, extracted from the class name
     */
    public String getEventName() {
        // Fully qualified name of the runtime class, so each subclass gets its own name.
        String result = this.getClass().getName();
        // Drops as many leading characters as the first decoded string has and puts the second
        // decoded string in their place; a class name shorter than that length makes substring
        // throw StringIndexOutOfBoundsException.
        result = decodeString("")
                + result.substring(decodeString("").length());
        return result;
    }

    /**
     * Writes this event and its parameters to the given stream.
     *
     * @param output the stream to write to
     * @throws IOException if writing to the stream fails
     */
    public void printToStream(DataOutputStream output) throws IOException {
        // Record layout: the event name, an int count, then for each parameter its name, one type
        // byte and a value whose encoding depends on that byte.
        String name = getEventName();

        Parameter param = null;

        ArrayList list = new ArrayList();

        // The time is always the first parameter, so the count written later is one more than the
        // number of accessors read successfully.
        param = new Parameter(decodeString(""), LONG_TYPE, new Long(getTimeOccurred()));
        list.add(param);

        try {
            // getDeclaredMethods covers only methods declared by the concrete class, not inherited
            // ones, and returns them in no guaranteed order, so the order of parameters in the
            // record is not fixed.
            Method[] methods = this.getClass().getDeclaredMethods();
            byte type = 110;
            String methodName = null;
            Object[] args = new Object[0];
            Parameter p = null;

            _paramsLoop:
            for (int x = 0; x < methods.length; x++) {
                methodName = methods[x].getName();
                // Computed for every method, but used only for those that pass the filter below.
                type = getReturnType(methods[x]);
                // An accessor must start with the decoded prefix, take no arguments and be public;
                // substring(3) later drops its first three characters to form the parameter name.
                if (methodName.startsWith(decodeString(""))
                        && methods[x].getParameterTypes().length == 0
                        && Modifier.isPublic(methods[x].getModifiers())) {
                    // skip the two excluded accessors
                    if (!methodName.equals(decodeString(""))
                            && !methodName.equals(decodeString(""))) {
                        // A failing accessor is left out of the record instead of aborting the
                        // whole event.
                        try {
                            p = new Parameter(methodName.substring(3), type,
                                    methods[x].invoke(this, args));
                            list.add(p);
                        } catch (Exception e) {
                            // skip it if it throws an exception
                        }
                    }
                }
                // While iterationBreak is zero every declared method is examined; otherwise only
                // the first one is.
                if (iterationBreak == 0) {
                    continue;
                }
                break _paramsLoop;
            } // for

        } catch (Exception e) {
        }

        // Nothing is written until the whole list is built, so a failure while collecting
        // parameters only shortens the list.
        admin.writeStringToOutput(name, output);
        // Readers rely on this count to know how many name, type and value entries follow.
        output.writeInt(list.size());
        for (Iterator it = list.iterator(); it.hasNext();) {
            Parameter parameter = (Parameter) it.next();

            admin.writeStringToOutput(parameter.name, output);
            output.writeByte(parameter.type);

            // A null value is accepted only for STRING_TYPE and NO_TYPE, written as the int -1 in
            // place of the value; for any other type RuntimeException is thrown, by which time the
            // name and type byte are already in the stream.
            if (parameter.value == null) {
                switch (parameter.type) {
                    case STRING_TYPE:
                    case NO_TYPE:
                        output.writeInt(-1);
                        if (iterationBreak == 0) {
                            continue;
                        }
                        break;
                    default:
                        throw new RuntimeException(decodeString(""));
                }
            }

            String string = null;
            // Each case writes the value with the DataOutputStream method of matching width; while
            // iterationBreak is zero each case ends with its break.
            switch (parameter.type) {
                case NO_TYPE:
                    // Values of other classes are turned into text by StringUtils.encodeObject and
                    // then written like a string.
                    string = StringUtils.encodeObject(parameter.value);
                    admin.writeStringToOutput(string, output);
                    if (iterationBreak == 0) {
                        break;
                    }
                case BOOLEAN_TYPE:
                    output.writeBoolean(((Boolean) parameter.value).booleanValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case CHAR_TYPE:
                    // writeByte keeps only the low eight bits of the char, so for example the char
                    // 0x0141 goes out as 0x41.
                    output.writeByte(((Character) parameter.value).charValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case STRING_TYPE:
                    string = (String) parameter.value;
                    admin.writeStringToOutput(string, output);
                    if (iterationBreak == 0) {
                        break;
                    }
                case FLOAT_TYPE:
                    output.writeFloat(((Float) parameter.value).floatValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case DOUBLE_TYPE:
                    output.writeDouble(((Double) parameter.value).doubleValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case BYTE_TYPE:
                    output.writeByte(((Byte) parameter.value).byteValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case SHORT_TYPE:
                    output.writeShort(((Short) parameter.value).shortValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case INT_TYPE:
                    output.writeInt(((Integer) parameter.value).intValue());
                    if (iterationBreak == 0) {
                        break;
                    }
                case LONG_TYPE:
                    output.writeLong(((Long) parameter.value).longValue());
                    if (iterationBreak == 0) {
                        break;
                    }
            }
            if (iterationBreak == 0) {
                continue;
            }
            break;
        }

        // Flushes so the complete record reaches the underlying stream before returning.
        output.flush();
    }

    /**
     * construct an XML version of this event
     */
    public String toXML() {

        // Output opens with a decoded marker, then one line each for the event class name, local
        // host, getName and the time as a Date, each wrapped in decoded markers and ended by
        // separator.
        StringBuffer buf = new StringBuffer(decodeString("") + separator);

        String name = getEventName();

        buf.append(decodeString("") + name + decodeString("") + separator);
        buf.append(decodeString("") + localhost + decodeString("") + separator);
        buf.append(decodeString("") + getName() + decodeString("") + separator);
        buf.append(decodeString("") + new Date(getTimeOccurred()) + decodeString("") + separator);

        // Length after the header; the catch block cuts the buffer back to here, so one failing
        // accessor replaces all parameter text with the exception's class name and message.
        int out = buf.length();
        String methodName = null;
        Object[] args = new Object[0];

        try {
            Method[] methods = this.getClass().getDeclaredMethods();

            for (int x = 0; x < methods.length; x++) {
                methodName = methods[x].getName();
                if (methodName.startsWith(decodeString(""))
                        && methods[x].getParameterTypes().length == 0
                        && Modifier.isPublic(methods[x].getModifiers())) {

                    // skip the two excluded accessors
                    if (!methodName.equals(decodeString(""))
                            && !methodName.equals(decodeString(""))) {
                        // name
                        buf.append(decodeString("") + methodName.substring(3));
                        // type
                        buf.append(decodeString("") + methods[x].getReturnType().getName());
                        buf.append(decodeString("") + separator + decodeString(""));
                        // actual value
                        buf.append(methods[x].invoke(this, args));
                        buf.append("" + separator);

                        buf.append(decodeString("") + separator);
                    }

                }
                if (iterationBreak == 0) {
                    continue;
                }
                break;
            }
        } catch (Exception e) {
            buf.setLength(out);
            buf.append(decodeString("") + e.getClass().getName()
                    + decodeString("") + e.getMessage()
                    + decodeString("") + separator);
        }


        // Closing marker, appended in both the normal and the failure case.
        buf.append(decodeString(""));

        return buf.toString();

    }

    /**
     * @return a compact single-line representation of this event
     */
    public String toCompactString() {
        StringBuffer buf = new StringBuffer();
        String methodName = null;
        Object[] args = new Object[0];

        try {
            // If anything below throws, the text built so far is returned as it is.
            buf.append(getEventName());
            buf.append(decodeString(""));
            buf.append(getTimeOccurred());

            Method[] methods = this.getClass().getDeclaredMethods();

            _methLoop:
            for (int x = 0; x < methods.length; x++) {
                methodName = methods[x].getName();
                if (methodName.startsWith(decodeString(""))
                        && methods[x].getParameterTypes().length == 0
                        && Modifier.isPublic(methods[x].getModifiers())) {

                    // skip the two excluded accessors
                    if (!methodName.equals(decodeString(""))
                            && !methodName.equals(decodeString(""))) {
                        // name
                        buf.append("");
                        // Same three-character trim as the other forms; the return type appears as
                        // Class.getName, such as java.lang.String or int.
                        buf.append(methodName.substring(3));
                        buf.append("");
                        buf.append(methods[x].getReturnType().getName());
                        buf.append("");
                        buf.append(methods[x].invoke(this, args));
                    }
                }//end inner if
                if (iterationBreak == 0) {
                    continue;
                }
                break _methLoop;
            }
        } catch (Exception ignore) {
        }

        return buf.toString();
    }

    /**
     * @return a toString representation of the heart of this object. this method
     * loops through the public no-argument accessors of this.getClass() and prints
     * out their values
     */
    public String toString() {

        StringBuffer buf = new StringBuffer();
        String methodName = null;
        Object[] args = new Object[0];

        // Three header lines: local host, getName and the time as a Date.
        buf.append(decodeString("")
                + localhost + separator);
        buf.append(decodeString("")
                + getName() + separator);
        buf.append(decodeString("")
                + new Date(getTimeOccurred()) + separator);

        // The label is on the try statement, so break _methodLoop leaves the try and goes straight
        // to the return.
        _methodLoop:
        try {
            Method[] methods = this.getClass().getDeclaredMethods();

            for (int x = 0; x < methods.length; x++) {
                methodName = methods[x].getName();

                if (methodName.startsWith(decodeString(""))
                        && methods[x].getParameterTypes().length == 0
                        && Modifier.isPublic(methods[x].getModifiers())) {

                    // skip the two excluded accessors
                    if (!methodName.equals(decodeString(""))
                            && !methodName.equals(decodeString(""))) {

                        // name
                        buf.append(methodName.substring(3));
                        buf.append(decodeString(""));
                        buf.append(methods[x].invoke(this, args));
                        // A separator follows an entry unless that entry came from the last
                        // element of the methods array, tested by index, not by whether later
                        // elements pass the filter.
                        if (x < (methods.length - 1)) {
                            buf.append(separator);
                        }
                    }
                }
                if (iterationBreak == 0) {
                    continue;
                }
                break _methodLoop;
            }
        } catch (Exception ignore) {
        }

        return buf.toString();
    }

    /**
     * return a map representation of the parameters of this object
     * @return a Map of parameters
     */
    public Map getParameters() {
        // Keys are accessor names minus their first three characters and values pass through
        // String.valueOf, so a null result becomes the string "null"; a HashMap keeps no order.
        Map results = new HashMap();
        String methodName = null;
        Object[] args = new Object[0];

        _methodLoop:
        try {
            Method[] methods = this.getClass().getDeclaredMethods();

            for (int x = 0; x < methods.length; x++) {
                methodName = methods[x].getName();

                if (methodName.startsWith(decodeString(""))
                        && methods[x].getParameterTypes().length == 0
                        && Modifier.isPublic(methods[x].getModifiers())) {

                    // skip the two excluded accessors
                    if (!methodName.equals(decodeString(""))
                            && !methodName.equals(decodeString(""))) {

                        // An exception here ends the loop, and the entries already put stay in the
                        // returned map.
                        results.put(methodName.substring(3), String.valueOf(methods[x].invoke(this, args)));
                    }
                }
                if (iterationBreak == 0) {
                    continue;
                }
                break _methodLoop;
            }
        } catch (Exception ignore) {
        }

        return results;
    }

    /**
     * One named, typed value of an event, as written to a stream.
     */
    static class Parameter {
        /**
         * name is the trimmed accessor name, type one of the type codes, and value the object the
         * accessor returned, which may be null.
         */
        final String name;
        final byte type;
        final Object value;

        Parameter(String name, byte type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }

    /**
     * A missing class comes out as NoClassDefFoundError with the ClassNotFoundException as its
     * cause; the outer catch rethrows every Throwable unchanged through sneakyThrow.
     */
    static Class classForName(String className) {
        try {
            try {
                return java.lang.Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Type erasure makes the cast to T unchecked, so a checked exception is thrown without being
     * declared; the RuntimeException return type only lets callers write throw sneakyThrow(e), and
     * no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
        throw (T) e;
    }

    /**
     * The keys repeat every five positions: index 0 uses 9, 1 uses 1, 2 uses 113, 3 uses 119, 4
     * uses 23, and index 5 uses 9 again. XOR undoes itself, so passing a result through again
     * restores the input; for example, the value 65 at index 7 uses key 113 and becomes 48, and 48
     * at index 7 becomes 65 again.
     */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        // each character is XORed with a key chosen by its position
        for (int i = 0; i < chars.length; i++) {
            int x = 0;
            switch (i % 5) {
                case 0:
                    x = (byte) 9;
                    break;
                case 1:
                    x = (byte) 1;
                    break;
                case 2:
                    x = (byte) 113;
                    break;
                case 3:
                    x = (byte) 119;
                    break;
                default:
                    x = (byte) 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ x);
        }
        return new String(chars);
    }
}
