/*
 * Exception for the mapper classes that carries a message plus either a cause or a list of parsing
 * errors.
 */
package com.welsavel.mapper;

import com.welsavel.rhapsody.util.NestedException;

import java.util.LinkedList;

/**
* Exceptions raised by Welsavel mapper classes
**/

public class  MapperException extends NestedException
{

  /**
   * Set only by the message-and-list constructor, so getParsingErrors returns null otherwise.
   */
  private LinkedList parsingErrors=null;

  static int stopFlag;



public MapperException()
{
        super();
}

public MapperException(
   String msg)
{
  super(msg);
}

public MapperException(
   String msg,
   Throwable ex)
{
   super(msg,ex);
}


public MapperException(
   String msg,
   LinkedList errors)
{
   super(msg);
   parsingErrors = errors;
}

public LinkedList getParsingErrors()
{
   return parsingErrors;
}

}
