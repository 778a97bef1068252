package com.welsavel.rhapsody;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *  Constants shared across the messaging engine.
 *
 **/
public interface SMEConstants
{
  public static final Set IGNORE_PROPS = 
    new HashSet(Arrays.asList(new String[]
      {   
      "MessageID",
      "Source",
      "Destination",
      "OldDestination",
      "OldMessageID",
      "ConnectionNode",
      "OriginCommPoint",
      "RouteID",
      "OutputTime",
      "InputTime",
      "DefinitionName",
      "MessageName",
      }));
    
  /**
   * The following define the priorities that messages can be given.
   */
  public static final boolean DEBUG = false;
  public static final int MAX_PRIORITY = 5;
  public static final int MIN_PRIORITY = 1;
  public static final int NORM_PRIORITY = 3;
  public static final int NO_SPECIFIC_PRIORITY = -1;

  public static final char ROUTE_NAME_SEPARATOR = '/';

  /**
   * The following define the states for the engine.
   *
   */
  public static final int STOPPED = 5;
  public static final int STOPPING = STOPPED+1;
  public static final int RUNNING = STOPPING+1;
  public static final int NOT_CONFIGURED = RUNNING+1;
  public static final int BLOCKED = NOT_CONFIGURED+1;
  public static final int UNKNOWN_STATE = -1;

  /**
   * The following define the SME persistence mode keys.
   */
  public static final String PERSISTENCE_MODE_KEY = "PersistenceMode";

  /**
   * The following defines the SME Definition keys
   */
  public static final String DEFINITION_NAME_KEY        = "DefinitionName";
  public static final String DEFINITION_VERSION_KEY     = "Version";
  public static final String DEFINITION_GUID_KEY        = "GUID";
  public static final String DEFINITION_FILE_KEY        = "DefinitionFile";
  public static final String DEFINITION_SECONDARYFILES_KEY = "SecondaryFiles";
  public static final String DEFINITION_DIRECTORY_KEY   = "OriginalDefinitionDirectory";
  public static final String VARIABLE_OVERRIDES         = "VariableOverrides";

  /**
   * The following define the standard message properties:
   * SME_MESSAGE_ID_PROPERTY_KEY - A unique identifier for a message.
   * ROUTEID_PROPERTY_KEY - The routing path the message takes.
   * DESTINATION_PROPERTY_KEY - The communication point that the message is to
   *                            be delivered to.
   * ORIGIN_COMMPOINT_PROPERTY_KEY - The original communication point that the
   *                                 message arrived from.
   * SOURCE_PROPERTY_KEY - The name of the communication point that the message
   *                       was first received from.
   * RESENT_PROPERTY_KEY - The flag that indicates that the message has been
   *                       previously processed.
   */
  public static final String SME_MESSAGE_ID_PROPERTY_KEY = "MessageID";
  public static final String ROUTEID_PROPERTY_KEY = "RouteID";
  public static final String DESTINATION_PROPERTY_KEY = "Destination";
  public static final String ORIGIN_COMMPOINT_PROPERTY_KEY =
                             "OriginCommPoint";
  public static final String SOURCE_PROPERTY_KEY = "Source";
  public static final String OLD_DESTINATION_PROPERTY_KEY = "OldDestination";
  public static final String RESENT_PROPERTY_KEY = "ResentMessage";
  public static final String OLD_SME_MESSAGE_ID_PROPERTY_KEY = "OldMessageID";
  public static final String CONNECTION_NODE_PROPERTY_KEY = "ConnectionNode";
  public static final String SHUTDOWN_CONNECTION_NODE_PROPERTY_KEY =
                             "ShutDownConnectionNode";
  public static final String INPUT_TIMESTAMP  = "InputTime";
  public static final String OUTPUT_TIMESTAMP = "OutputTime";
  public static final String MESSAGE_TRACKING_KEY  = "MessageTracking";


