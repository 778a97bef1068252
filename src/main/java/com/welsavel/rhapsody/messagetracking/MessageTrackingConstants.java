/*
 * Collects the constants used by message tracking: event type codes, configuration key names and
 * their default values. Implementing classes such as AutoResender use them without qualification.
 */
package com.welsavel.rhapsody.messagetracking;

public interface MessageTrackingConstants
{
  /*============================== public static constants =========================== */

  //
  // event types
  //
  public static final String PRE_AUTO_RESEND_EVENT =
      Integer.toString(9);
  /**
   * Event type codes are decimal strings built from ints, so they are compared as text.
   */
  public static final String AUTO_RESEND_EVENT =
      Integer.toString(1);
  public static final String MANUAL_RESEND_EVENT =
      Integer.toString(2);

  //
  // general
  //
  public final static String DEFINITION_KEY = "";
  public final static String MESSAGES_KEY = "";
  public final static String IGNORE_UNKNOWN_MESSAGES_KEY = "";
  public final static String UNIQUE_MESSAGE_CONTROL_FIELDS_KEY = "";
  public final static String RESPONSE_MESSAGE_TIMEOUT_KEY = "";
  public final static String MAXIMUM_MESSAGE_RESENDS_KEY = "";

  //
  // general default values
  //
  public final static boolean DEFAULT_IGNORE_UNKNOWN_MESSAGES = true;
  public final static boolean DEFAULT_UNIQUE_MESSAGE_CONTROL_FIELDS = true;
  /**
   * -1 marks "none". The default response timeout and default resend limit both equal it, so by
   * default there is no response timeout and no resend limit.
   */
  public final static int NO_RESPONSE_MESSAGE_TIMEOUT = -1;
  public final static int NO_MAXIMUM_MESSAGE_RESENDS = -1;
  public final static int DEFAULT_RESPONSE_MESSAGE_TIMEOUT = -1;
  public final static int DEFAULT_MAXIMUM_MESSAGE_RESENDS = -1;

  //
  // per-message
  //
  public final static String RESPONSE_MESSAGE_FOR_KEY = "";
  public final static String RESPONSE_CODE_POSITIVE_VALUES_KEY = "";

  //
  // response message
  //
  public final static String IGNORE_REPEATED_RESPONSES_KEY = "";
  public final static String IGNORE_UNSOLICITED_RESPONSES_KEY = "";

  //
  // response message defaults
  //
  public static final boolean DEFAULT_IGNORE_REPEATED_RESPONSES = true;
  /**
   * By default, both repeated and unsolicited responses are ignored.
   */
  public static final boolean DEFAULT_IGNORE_UNSOLICITED_RESPONSES = true;
}
