/*
 * Names every admin command as a String constant, grouped by the area it acts on. Fields in an
 * interface are implicitly public, static and final, and because these are compile-time constants
 * their values are copied into each class that uses them. A changed value therefore takes effect
 * only after those classes are recompiled.
 */
package com.welsavel.rhapsody.admin;

/**
 * Commands.java
 *
 */


/**
 * Enumeration of all the supported admin commands for the Master Socket
 */
public interface Commands {


    /************************** Engine level commmands */
    static final public String GET_ROUTES = "";
    static final public String GET_ENGINE_PROPERTY_NAMES = "";
    static final public String GET_ENGINE_PROPERTY = "";
    static final public String SET_ENGINE_PROPERTY = "";

    /************************* Filter Commands ********* */
    static final public String GET_ALL_ICONS = "";
    static final public String MAKE_FILTER = "";
    static final public String DELETE_FILTER = "";
    static final public String START_FILTER = "";
    static final public String HALT_FILTER = "";
    static final public String CONFIGURE_FILTER = "";
    static final public String GET_FILTER_PROPERTY_NAMES = "";
    static final public String GET_FILTER_PROPERTY = "";
    static final public String GET_FILTER_INFO = "";
    static final public String SET_FILTER_PROPERTY = "";

    /************************** Route Commands ********** */
    static final public String MAKE_ROUTE = "";
    static final public String DELETE_ROUTE = "";
    static final public String START_ROUTE = "";
    static final public String HALT_ROUTE = "";
    static final public String GET_ROUTE_PROPERTY_NAMES = "";
    static final public String GET_ROUTE_PROPERTY = "";
    static final public String SET_ROUTE_PROPERTY = "";
    static final public String RESET_MESSAGE_COUNT= "";
    static final public String GET_MESSAGE_COUNT = "";
    static final public String GET_ALL_MESSAGE_COUNTS = "";
    static final public String GET_FILTERS_FOR_ROUTE = "";
    static final public String GET_FIRST_FILTER_ON_ROUTE = "";
    static final public String SET_FIRST_FILTER_ON_ROUTE = "";
    static final public String CLEAR_FIRST_FILTER_ON_ROUTE = "";
    static final public String GET_INPUT_COMM_POINTS_FOR_ROUTE = "";
    static final public String ADD_INPUT_COMM_POINT_FOR_ROUTE = "";
    static final public String REMOVE_INPUT_COMM_POINT_FOR_ROUTE = "";
    static final public String GET_OUTPUT_COMM_POINTS_FOR_ROUTE = "";
    static final public String ADD_OUTPUT_COMM_POINT_FOR_ROUTE = "";
    static final public String REMOVE_OUTPUT_COMM_POINT_FOR_ROUTE = "";
    static final public String SET_COMM_POINTS_FOR_ROUTE = "";
    static final public String GET_COMM_POINTS = "";
    static final public String GET_COLLECTOR_TYPE_PROPERTY = "";

    /************************** Filter Type Commands*********** */
    static final public String GET_FILTER_TYPES = "";
    static final public String GET_FILTER_TYPE_PROPERTY_NAMES = "";
    static final public String GET_FILTER_TYPE_PROPERTY = "";
    static final public String SET_FILTER_TYPE_PROPERTY = "";


    /************************** Comm Point Type Commands********** */
    static final public String GET_COMM_POINT_TYPES = "";
    static final public String GET_COMM_POINT_TYPE_PROPERTY_NAMES = "";
    static final public String GET_COMM_POINT_TYPE_PROPERTY = "";
    static final public String SET_COMM_POINT_TYPE_PROPERTY = "";

    /************************** Comm Point Commands************* */
    static final public String MAKE_COMM_POINT = "";
    static final public String DELETE_COMM_POINT = "";
    static final public String START_COMM_POINT = "";
    static final public String HALT_COMM_POINT = "";
    static final public String CONFIGURE_COMM_POINT = "";
    static final public String GET_COMM_POINT_PROPERTY_NAMES = "";
    static final public String GET_COMM_POINT_PROPERTY = "";
    static final public String GET_COMM_POINT_INFO = "";
    static final public String SET_COMM_POINT_PROPERTY = "";


