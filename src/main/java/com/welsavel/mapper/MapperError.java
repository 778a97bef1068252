package com.welsavel.mapper;

/**
* Description of an error raised during the map.
**/

public class MapperError
{

private	int		type				;
private	int		severity		;
private	String	description ;
private	String 	source			;
private	long 		errorNumber	;

MapperError(
  int     type,
  int     severity,
  String  source,
  String  description,
  long    errorNumber)
{
   this.type         = type;
   this.severity     = severity;
   this.description  = description;
   this.source       = source;
   this.errorNumber  = errorNumber;
}


/** Returns the type of error. */
public int type()
{
  return this.type
  ;
}

/** Returns the severity of error. */
public int severity()
{
  return this.severity
  ;
}

/** Returns the description of the error that occurred. */
public String description()
{
  return this.description
  ;
}

/** The source where the error occurred. */
public String source()
{
  return this.source
  ;
}


/** Error number of the error. */
public long errorNumber()
{
  return this.errorNumber
  ;
}


}
