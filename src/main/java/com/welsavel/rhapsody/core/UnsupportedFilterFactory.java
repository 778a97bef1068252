/*
 * A FilterFactory whose every method, the read-only queries included, throws
 * UnsupportedOperationException. Because that exception is unchecked, none of these methods ever
 * throws the declared RhapsodyException, and callers that catch only RhapsodyException see the
 * unchecked exception propagate.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.filter.Filter;
import com.welsavel.rhapsody.filter.FilterFactory;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;

class UnsupportedFilterFactory implements FilterFactory {

  private final SystemConfiguration owner;

  UnsupportedFilterFactory(SystemConfiguration owner) {
    this.owner = owner;
  }

  public void setFilterClass(Class clazz) {
    throw new UnsupportedOperationException();
  }

  public Class getFilterClass() {
    throw new UnsupportedOperationException();
  }

  public Filter getFilter(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public void releaseFilter(String filterName, Filter filter) {
    throw new UnsupportedOperationException();
  }

  public void createFilter(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public void configureFilter(
      String filterName, Configuration filterConfig,
      ConfigurationContext configContext) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public void startFilter(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public void stopFilter(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public void deleteFilter(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  /**
   * Even the counting and kind queries throw rather than returning zero, so code that checks the
   * number of filters before iterating fails at this call.
   */
  public int getFilterKind(String filterName) throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

  public int getNumberFilters() throws RhapsodyException {
    throw new UnsupportedOperationException();
  }

}
