/*
 * Turns SAX parser callbacks into Orion mapper Error entries appended to a list the caller
 * supplies, so parse problems sit with the other mapper errors; error and fatalError also set a
 * flag that callers read through ErrorsOccurred.
 */
package com.welsavel.mapper;

import java.util.LinkedList;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** SAX error handler that records parse problems as Orion mapper errors. */

class SaxErrorHandler implements ErrorHandler
{

  protected LinkedList m_pErrors      ;
  /**
   * Set only by error and fatalError; warnings are recorded in the list but leave it false.
   */
  protected boolean    m_blErrOccurred= false ;


  public SaxErrorHandler(
    LinkedList pErrs)

  {
    this.m_pErrors = pErrs  ;
  }

  public boolean ErrorsOccurred()
  {
     return this.m_blErrOccurred
     ;
  }

  public void error(
    SAXParseException e)

    throws SAXException

  {
    m_blErrOccurred = true;

    // The three handlers pass the same values except the fourth, which is 1 here, 2 in fatalError
    // and 0 in warning; none rethrows the exception.
    this.m_pErrors.addLast(
      new com.orion.mapper.Error(
        e.getMessage()
        ,""
        ,2
        ,1
        ,5001)
    )
    ;
  }


  public void fatalError(
    SAXParseException e)

    throws SAXException

  {
    m_blErrOccurred = true;

    this.m_pErrors.addLast(
      new com.orion.mapper.Error(
        e.getMessage()
        ,""
        ,2
        ,2
        ,5001)
    )
    ;
  }


  public void warning(
    SAXParseException e)

    throws SAXException

  {
    this.m_pErrors.addLast(
      new com.orion.mapper.Error(
        e.getMessage()
        ,""
        ,2
        ,0
        ,5001)
    )
    ;
  }

}
