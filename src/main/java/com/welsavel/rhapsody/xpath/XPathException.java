package com.welsavel.rhapsody.xpath;

import com.welsavel.rhapsody.util.NestedException;

import java.util.LinkedList;

/**
 * A general exception indicating that an error has been encountered 
 * while dealing with XPath.
 */
public class XPathException extends NestedException{
   /**
    * List of parsing errors accompanying this exception. Only set by the
    * constructor taking a list; getParsingErrors() is used to extract it.
    */
   private LinkedList                 parsingErrors     = null;
   /**
    * Construct an XPathException without a text message.
    */
   public XPathException(){
      super();
   }

   /**
    * Construct an XPathException with explicit text message.
    * 
    * @param message detailed text description of the exception
    */
   public XPathException(String message){
      super(message);
   }

   /**
    * Construct an XPathException with explicit text message and a nested 
    * exception.
    * 
    * @param message detailed text description of the exception
    * @param e the nested (ie. underlying) exception
    */
   public XPathException(String message, Throwable e){
      super(message, e);
   }

   /**
    * Construct an XPathException with explicit text message and a list of 
    * parsing errors.
    * 
    * @param message detailed text description of the exception
    * @param list a list of parsing errors.
    */
   public XPathException(String message, LinkedList list){
      super(message);
      parsingErrors = list;
   }

   public LinkedList getParsingErrors(){
      return parsingErrors;
   }

} // XPathException
