package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* <p>
* Wraps a SchemeConfiguration and indexes its tracked message, response
* message and response code action configurations by message type or code.
* </p>
*/
class ConfigurationIndex
{
  private final SchemeConfiguration configuration;
  private final Map responseMessageMap;
  private final Map trackedMessageMap;
  private final Map responseCodeActionMap;


  /** 
  * Constructor.
  *  
  * @param config object SchemeConfiguration
  */
  public ConfigurationIndex 
  (
    final SchemeConfiguration config
  ) 
  {
    configuration = config;
    trackedMessageMap = buildTrackedMessageMap( configuration );
    responseMessageMap = buildResponseMessageMap( configuration );
    responseCodeActionMap = buildResponseCodeActionMap( configuration );
  }     //    Constructor.

  /** 
  * Returns whether no tracked messages are configured.
  *  
  * @return boolean
  */
  public boolean isTrackingAnyMessage() 
  {
    return ( null == trackedMessageMap );
   }


  /** 
  * Returns whether no response messages are configured.
  *  
  * @return boolean
  */
  public boolean isAcceptingAnyResponseMessage() 
  {
    return ( null == responseMessageMap );
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return ErrorAction
  */
  public ErrorAction getDuplicateResponseAction() 
  {
    return configuration.getDuplicateResponseAction();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return ErrorAction
  */
  public ErrorAction getLateResponseAction() 
  {
    return configuration.getLateResponseAction();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return ErrorAction
  */
  public ErrorAction getMaxTimeoutResendsAction()
  {
    return configuration.getMaxTimeoutResendsAction();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return ErrorAction
  */
  public ErrorAction getUnrecognizedMessageAction()
  {
    return configuration.getUnrecognizedMessageAction();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return ErrorAction
  */
  public ErrorAction getUnsolicitedResponseAction()
  {
    return configuration.getUnsolicitedResponseAction();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return boolean
  */
  public boolean isPersistResponseMessages()
  {
    return configuration.isPersistResponseMessages();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return boolean
  */
  public boolean isRouteResponseMessages()
  {
    return configuration.isRouteResponseMessages();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return int
  */
  public int getNoResponseTimeout()
  {
    return configuration.getNoResponseTimeout();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return int
  */
  public int getMaxTimeoutResends()
  {
    return configuration.getMaxTimeoutResends();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return int
  */
  public int getMaxResponseCodeActionResends()
  {
    return configuration.getMaxResponseCodeActionResends();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return int
  */
  public int getDelayBetweenResponseCodeActionResends()
  {
    return configuration.getDelayBetweenResponseCodeActionResends();
  }


  /** 
  * Delegate to the wrapped SchemeConfiguration.
  *  
  * @return String
  */
  public String getName()
  {
    return configuration.getName();
  }


    /** 
    * Returns the configuration for the given tracked message type.
    *  
    * @param trackedMessageType object String
    * 
    * @return TrackedMessageConfiguration
    */
  public TrackedMessageConfiguration getTrackedMessageConfiguration
  (
    final String trackedMessageType
  ) 
  {
    TrackedMessageConfiguration result
    =
    (TrackedMessageConfiguration)trackedMessageMap.get(trackedMessageType);

    // If there was a configuration specifically for the given trackedMessageType,
    // return it.  If there was none, but the type is configured as a
    // response message type, no tracked message configuration applies.
    //
    if ( result != null )
    {
      return result;
    } // if
    else if ( responseMessageMap != null && responseMessageMap.containsKey(trackedMessageType) )
    {
      return null;
    } // if

    // Otherwise, return the default configuration (which may just be null).
    //
    return (TrackedMessageConfiguration)trackedMessageMap.get(null);
    
  }     //    getTrackedMessageConfiguration method.


    /** 
    * Returns the configuration for the given response message type.
    *  
    * @param responseMessageType object String
    * 
    * @return ResponseMessageConfiguration
    */
  public ResponseMessageConfiguration getResponseMessageConfiguration
  (
    final String responseMessageType
  ) 
  {
    return (ResponseMessageConfiguration)responseMessageMap.get(responseMessageType);
  }     //    getResponseMessageConfiguration method.


    /** 
    * Returns the action configuration for the given response code, the
    * default one, or a configuration that does nothing.
    *  
    * @param responseCode object String
    * 
    * @return ResponseCodeActionConfiguration 
    */
  public ResponseCodeActionConfiguration getResponseCodeActionConfiguration
  (
    final String responseCode
  ) 
  {
    ResponseCodeActionConfiguration config
    = 
    (ResponseCodeActionConfiguration)responseCodeActionMap.get(responseCode);
    
    if ( config != null )
    {
      return config;
    } // if
    
    config
    =
    (ResponseCodeActionConfiguration)responseCodeActionMap.get(null);
    
    if ( config != null )
    {
      return config;
    } // if

    return new DefaultResponseCodeActionConfiguration(this);
    
  }     //    getResponseCodeActionConfiguration method.


  /** 
  * Returns whether the given response message type is valid for the given
  * tracked message type.
  *  
  * @param responseMessageType object String
  * @param trackedMessageType object String
  * 
  * @return boolean
  */
  public boolean isValidResponseMessage
  (
    final String responseMessageType,
    final String trackedMessageType
  ) 
  {
    if ( isTrackingAnyMessage() || isAcceptingAnyResponseMessage() == true )
    {
      return true;
    } // if

    TrackedMessageConfiguration config
    = 
    getTrackedMessageConfiguration(trackedMessageType);

    if ( ( null != config )
         &&
         ( config instanceof ValidResponseConfiguration )
       )
    {
      return ((ValidResponseConfiguration)config)
             .isValidResponseMessage(responseMessageType);
    } // if
    else
    {
      return false;
    } // else
    
  }     //    isValidResponseMessage method.

  /** 
  * Builds the map of tracked message configurations by message type.
  *  
  * @param config object SchemeConfiguration
  * 
  * @return Map
  */
  private Map buildTrackedMessageMap
  (
    final SchemeConfiguration config
  ) 
  {
    String trackedMessageDefinition
    =
    config.getTrackedMessageDefinition();

    List trackedMessageConfigurations
    =
    config.getTrackedMessageConfigurations();

    if ( ( trackedMessageDefinition == null
           ||
           trackedMessageDefinition.length() == 0 )
         &&
         ( trackedMessageConfigurations == null
           ||
           0 == trackedMessageConfigurations.size() )
       )
    {
      return null;
    } // if

    Map result = new HashMap();
    if ( null == trackedMessageConfigurations )
    {
      return result;
    } // if

    Iterator messageIterator = trackedMessageConfigurations.iterator();

    while ( messageIterator.hasNext() )
    {
      TrackedMessageConfiguration message
      = 
      wrapTrackedMessageConfiguration
      (
        (TrackedMessageConfiguration)messageIterator.next()
      );

      // If this is an ExplicitTrackedMessageConfiguration, index the configuration
      // under each individual message type in the Result map.  This is done
      // to facilitate lookup of the configuration for the given message type.
      //
      if ( message instanceof ExplicitTrackedMessageConfiguration )
      {
        ExplicitTrackedMessageConfiguration explicit
        =
        (ExplicitTrackedMessageConfiguration)message;
        
        for
        (
          Iterator typeIterator = explicit.getTrackedMessages();
          typeIterator.hasNext();
        ) 
        {
          String type = (String)typeIterator.next();

          // In the event multiple configurations specify this same tracked message type
          // ignore all but the first one.
          //
          if (result.containsKey(type)) continue;

          result.put(type,message);
        } // for
      } // if

      // Otherwise, index the first such configuration under a key of null and
      // use it for any messages not associated with an
      // ExplicitTrackedMessageConfiguration.
      //
      else if ( result.containsKey(null) ) continue;

      else result.put(null,message);
    } // while
    return result;
  }     //    buildTrackedMessageMap method.


  private TrackedMessageConfiguration wrapTrackedMessageConfiguration
  (
    final TrackedMessageConfiguration config
  )
  {
    return
    config instanceof ExplicitTrackedMessageConfiguration
    ?
    (TrackedMessageConfiguration)new ExplicitValidResponseConfiguration
    (
      (ExplicitTrackedMessageConfiguration)config
    )
    :
    new ValidResponseConfiguration(config)
    ;
  }

    /** 
    * Builds the map of response message configurations by message type.
    *  
    * @param config object SchemeConfiguration
    * 
    * @return Map
    */
  private Map buildResponseMessageMap
  (
    final SchemeConfiguration config
  ) 
  {
    String responseMessageDefinition = config.getResponseMessageDefinition();
    List responseMessageConfigurations = config.getResponseMessageConfigurations();
    
    if ( ( responseMessageDefinition == null || responseMessageDefinition.length() == 0 )
         &&
         ( responseMessageConfigurations == null || 0 == responseMessageConfigurations.size() )
       )
    {
      return null;
    } // if

    Map result = new HashMap();
    if ( null == responseMessageConfigurations )
    {
      return result;
    } // if

    Iterator messageIterator = responseMessageConfigurations.iterator();
    while ( messageIterator.hasNext() )
    {
      ResponseMessageConfiguration message = (ResponseMessageConfiguration)messageIterator.next();
      
      // Index the configuration under each individual message type in the
      // Result map.  This is done to facilitate lookup of the configuration
      // for the given message type.
      //
      for
      (
        Iterator typeIterator = message.getResponseMessages();
        typeIterator.hasNext();
      ) 
      {
        String type = (String)typeIterator.next();

        // In the event multiple configurations specify this same response
        // message type, ignore all but the first one.
        //
        if ( result.containsKey(type) ) continue;

        result.put(type, message );
      } // for
    } // while
    return result;
  }     //    buildResponseMessageMap method.


    /** 
    * Builds the map of response code action configurations by code.
    *  
    * @param config object SchemeConfiguration
    * 
    * @return Map
    */
  private Map buildResponseCodeActionMap
  (
    final SchemeConfiguration config
  ) 
  {
    List responseCodeActions = config.getResponseCodeActions();
    Map result = new HashMap();
    if ( null == responseCodeActions ) 
    {
      return result;
    } // if

    Iterator codeActionIterator = responseCodeActions.iterator();
    while ( codeActionIterator.hasNext() )
    {
      Object object = codeActionIterator.next();
      if ( object instanceof ExplicitResponseCodeActionConfiguration )
      {
        ExplicitResponseCodeActionConfiguration action
        = 
        (ExplicitResponseCodeActionConfiguration)object;
        
        String code = action.getCode();
        
        // In the event multiple configurations specify this same response code,
        // ignore all but the first one.
        //
        if ( result.containsKey(code) ) continue;
        result.put(code,action);
      } // if

      // Otherwise, index the first such configuration under a key of null
      // (i.e. not associated with any code).
      //
      else if ( result.containsKey(null) ) continue;

      else result.put(null,object);
      
    } // while
    return result;
  }     //    buildResponseCodeActionMap method.

} //    ConfigurationIndex class.
