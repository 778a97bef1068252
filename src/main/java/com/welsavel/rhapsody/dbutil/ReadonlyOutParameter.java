package com.welsavel.rhapsody.dbutil;

/**
 *  A non-writable out parameter whose value is read and stored under the
 *  name of the delegate out parameter.
 */
public class ReadonlyOutParameter extends OutParameter {
  private final OutParameter delegate;


  public ReadonlyOutParameter(OutParameter param, String name, int javaTypeID,
                              IndexedStatement callingStatement) {
    super(name, javaTypeID, callingStatement);
    delegate = param;
    setWritable(false);
  }


  public ReadonlyOutParameter(OutParameter param, String name, String xmlType,
                              IndexedStatement callingStatement) {
    super(name, xmlType, callingStatement);
    this.delegate = param;
    setWritable(false);
  }


  public OutParameter getDelegate() {
    return delegate;
  }
}
