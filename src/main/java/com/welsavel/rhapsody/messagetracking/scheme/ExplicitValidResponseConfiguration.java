package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.Iterator;

/**
* <p>
* {@link ExplicitTrackedMessageConfiguration} implementation that wraps
* an existing ExplicitTrackedMessageConfiguration and indexes the valid
* response message types. 
* </p>
*/
class ExplicitValidResponseConfiguration
  extends ValidResponseConfiguration
  implements ExplicitTrackedMessageConfiguration 
{
  private final ExplicitTrackedMessageConfiguration configuration2;

  public ExplicitValidResponseConfiguration
  (
    final ExplicitTrackedMessageConfiguration configuration
  ) 
  {
    super(configuration);
    configuration2 = configuration;
  }     //    ExplicitValidResponseConfiguration Constructor

  public void setTrackedMessages(Iterator trackedMessages)
  {
    throw new UnsupportedOperationException();
  }

  public Iterator getTrackedMessages()
  {
    return configuration2.getTrackedMessages();
  }
}
