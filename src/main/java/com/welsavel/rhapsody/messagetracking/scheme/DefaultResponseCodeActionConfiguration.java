/*
 * Supplies the fallback response code action that
 * ConfigurationIndex.getResponseCodeActionConfiguration creates when neither the code nor a null
 * key is mapped. Every getter returns a fixed do-nothing value: unknown acknowledgement, no
 * operation, no notify and no resend. Every setter throws UnsupportedOperationException.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

/**
* <p>
* Implements a default {@link ResponseCodeActionConfiguration}.
* </p>
*/
class DefaultResponseCodeActionConfiguration
  implements ResponseCodeActionConfiguration 
{
  @SuppressWarnings("FieldCanBeLocal")
  private final ConfigurationIndex scheme;

  DefaultResponseCodeActionConfiguration
  (
    final ConfigurationIndex scheme
  ) 
  {
    this.scheme = scheme;
  }     //    DefaultResponseCodeActionConfiguration Constructor.

  public AcknowledgementType getAcknowledgementType()
  {
    return AcknowledgementType.UNKNOWN;
  }

  public ActionType getAction()
  {
    return ActionType.NO_OPERATION;
  }

  public boolean isNotify()
  {
    return false;
  }

  public boolean isResendOriginal()
  {
    return false;
  }

  /**
   * Rejecting changes keeps the fallback values fixed for every caller that receives one.
   */
  public void setAction(ActionType action)
  {
    throw new UnsupportedOperationException();  
  }

  public void setAcknowledgementType(AcknowledgementType acknowledgementType)
  {
    throw new UnsupportedOperationException();  
  }

  public void setResendOriginal(boolean resend)
  {
    throw new UnsupportedOperationException();
  }

  public void setNotify(boolean notify)
  {
    throw new UnsupportedOperationException();
  }
}