    /**************************** Permissions Commands ********** */
    static final public String GET_TOTAL_WRITE_PERMISSION = "";
    static final public String GET_FILTER_TYPES_WRITE_PERMISSION = "";
    static final public String GET_ROUTE_WRITE_PERMISSION = "";
    static final public String GET_COMM_POINT_WRITE_PERMISSION = "";
    static final public String GET_COMM_POINT_TYPES_WRITE_PERMISSION = "";

    /**
     * Each release constant pairs with the get constant of the same kind above it.
     */
    static final public String RELEASE_TOTAL_WRITE_PERMISSION = "";
    static final public String RELEASE_FILTER_TYPES_WRITE_PERMISSION = "";
    static final public String RELEASE_ROUTE_WRITE_PERMISSION = "";
    static final public String RELEASE_COMM_POINT_WRITE_PERMISSION = "";
    static final public String RELEASE_COMM_POINT_TYPES_WRITE_PERMISSION = "";


    /**************************** Startup/Shutdown Commands **************************/
    static final public String SAVE_FILTER_MANAGER_CONFIG = "";
    static final public String LOAD_FILTER_MANAGER_CONFIG = "";
    static final public String GET_FILTER_MANAGER_CONFIG = "";

    static final public String GET_CONFIG_FILES = "";
    static final public String UPLOAD_CONFIG_FILE = "";
    static final public String RENAME_CONFIG_FILE = "";
    static final public String DOWNLOAD_CONFIG_FILE = "";
    static final public String DELETE_CONFIG_FILE = "";
    static final public String LAST_MODIFIED_CONFIG_FILE = "";
    static final public String RELOAD_MODULES_CUSTOM_LIBS = "";

    static final public String VIEW_FILTER_LOG = "";

    /*************************** Session Commands *************************************/
    static final public String HELP_COMMAND = "";
    static final public String START_COMMAND_SOURCE = "";
    static final public String GET_SESSION_ID = "";
    static final public String SET_SESSION_TIMEOUT = "";

    /************************** Event Commands*********** */
    static final public String FIRE_EVENT = "";


    /************************** User Database Management Commands ********** */
    static final public String GET_USER_DATABASE = "";
    static final public String GET_USERS = "";
    static final public String GET_ROLES = "";
    static final public String GET_COMMANDS = "";
    static final public String GET_ROLES_FOR_USER = "";
    static final public String GET_COMMANDS_FOR_ROLE = "";
    static final public String ADD_USER = "";
    static final public String SET_PASSWORD = "";
    static final public String SET_PASSWORD_FOR_USER = "";
    static final public String ADD_ROLE_FOR_USER = "";
    static final public String ADD_COMMAND_FOR_USER = "";
    static final public String ADD_COMMAND_FOR_ROLE = "";
    static final public String REMOVE_USER = "";
    static final public String REMOVE_ROLE_FOR_USER = "";
    static final public String REMOVE_COMMAND_FOR_USER = "";
    static final public String REMOVE_COMMAND_FOR_ROLE = "";


    /************************** Queue Management Commands ********** */
    public static final String GET_EVENTS = "";
    public static final String BROWSE_QUEUE = "";
    public static final String GET_STORED_MESSAGE = "";
    public static final String RESEND_MESSAGE = "";
    public static final String RESEND_CHANGED_MESSAGE = "";
    public static final String DELETE_MESSAGE = "";
    public static final String DELETE_RESENT_MESSAGE = "";
    public static final String UNDELETE_MESSAGE = "";
    public static final String HOLD_MESSAGE = "";
    public static final String RELEASE_MESSAGE = "";
    public static final String RELEASE_CHANGED_MESSAGE = "";

    /************************** Message Definition Commands **************** */
    public static final String ADD_DEFINITION = "";
    public static final String DELETE_DEFINITION = "";
    public static final String DELETE_ALL_DEFINITIONS = "";
    public static final String REPLACE_DEFINITION = "";
    public static final String GET_DEFINITION_CONFIG = "";
    public static final String CHECK_IN_DEFINITION = "";
    public static final String CHECK_OUT_DEFINITION = "";
    public static final String UNDO_CHECK_OUT_DEFINITION = "";
    public static final String CLEAR_CHECK_OUT_DEFINITION = "";

