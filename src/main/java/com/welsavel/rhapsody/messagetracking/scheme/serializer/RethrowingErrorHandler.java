/*
 * A Xerces XNI error handler that throws every reported problem back to the parser's caller, so
 * parsing stops at the first issue of any severity instead of being logged and skipped.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;

class RethrowingErrorHandler implements XMLErrorHandler
{
   private final SchemeConfigurationDOM configurationDom;
   
   RethrowingErrorHandler(SchemeConfigurationDOM configurationDom)
   {
      this.configurationDom = configurationDom;
   }
   public void error(String domain, String key, XMLParseException exception) throws XNIException
   {
      throw exception;
   }

   public void fatalError(String domain, String key, XMLParseException exception) throws XNIException
   {
      throw exception;
   }

   /**
    * Warnings are thrown too, so even a non-fatal problem aborts the parse; XMLParseException is
    * itself an XNIException, which is why it fits the throws clause.
    */
   public void warning(String domain, String key, XMLParseException exception) throws XNIException
   {
      throw exception;
   }

}
