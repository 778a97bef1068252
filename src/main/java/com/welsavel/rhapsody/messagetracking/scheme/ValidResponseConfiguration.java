/*
 * Wraps a tracked message configuration as a read-only view and builds the set of valid response
 * types once, in the constructor, so isValidResponseMessage is a single set lookup. The other
 * getters delegate to the wrapped configuration, and every setter throws
 * UnsupportedOperationException. A null set stands for accepting any response type.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* <p>
* {@link TrackedMessageConfiguration} implementation that wraps an
* existing TrackedMessageConfiguration and indexes the valid response
* message types. 
* </p>
*/
class ValidResponseConfiguration
  implements TrackedMessageConfiguration 
{


  private final TrackedMessageConfiguration configuration;
  /**
   * Null when the wrapped configuration accepts any response. Otherwise it holds the non-null
   * types from its valid list, and may be empty.
   */
  private final Set validResponseMessages;

  public ValidResponseConfiguration
  (
    final TrackedMessageConfiguration configuration
  ) 
  {
    this.configuration = configuration;
    // The set is built here only, so lookups reflect the wrapped list's contents at construction.
    this.validResponseMessages = buildValidResponseMessages( configuration );
  }     //    ValidResponseConfiguration Constructor.
  
  public void setMessageControlIdFields(List messageControlIdFields)
  {
    throw new UnsupportedOperationException();
  }


  public List getMessageControlIdFields()
  {
    return configuration.getMessageControlIdFields();
  }


  public void setAcceptAnyResponseMessage(boolean acceptAnyResponseMessage)
  {
    throw new UnsupportedOperationException();  
  }


  public boolean isAcceptAnyResponseMessage()
  {
    return configuration.isAcceptAnyResponseMessage();
  }


  public void setValidResponseMessages(List validResponseMessages)
  {
    throw new UnsupportedOperationException();  
  }


  public List getValidResponseMessages()
  {
    return configuration.getValidResponseMessages();
  }

  public boolean isValidResponseMessage
  (
    final String type
  ) 
  {
    // Example: with valid list [ACK, NAK], ACK gives true and ADT gives false. With accept-any
    // set, every type gives true.
    return
    (
      null == validResponseMessages
      ?
      true
      :
      validResponseMessages.contains(type)
    );
  }     //    isValidResponseMessage method


  private static Set buildValidResponseMessages
  (
    final TrackedMessageConfiguration configuration
  ) 
  {
    if ( configuration.isAcceptAnyResponseMessage() )
    {
      return null;
    } // if

    Set result = new HashSet();
    List valid = configuration.getValidResponseMessages();
    // A missing list yields an empty set, so every lookup returns false, unlike the accept-any
    // case.
    if ( null == valid )
    {
      return result;
    } // if

    for
    (
      Iterator iterator = valid.iterator();
      iterator.hasNext();
    ) 
    {
      String type = (String)iterator.next();
      // Null entries are dropped, so a null type is only valid when any response is accepted.
      if ( type == null )
      {
        continue;
      } // if
      result.add(type);
    } // for
    return result;
  }     //    buildValidResponseMessages method

}
