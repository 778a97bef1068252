package com.welsavel.rhapsody.core;

/**
 * <p>Implemented by objects that can provide display name text for an id.</p>
 *
 */
public interface DisplayNameHolder {
  public String displayName(String id);
}
