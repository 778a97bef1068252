package com.welsavel.rhapsody.core;

/**
 * <p>Indicates that the implementing class can be queried for communication point existence.</p>
 *
 */
public interface CommunicationPointHolder {
  /**
   * Determine if a communication point exists.
   *
   * @return <code>true</code> if a communication point with the specified communication point ID
   * exists in this object.
   */
  public boolean communicationPointExists(String commPointID);
}