    /**
     * The route property and route definition commands are grouped with the message definitions,
     * not with the route commands.
     */
    public static final String DEFINE_PROPERTY_FOR_ROUTE = "";
    public static final String DELETE_DEFINED_PROPERTY_FROM_ROUTE = "";

    public static final String ADD_DEFINITION_TO_ROUTE = "";
    public static final String DELETE_DEFINITION_FROM_ROUTE = "";

    /************************** Message Tracking Commands **************** */
    public static final String ADD_ROUTE_TO_TRACK = "";
    public static final String DELETE_ROUTE_TO_TRACK = "";

    public static final String ADD_RESPONSEMSGTOTRACK_FOR_ROUTE = "";
    public static final String REMOVE_RESPONSEMSGTOTRACK_FOR_ROUTE = "";

    public static final String ADD_OUTGOINGMSGTOTRACK_FOR_ROUTE = "";
    public static final String REMOVE_OUTGOINGMSGTOTRACK_FOR_ROUTE = "";

    public static final String MODIFY_MESSAGE_TRACKING_PROPERTY_FOR_ROUTE = "";
    public static final String MODIFY_MESSAGE_TRACKING_PROPERTY_FOR_SYSTEM = "";

    public static final String START_MESSAGE_TRACKING_MANAGER = "";
    public static final String STOP_MESSAGE_TRACKING_MANAGER = "";

    public static final String ADD_TRACKED_ROUTE_TO_AUTORESENDER= "";
    public static final String REMOVE_TRACKED_ROUTE_FROM_AUTORESENDER = "";

    public static final String ADD_ALL_TRACKED_ROUTES_TO_AUTORESENDER = "";
    public static final String REMOVE_ALL_TRACKED_ROUTES_FROM_AUTORESENDER = "";

    /************************** Message Tracking Scema Commands **************** */
    public static final String GET_SCHEME="";
    public static final String GET_ALL_SCHEMES="";
    public static final String REMOVE_ALL_SCHEMES="";
    public static final String ADD_SCHEME="";
    public static final String REMOVE_SCHEME="";
    public static final String UPDATE_SCHEME="";

    public static final String DELETE_TRACK="";

    /************************** License Commands **************** */
    public static final String UPDATE_LICENSE = "";
    public static final String GET_LICENSE_INFO = "";

    /******************************************** Certificate Commands ***********************/
    public static final String LIST_TRUSTED_CERTS = "";
    public static final String ADD_TRUSTED_CERT = "";
    public static final String DELETE_TRUSTED_CERT = "";
    public static final String GET_TRUSTED_CERT = "";

    public static final String LIST_KEYS = "";
    public static final String ADD_KEY = "";
    public static final String DELETE_KEY = "";
    public static final String GET_KEY = "";
    public static final String GET_KEY_CERT_CHAIN = "";

    public static final String LIST_CRYPTO_KEYS = "";
    public static final String GET_CRYPTO_KEY = "";
    public static final String ADD_CRYPTO_KEY = "";
    public static final String DELETE_CRYPTO_KEY = "";
    public static final String GENERATE_CRYPTO_KEY = "";

    /***************************************** System Variables Commands ***********************/
    public static final String GET_SYSTEM_VARIABLES = "";
    public static final String SET_SYSTEM_VARIABLES = "";
    public static final String GET_SYSTEM_VARIABLES_CONFIG_VALUES = "";
    public static final String SET_SYSTEM_VARIABLES_CONFIG_VALUES = "";

    public static final String HALT_ENGINE_COMMAND = "";

    /***************************************** Database Configuration Commands ************************/
    public static final String GET_DATABASE_CONFIGURATION = "";

    /****************************************** Certificate LDAP Commands ************************/
    public static final String UPDATE_CERTIFICATE_LDAP_INFO = "";
    public static final String GET_CERTIFICATE_LDAP_INFO = "";
}
