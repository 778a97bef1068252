package com.welsavel.mapper;

import java.util.ArrayList;

/**
* Collection of Errors that occurred during the Map execution.
* Stores them in an ArrayList.
**/

public class MapperErrors
{

private ArrayList errors;


public MapperErrors()
{
   this.errors = new ArrayList()
   ;
}

/** Returns the number of errors in the collection. */
public int count()
{
  return this.errors.size()
  ;
}

/** Returns the item in the specified position. */
public MapperError item(
  int index)
{
  return (MapperError) this.errors.get( index)
  ;
}

/*package*/ void add(
  MapperError m_error)
{
  this.errors.add( m_error)
  ;
}

}
