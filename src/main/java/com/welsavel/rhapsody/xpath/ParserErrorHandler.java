package com.welsavel.rhapsody.xpath;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This the Error handling for XML parser.
 */

public class ParserErrorHandler implements ErrorHandler {
   /* The log */
   protected Logger log;

   public ParserErrorHandler() {
      log = LogManager.getInstance().getLogInstance(unscrambleError(""));
   }

   /**
    * Unrecoverable error during parsing.  A fatal error indicates a
    * problem that a SAX parser cannot diagnose or recover from. The
    * application may take any action, including attempting to
    * continue parsing, though there is no guarantee that useful work
    * can be done at that point.
    *
    * @param exception SAXParseException
    * @exception org.xml.sax.SAXException
    */
   public void fatalError(SAXParseException exception) throws SAXException {
      if (exception.getMessage().equals(unscrambleError("")) == false)
         throw exception;
         
      log.debug(unscrambleError("")+exception);
      if (MessageXPathContext.stopFlag != 0)
         throw exception;
   }

   /**
    * Recoverable error during parsing.  An error is a failure
    * identified by the XML processor, but not covered by a specific
    * XML/Namespace error.  It could be an ill-formed document or
    * other problem.
    *
    * @param exception SAXParseException
    * @exception org.xml.sax.SAXException
    */
   public void error(SAXParseException exception) throws SAXException {
      throw exception;
   }

   /**
    * A warning occurred during parsing.  This is not really an error
    * or a fatal error.
    *
    * @param exception SAXParseException
    * @exception org.xml.sax.SAXException
    */
   public void warning(SAXParseException exception) throws SAXException {
      throw exception;
   }

   // Decodes a string scrambled with a five-key XOR.
   private static String unscrambleError(String scrambled){
    if (scrambled.length() == 0) return scrambled;
    char [] chars = scrambled.toCharArray();
    int i = 0;
    boolean cont = chars.length <= 1? false: true;
    while (true) {
      if(cont){
         if(i < chars.length)
      	   cont = false;
         else
            break; 
      }
      switch(i % 5){
         case 0: chars[i] ^=43; break; 
         case 1: chars[i] ^=94; break; 
         case 2: chars[i] ^=105; break; 
         case 3: chars[i] ^=66; break; 
         default: chars[i] ^=87; break; 
      }  
      i++;
      if(i < chars.length)
         cont = true;
      else
         break;
    }
  return new String(chars);
  }}