  /**
   * The following define the standard properties for the binary,
   * XML, and delimited text messages
   * PROPERTIES_KEY - The legacy messages.
   * FIELD_NAMES_KEY - The XML messages.
   * DEFINITIONS_KEY - The field definitions for the three message types.
   * ARCHIVE_FIELDS_PROPERTY_KEY - The archive fields/indexes.
   */
  public static final String PROPERTIES_KEY = "Properties";
  public static final String  PUBLISHED_PROP = "Published";
  public static final String  REQUIRED_PROP = "Required";
  public static final String  OPTIONAL_PROP = "Optional";

  public static final String FIELD_NAMES_KEY = "FieldNames";
  public static final String MESSAGE_NAMES_KEY = "MessageNames";
  public static final String DEFINITIONS_KEY = "Definitions";
  public static final String ARCHIVE_FIELDS_PROPERTY_KEY = "ArchiveFields";

  /**
   * The following define the items in the engine configuration.
   * The pairs of keys for communication points are used when a
   * communication point can be both an input and an output point.
   * <ul>
   * <li>INPUT_COMM_POINTS_PROPERTY_KEY - The names of the input points.
   * <li>OUTPUT_COMM_POINTS_PROPERTY_KEY - The names of the output points.
   * <li>FIRST_FILTERS_PROPERTY_KEY - The first filters.
   * <li>FILTERS_PROPERTY_KEY - The filters.
   * <li>ROUTES_PROPERTY_KEY - The routes.
   * <li>ARCHIVE_PROPERTY_KEY - The archive data.
   * <li>USER_NAME_PROPERTY_KEY - The user name.
   * <li>PRIORITY_PROPERTY_KEY - The processing priority.
   * </ul>
   */
  public static final String INPUT_COMM_POINTS_PROPERTY_KEY =
                               "InputCommPoints";
  public static final String OUTPUT_COMM_POINTS_PROPERTY_KEY =
                               "OutputCommPoints";
  public static final String FIRST_FILTERS_PROPERTY_KEY =
                               "FirstFilters";
  public static final String FILTERS_PROPERTY_KEY =
                               "Filters";
  public static final String ROUTES_PROPERTY_KEY = "Routes";
  public static final String ARCHIVE_PROPERTY_KEY = "Archive";
  public static final String NOTES_PROPERTY_KEY   = "Notes";
  public static final String USER_NAME_PROPERTY_KEY = "UserName";
  public static final String PRIORITY_PROPERTY_KEY = "Priority";

  /**
   * The following define the items that exist in the information section of
   * each communication point.
   * <ul>
   * <li>FACTORY_CLASS_PROPERTY_KEY - The class used to produce communication
   *                                  points of a particular type.
   * <li>TYPE_PROPERTY_KEY - The type of a communication point.
   * <li>CONNECTION_STATE_PROPERTY_KEY - The current state of the communication
   *                                     point.
   * <li>STATE_PROPERTY_KEY - The active state of the communication point.
   * <li>CONFIGURATION_PROPERTY_KEY - These are the arguments used to
   *                                  initialised the communication point.
   * </ul>
   */
  public static final String FACTORY_CLASS_PROPERTY_KEY ="FactoryClass";
  public static final String TYPE_PROPERTY_KEY = "Type";
  public static final String CONNECTION_STATE_PROPERTY_KEY =
                               "ConnectionState";
  public static final String STATE_PROPERTY_KEY = "State";
  public static final String CONFIGURATION_PROPERTY_KEY = "Configuration";


  /**
   * The following define the factory class information
   * <ul>
   * <li>CLASS_PROPERTY_KEY - The class used to produce communication
   *                                  points of a particular type.
   * <li>PROPERTY_LIST_PROPERTY_KEY - the list of parms for this class.
   * </ul>
   */
  public static final String CLASS_PROPERTY_KEY = "Class";
  public static final String PROPERTY_LIST_PROPERTY_KEY = "PropertyList";
  public static final String ICON_PROPERTY_KEY = "Icon";
  public static final String SMALL_ICON_PROPERTY_KEY = "SmallIcon";
  public static final String TOOLBAR_PROPERTY_KEY = "Toolbar";

  /**
   * Defines for the communication point properties
   */
  public static final String COMMUNICATION_POINT_KIND_KEY = "Kind";
  public static final String COMMUNICATION_POINT_SINGLE_CONNECTION_KEY = "SingleConnlag";

