package com.welsavel.rhapsody.audit;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates the data used to specify an audit event.
 * <p>
 * The audit mechanism records the following information:
 * <ul>
 * <li>
 * Start date/time
 * </li>
 * <li>
 * End date/time
 * </li>
 * <li>
 * Terminal ID (optional)
 * </li>
 * <li>
 * Session ID (optional)
 * </li>
 * <li>
 * User ID (optional)
 * </li>
 * <li>
 * Event source
 * </li>
 * <li>
 * Event type
 * </li>
 * <li>
 * Message text (optional)
 * </li>
 * <li>
 * Event result (optional)
 * </li>
 * <li>
 * One or more event parameters (optional)
 * </li>
 * </ul>
 * </p>
 *
 */
public class AuditEventData {
   /** The audit event id. */
   private int eventId;

   /** The start time of the event. */
   private Timestamp startTime;

   /** The end time of the event. */
   private Timestamp endTime;

   /** The terminal id. */
   private String terminalID;

   /** The session id. */
   private String sessionID;
   
   /** The user id. */
   private String userID;
   
   /** The event source. */
   private String eventSource;
   
   /** The event type. */
   private String eventType;
   
   /** The event message. */
   private String message;
   
   /** The event result. */
   private String eventResult;

   /** The event parameters. */
   private List parameters;

   /** The updated event parameters. */
   private List updatedParameters;

   /** Empty list used if there are no parameters. */
   private static final List EMPTY_LIST =
         Collections.unmodifiableList(new ArrayList(0));

   /** The maximum length of the terminal id. */
   private static final int MAX_TERMINAL_ID_LENGTH = 64;

   /** The maximum length of the session id. */
   private static final int MAX_SESSION_ID_LENGTH = 64;

   /** The maximum length of the user id. */
   private static final int MAX_USER_ID_LENGTH = 64;
   
   /** The maximum length of the event source. */
   private static final int MAX_EVENT_SOURCE_LENGTH = 128;

   /** The maximum length of the event type. */
   private static final int MAX_EVENT_TYPE_LENGTH = 128;

   /** The maximum length of the event message. */
   private static final int MAX_MESSAGE_LENGTH = 255;

   /** The maximum length of the event result. */
   private static final int MAX_EVENT_RESULT_LENGTH = 255;

   /**
    * Creates a new <code>AuditEventData</code> instance.  The event id is
    * assigned from the audit manager singleton instance.
    */
   public AuditEventData() {
      eventId = AuditManager.getInstance().nextEventId();
   }
   
   /**
    * Returns the identifier for this event.  This identifier is assigned by
    * the audit manager singleton instance.
    *
    * @return an <code>int</code> value
    */
   public int getEventID() {
      return eventId;
   }
   
   /**
    * Sets the start time of the event to the specified value.
    *
    * @param startTime a <code>long</code> value
    */
   public void setStartTime(final long startTime) {
      setStartTime(new Timestamp(startTime));
   }
   
   /**
    * Sets the start time of the event to the specified value.
    *
    * @param startTime a <code>Timestamp</code> value
    */
   public void setStartTime(final Timestamp startTime) {
      this.startTime = startTime;
   }

   /**
    * Returns the start time of the event.
    *
    * @return a <code>Timestamp</code> value
    */
   public Timestamp getStartTime() {
      return startTime;
   }

   /**
    * Sets the end time of the event to the specified value.
    *
    * @param endTime a <code>long</code> value
    */
   public void setEndTime(final long endTime) {
      setEndTime(new Timestamp(endTime));
   }
   
   /**
    * Sets the end time of the event to the specified value.
    *
    * @param endTime a <code>Timestamp</code> value
    */
   public void setEndTime(final Timestamp endTime) {
      this.endTime = endTime;
   }
   
   /**
    * Returns the end time of the event.
    *
    * @return a <code>Timestamp</code> value
    */
   public Timestamp getEndTime() {
      return endTime;
   }

   /**
    * Sets the terminal id of the event.
    *
    * @param terminalID a <code>String</code> value
    */
   public void setTerminalID(String terminalID) {
      if (terminalID != null && terminalID.length() > MAX_TERMINAL_ID_LENGTH) {
         // Truncate the terminal id.
         terminalID = terminalID.substring(0, MAX_TERMINAL_ID_LENGTH);
      }
      this.terminalID = terminalID;
   }
   
   /**
    * Returns the terminal id of the event.
    *
    * @return a <code>String</code> value
    */
   public String getTerminalID() {
      return terminalID;
   }
   
   /**
    * Sets the session id of the event.
    *
    * @param sessionID a <code>String</code> value
    */
   public void setSessionID(String sessionID) {
      if (sessionID != null && sessionID.length() > MAX_SESSION_ID_LENGTH) {
         // Truncate the session id.
         sessionID = sessionID.substring(0, MAX_SESSION_ID_LENGTH);
      }
      this.sessionID = sessionID;
   }
    
   /**
    * Returns the session id of the event.
    *
    * @return a <code>String</code> value
    */
   public String getSessionID() {
      return sessionID;
   }

   /**
    * Sets the user id of the event.
    *
    * @param userID a <code>String</code> value
    */
   public void setUserID(String userID) {
      if (userID != null && userID.length() > MAX_USER_ID_LENGTH) {
         // Truncate the user id.
         userID = userID.substring(0, MAX_USER_ID_LENGTH);
      }
      this.userID = userID;
   }
   
   /**
    * Returns the user id of the event.
    *
    * @return a <code> String</code> value
    */
   public String getUserID() {
      return userID;
   }

