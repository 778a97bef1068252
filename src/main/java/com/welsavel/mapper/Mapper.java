package com.welsavel.mapper;

import java.util.Iterator;
import java.util.LinkedList;

/**
* This API	allows	the performance	of a	mapping.
*
* The mapper takes an input string, a set of bytes, files or directories
* as input. The results may be retrieved either in a string or a set
* of bytes.
**/


public  class Mapper
{

    // Output Encoding Scheme
    /** The OUTPUT is in the same encoding as the INPUT */
    public final static int SCHEME_SAME_AS_INPUT = 0;
    /** The OUTPUT is in ASCII encoding */
    public final static int SCHEME_ASCII = 1;
    /** The OUTPUT is in UTF8 encoding */
    public final static int SCHEME_UTF8 = 2;
    /** The OUTPUT is in UCS2 encoding */
    public final static int SCHEME_UCS2 = 3;
    /** The OUTPUT is in another encoding */
    public final static int SCHEME_OTHER = 4;


private	com.orion.mapper.Mapper	orion_mapper		;
private	boolean								stop_on_error		;

/* Constructor.  Private.  This class is instantiated via the static factory method instead. */
private Mapper()
{
  this.orion_mapper = new com.orion.mapper.Mapper()
  ;
  //We always disable stopOnError for the Orion component.
  // We then perform the stopOnError action in the Welsavel java code.
  this.orion_mapper.SetStopOnError( false )
  ;
}

public synchronized void cleanup()
{
}


/** This method Loads the definition PID into memory */
public synchronized void loadDefinition(
  String  namePid)

  throws MapperException
{
    if (!this.orion_mapper.LoadDefinition( namePid) )
  {
       throw new MapperException(decryptString(""));
    }
}


/** This method sets the output encoding scheme for the mapper.*/
public synchronized void setOutputEncodingScheme(
  int     scheme,
  String  charset,
  boolean byteSwap)

  throws MapperException
{
  int intRimuScheme = -1
  ;

  switch (scheme)
    {

      case SCHEME_SAME_AS_INPUT:

        intRimuScheme = 0

        ;
        break
      ;

      case SCHEME_UTF8:

        intRimuScheme = 2

        ;
        break
      ;

      case SCHEME_UCS2:

        intRimuScheme = 3

        ;
        break
      ;

      case SCHEME_OTHER:

        intRimuScheme = 4

        ;
        break
      ;

      case SCHEME_ASCII:

        intRimuScheme = 1

        ;
        break
      ;

    }

  if (  !this.orion_mapper.SetOutputEncodingScheme(    intRimuScheme,      charset,  byteSwap) )
  {
    throw new MapperException(decryptString(""));
  }
}

/** This method modifies the in memory traversable object to be set to the subject value. */
public synchronized void setInputString(
  String inputStr)

  throws MapperException
{
  if ( !this.orion_mapper.SetInput( inputStr) )
  {
     throw new MapperException(decryptString(""));
  }
}


/** This method modifies the in memory traversable object to be set to the subject value. */
public synchronized void setInputBytes(
  byte [] inputB)

  throws MapperException
{
  if (!this.orion_mapper.SetInput ( inputB ))
  {
     throw new MapperException(decryptString(""));
  }
}


/** This method Performs the map across the element tree. */
public synchronized void doMapping()

  throws MapperException


{

  if ( !this.orion_mapper.DoMapping() )
  {
        throw new MapperException(decryptString(""));
  }

}


/** Retrieves the Output from the Map */
public synchronized String getOutputString()

{
  return this.orion_mapper.GetOutput()
  ;
}

/** Get bytes. Retrieves the raw bytes of the mapper output. */
public synchronized byte [] getOutputBytes()

{
   return this.orion_mapper.GetBytesOutput()
   ;
}

/** Returns the error information stacked for the map. */
public synchronized MapperErrors getErrors()

{
  //Collator:  need to collate the errors together
  MapperErrors mappError = new MapperErrors ();
  MapperError me = null;

  Iterator ori_error_iterator = ((LinkedList) this.orion_mapper.GetErrors()).iterator();

  while (ori_error_iterator.hasNext())
  {
    com.orion.mapper.Error ori_error =
    (com.orion.mapper.Error) ori_error_iterator.next();

    me = new MapperError(
    ori_error.GetErrorType(),

    ori_error.GetSeverityLevel(),

    ori_error.GetSource(),

    ori_error.GetDescription(),

    ori_error.GetErrorNumber() )
    ;
    mappError.add(me);
  }

  return mappError
  ;
}

/** Sets StopOnErrors Condition.  If not caught implicitly ends the mapping. */
public synchronized void stopOnErrors(
  boolean condition)

{
  this.stop_on_error = condition;
}

/** Retrieves the stop on errors condition. */
public synchronized boolean getStopOnErrors()

{
  return this.stop_on_error ;
}

/** Performs a map from a source string. */
public synchronized String map(
  String inpString)

  throws MapperException
{
   if ( !this.orion_mapper.SetInput( inpString) )
   {
     if (this.getStopOnErrors() )
     {
        throw new MapperException(decryptString(""));
     }
   }

   if ( !this.orion_mapper.DoMapping() )
   {
     if (this.getStopOnErrors() )
     {
          throw new MapperException(decryptString(""));
     }
   }

   return this.orion_mapper.GetOutput()
   ;
}

/** Performs a Map from a byte stream. */
public synchronized byte [] map(
  byte [] input)

  throws MapperException
{
  if (!this.orion_mapper.SetInput( input) )
  {
     if (this.getStopOnErrors() )
     {
          throw new MapperException(decryptString(""));
     }
  }

  if (!this.orion_mapper.DoMapping() )
  {
     if (this.getStopOnErrors() )
     {
          throw new MapperException(decryptString(""));
     }
  }

  return this.orion_mapper.GetBytesOutput()
  ;

}

/**
 * Map files.
 *
 * Maps from the input file to the output file.
 */
public synchronized void mapFiles(
  String inputFile,
  String outputFile)

  throws MapperException
{
    if (!this.orion_mapper.MapFiles( inputFile, outputFile) )
  {
    throw new MapperException(decryptString(""));
  }
}

/**
 * Map directories.
 *
 * Loop through the input and output file directories and match
 * the input and output file masks to external map files.
 */
public synchronized void mapDirectories(
  String inputDir,
  String outputDir,
  String fileMask,
  String outMask)

  throws MapperException
{
    if (  !this.orion_mapper.MapDirectories(
      inputDir,
      outputDir,
      fileMask,
      outMask) )
  {
    throw new MapperException(decryptString(""));
  }
}

/** Delete from memory */
public synchronized void delete()
{
}



/** Static factory method. */
public static Mapper createMapper()
{
  return new Mapper()
  ;
}

/** XOR-decodes a string scrambled with a repeating five-value key. */
private static  String decryptString(String encryptedString) {
if (encryptedString.length() == 0) return encryptedString;
final char[] nnn = encryptedString.toCharArray();
int n = nnn.length;
int i = 0;
do {
switch (i % 5) {
case 0:
  nnn[i] ^= 69;
  break;
case 1:
  nnn[i] ^= 74;
  break;
case 2:
  nnn[i] ^= 52;
  break;
case 3:
  nnn[i] ^= 35;
  break;
default:
  nnn[i] ^= 93;
  break;
}
i++;
} while (i < n);
return new String(nnn);
}



 }