  /**
   * The following define the message selector used by the filters
   * and routes properties.
   * <ul>
   * <li>DESTINATION_PROPERTY_KEY - The name of the field that holds
   *                                the destination of the message.
   * <li>MESSAGE_NAME_AS_FIELD - Allows the logic to look for
   *                             the name of the message instead of
   *                             a SelectorValue.
   * <li>NEXT_FILTER_LIST_PROPERTY_KEY - The list of filters to be
   *                                     used if the SelectorValue is
   *                                     matched.
   * <li>MATCH_SELECTORS_PROPERTY_KEY - The selector name which is the
   *                                    name of a field in the message.
   * <li>MATCH_VALUES_PROPERTY_KEY -  The list of selector values which
   *                                  correspond to the selectors.
   * <li>NO_MATCH_FILTER_PROPERTY_KEY - The filter to use if no conditions
   *                                    match.
   *  </ul>
   */
  public static final String MESSAGE_NAME_AS_FIELD = "<MessageName>";

  public static final String NEXT_FILTER_LIST_PROPERTY_KEY =
                               "EncoreFilterList";
  public static final String FAILED_FILTER_PROPERTY_KEY =
                               "FailedFilter";
  public static final String MATCH_SELECTORS_PROPERTY_KEY =
                               "MatchSelectors";
  public static final String MATCH_PROPERTIES_PROPERTY_KEY =
                               "MatchProperties";
  public static final String MATCH_VALUES_PROPERTY_KEY =
                               "MatchValues";
  public static final String NO_MATCH_FILTER_PROPERTY_KEY =
                               "NoMatchFilter";

  /**
   * The following identify the different structures that can be
   * requested when loading a definition.
   */
  public static final int MAP_ROUTES                   = 1;
  public static final int MAP_FILTERS                  = 2;
  public static final int MAP_FILTER_TYPES             = 3;
  public static final int MAP_COMM_POINTS              = 4;
  public static final int MAP_COMM_POINT_INFOS         = 5;
  public static final int MAP_COMM_POINT_TYPES         = 6;
  public static final int MAP_FILTER_FACTORIES         = 7;
  public static final int MAP_COLLECTOR_TYPES          = 8;


  /**
   * Defines for keys contained in SME messages.
   */
  public final static String DEFINITIONNAME = "DefinitionName";
  public final static String MESSAGENAME = "MessageName";
  public final static String REPLY_TO_VALUES = "ReplyTo";
  public final static String SENDER_VALUES = "Sender";
  public static final String SENDER_MESSAGEID = "SenderMessageID";
  public static final String RESPONSE_MESSAGEID = "ResponseMessageID";
  public static final String RESPONSE_CODES = "ResponseCode";
  public final static String TRACKINGID = "TrackingID";
  public static final String TRACKEVENTCODE_PROPERTY_KEY = "EventCode";
  public static final String RESPONSETO_TRACKINGID = "ResponseToTrackingID";

  public static final String TRACKING_ID = "MessageTrackingID";
  public static final String RESPONSE_TO_TRACKING_ID = "ResponseToTrackingID";
  public static final String TRACKING_EVENT_CODE = "EventCode";
  public static final String TRACKING_ID_V2 = "MessageTrackingId_v2";

  /**
   * Defines the types of acks that we will send and recognise.
   */
  public final static int ACK_TYPE_FIRST = 300;

  public final static int ACK_TYPE_ACK = ACK_TYPE_FIRST;

  public final static int ACK_TYPE_NACK = ACK_TYPE_FIRST + 1;

  public final static int ACK_TYPE_ERROR = ACK_TYPE_FIRST + 2;

  public final static int ACK_TYPE_UNKNOWN = ACK_TYPE_FIRST + 3;

  public final static int ACK_TYPE_NOT_SPECIFIED = ACK_TYPE_FIRST + 4;

  public final static int ACK_TYPE_LAST = ACK_TYPE_NOT_SPECIFIED;

  public final static String[] ACKTYPE_NAMES = { "",
                                           "NACK",
                                         "ERROR",
                                           "UNKNOWN",
                                         "Not Specified"
                                         };


}