   /**
    * Sets the event source of the event.
    *
    * @param eventSource a <code> String</code> value
    */
   public void setEventSource(String eventSource) {
      if (eventSource != null && eventSource.length() > MAX_EVENT_SOURCE_LENGTH) {
         // Truncate the event source.
         eventSource = eventSource.substring(0, MAX_EVENT_SOURCE_LENGTH);
      }
      this.eventSource = eventSource;
   }

   /**
    * Returns the event source of the event.
    *
    * @return a <code> String</code> value
    */
   public String getEventSource() {
      return eventSource;
   }
   
   /**
    * Sets the event type of the event.
    *
    * @param eventType a <code>String</code> value
    */
   public void setEventType(String eventType) {
      if (eventType != null && eventType.length() > MAX_EVENT_TYPE_LENGTH) {
         // Truncate the event type.
         eventType = eventType.substring(0, MAX_EVENT_TYPE_LENGTH);
      }
      this.eventType = eventType;
   }

   /**
    * Returns the event type of the event.
    *
    * @return a <code>String</code> value
    */
   public String getEventType() {
      return eventType;
   }

   /**
    * Sets the event message of the event.
    *
    * @param message a <code>String</code> value
    */
   public void setMessage(String message) {
      if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
         // Truncate the event message.
         message = message.substring(0, MAX_MESSAGE_LENGTH);
      }
      this.message = message;
   }

   /**
    * Returns the event message of the event.
    *
    * @return a <code>String</code> value
    */
   public String getMessage() {
      return message;
   }

   /**
    * Sets the event result of the event.
    *
    * @param eventResult a <code>String</code> value
    */
   public void setEventResult(String eventResult) {
      if (eventResult != null && eventResult.length() > MAX_EVENT_RESULT_LENGTH) {
         // Truncate the event result.
         eventResult = eventResult.substring(0, MAX_EVENT_RESULT_LENGTH);
      }
      this.eventResult = eventResult;
   }

   /**
    * Returns the event result of the event.
    *
    * @return a <code>String</code> value
    */
   public String getEventResult() {
      return eventResult;
   }

   /**
    * Adds an event parameter to the event.
    *
    * @param  parameter an <code>AuditEventParameterData</code> value
    * @throws NullPointerException if <code>parameter</code> is null
    */
   public void addEventParameter(final AuditEventParameterData parameter) {
      if (parameter == null) {
         throw new NullPointerException(
               decode(""));
      }
      if (parameters == null) {
         synchronized (this) {
            if (parameters == null) {
               parameters = new ArrayList();
            }
         }
      }
      parameters.add(parameter);
   }

   /**
    * Adds a updated event parameter to the event.
    *
    * @param  parameter an <code>AuditEventParameterData</code> value
    * @throws NullPointerException if <code>parameter</code> is null
    */
   public void addUpdatedEventParameter(final AuditEventParameterData parameter) {
      if (parameter == null) {
         throw new NullPointerException(
               decode(""));
      }
      if (updatedParameters == null) {
         synchronized (this) {
            if (updatedParameters == null) {
               updatedParameters = new ArrayList();
            }
         }
      }
      updatedParameters.add(parameter);
   }

   /**
    * Returns the list of event parameters.
    *
    * @return a <code>List</code> value
    */
   public List getParameters() {
      return parameters == null ? EMPTY_LIST : parameters;
   }

   /**
    * Returns the list of updated event parameters.
    *
    * @return a <code>List</code> value
    */
   public List getUpdatedParameters() {
      return updatedParameters == null ? EMPTY_LIST : updatedParameters;
   }

   /**
    * Returns a string representation of the object.
    *
    * @return a <code>String</code> value
    */
   public String toString() {
      final StringBuffer buf = new StringBuffer(getClass().getName());
      buf.append(decode(""));
      buf.append(eventId);
      buf.append(decode(""));
      buf.append(startTime);
      buf.append(decode(""));
      buf.append(endTime);
      buf.append(decode(""));
      buf.append(terminalID);
      buf.append(decode(""));
      buf.append(sessionID);
      buf.append(decode(""));
      buf.append(userID);
      buf.append(decode(""));
      buf.append(eventSource);
      buf.append(decode(""));
      buf.append(eventType);
      buf.append(decode(""));
      buf.append(message);
      buf.append(decode(""));
      buf.append(eventResult);
      buf.append(decode(""));
      if (parameters != null) {
         final Iterator iter = parameters.iterator();
         if (iter.hasNext()) {
            AuditEventParameterData parameter =
                  (AuditEventParameterData)iter.next();
            buf.append(parameter.getName());
            buf.append("");
            buf.append(parameter.getValue());
            while (iter.hasNext()) {
               parameter = (AuditEventParameterData)iter.next();
               buf.append("");
               buf.append(parameter.getName());
               buf.append("");
               buf.append(parameter.getValue());
            }
         }
      }
      buf.append(decode(""));

      return buf.toString();
   }

   /**
    * Decodes an obfuscated string constant.
    *
    * @param encoded the encoded string
    * @return the decoded string
    */
   private static String decode(String encoded) {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      int pending;
      if (length <= 1) {
         pending = 0;
      } else {
         pending = 1;
      }
      while (true) {
         if (pending != 0) {
            if (index >= length) {
               return new String(chars);
            }
            pending = 0;
            continue;
         }
         char[] target = chars;
         int position = index;
         while (true) {
            char current = target[position];
            int key;
            switch (index % 5) {
               case 0:
                  key = 97;
                  break;
               case 1:
                  key = 79;
                  break;
               case 2:
                  key = 43;
                  break;
               case 3:
                  key = 69;
                  break;
               default:
                  key = 56;
                  break;
            }
            target[position] = (char) (current ^ key);
            index++;
            if (length != 0) {
               pending = 1;
               break;
            }
            target = chars;
            position = length;
         }
      }
   }
}
