package com.welsavel.mapper;

import com.orion.mapper.rimu.Collection;
import com.orion.mapper.rimu.Context;
import com.orion.mapper.rimu.MonikerImpl;
import com.orion.mapper.rimu.Ref;
import com.orion.mapper.rimu.Referent;
import com.orion.mapper.rimu.RimuError;
import com.orion.mapper.rimu.ValueObject;
import com.orion.mapper.rimu.s3.SympOffsetContext;
import com.orion.mapper.rimu.s3.SympTargetOffsetContext;
import com.orion.mapper.rimu.xml.XMLSourceDoc;
import com.orion.mapper.rimu.xml.XMLTargetDoc;
import com.orion.welsavel3.MessageElement;

import java.util.StringTokenizer;

/**
* The XML, proprietary, or browse tree elements.
* This encapsulates a simple hierarchical-tree of content of the
* type supported by Rimu.
**/

public class MessageContent
{

private	String 										name							;
private Object										rootContent				;//XML source, or root Element, for example
private boolean										fromXml						;

private	com.orion.mapper.rimu.Referent			referent				= null;
private	com.orion.mapper.rimu.Context				targetContext		= null;


/* Constructor. */

public MessageContent()
{
}

/** Object Population Constructor.
 * Snapshot is the object that the User wants to populate the MessageContent.
 */

public MessageContent(
  String  inputName,
  Object  rootContent,
  boolean isXml)
{
   this.name = inputName;
   this.rootContent = rootContent;
   this.fromXml = isXml;
}

/**
 * Object Population Constructor.  Private.
 * Constructor for child nodes.
 */

private MessageContent(
  String name,
  com.orion.mapper.rimu.Referent  referent,
  boolean isXml)
{
  this.name = name;
  this.referent = referent;
  this.fromXml = isXml;
}

/** Returns the name of the root element represented in this MessageContent object. */
public String getName()
{
  return name
  ;
}

/** Returns the number of child elements of this MessageContent object. */
public int getChildCount()
{
  Referent sr=this.getSourceReferent();
  switch (sr.getType())
  {
    case 3:
      return ((Collection)(Object)sr).getSize();
    default:
      return 0;
  }
}



/** Returns the in-memory representation of this MessageContent object as an array of bytes. */
public byte [] getBytes()
{
  return this.getTargetContext().getEncodedValue().getBytes();
}


/** Returns the in-memory representation of this MessageContent object as an object. */
public Object getRootContent()
{
    return this.rootContent
    ;
}

/** Map the source of the above objects into the Rimu equivalent objects. */
private com.orion.mapper.rimu.Referent getSourceReferent()
{
    if (this.referent == null)
    {
        if (this.fromXml)
        {
             this.referent = new XMLSourceDoc(
             ((XmlSource)this.rootContent).doc,  //XML
             ((XmlSource)this.rootContent).pFile);

             return this.referent

             ;
        }
        this.referent = new SympOffsetContext(
        (MessageElement)this.rootContent);

        return this.referent
        ;
    }

    return this.referent
    ;
}


/** Map the target/input of the above objects into the Rimu equivalent objects. */
private com.orion.mapper.rimu.Context getTargetContext()
{
    if (this.targetContext == null)
    {
        if (this.fromXml) //XMl or Proprietary?
        {
              this.targetContext = new XMLTargetDoc(

              ((XmlSource)this.rootContent).doc,  // XML

              ((XmlSource)this.rootContent).pFile,  //Parser File
              this.name,
              ((XmlSource)this.rootContent).xml_namespaces,

              -1,
              "",
              ""
            )
            ;

          return this.targetContext
          ;

        }
            this.targetContext =
            new SympTargetOffsetContext(

              (MessageElement) this.rootContent

            )
            ;

          return this.targetContext
          ;
        }

    return this.targetContext
    ;
    }


/** This method returns an array of values at each path specified. */
public String[] extractValues(
  String[] paths)
{
  String[] values = new String[paths.length]
  ;

  for (int i = 0
    ; i < paths.length
    ; i++)
  {
    values[i] = this.extractValue(
    paths[i])
    ;
  }
  return values;
}

/** This method extracts the value at a full path. */
public String extractValue(
  String strPath)
{
  String toReturn;

  try
  {
    Referent referent = this.resolveReference(
        this.getSourceReferent()
        ,strPath
        ,true
    )
  ;
  if ((referent == null))
  {
    toReturn = null
    ;
  }
  else
    {
        if (referent.getType()==1)
        {
            ValueObject valueObject = ((Ref)(Object)referent).getReferentValue();
            if ((valueObject.isNull())) return null;
            toReturn = valueObject.toString()
            ;
        }else
        {
          toReturn = Referent.getEncodedValue(referent);
        }
      }
  }
  catch (RimuError rimuError)
  {
        // So if no value was returned for the requested PATH, return null.
        toReturn = null
        ;
  }
  return toReturn
  ;
}

/** This method extracts the content at a full path. */
public Object extractContent(
  String strPath)
{
  //wraps the values that are stored at/under this
  //particular instance of the message elements

  try
  {
    Referent referent = this.resolveReference(
        this.getSourceReferent()
        ,strPath
        ,false
    )
    ;
    if (   (referent == null) )
    {
      return null;
    }
    else
    {
      return new MessageContent(
        referent.getName() ,
        referent,
        this.fromXml
      )
      ;
    }
  }
  catch (RimuError rimuError)
  {
    return null ;
  }
}


/** This method inserts the value at a particular path. */
public void insertValues(
  String[] paths,
  String[] values)

  throws MapperException
{
  for (int i = 0
    ; i < paths.length
    ; i++)
  {
    this.insertValue(paths[i],values[i]);
  }

}

/** This method inserts the value at a full path. */
public void insertValue(
  String strPath,
  String strValue)

  throws MapperException
{
  try
  {
    //Find the referent for strPath in the target context
     Referent referent = this.resolveReference(
           this.getTargetContext()
           ,strPath
           ,true
        )
     ;

    if ( (referent != null) && referent.getType() == 1 ) //Only if a value referent exists
    {
       ((Ref)(Object)referent).setReferentValue( strValue);
    }

    //Discard the cached source referent.
    this.referent = null
    ;

  }
  catch (RimuError rimuError)
  {
    //Throw exception as value couldn't be inserted to in memory representation

    throw new MapperException( new StringBuffer( decryptString( "") ).append( rimuError.getErrorNum()
        ).append( decryptString( "")
        ).append( rimuError.getMessage()
	).toString()
    )
    ;
  }
}


/**
* title: resolveReference
* description: This method iterates through the path string and
* follows each token down from sourceRef to obtain the referent
* for the path strPath.
*/
private Referent resolveReference(
  Referent sourceRef,
  String strPath,
  boolean getRef)

  throws RimuError

{

  //Iterate through string obtaining traversables
  StringTokenizer strTok = new StringTokenizer(strPath,decryptString(""));
  //Initial position in the MessageElement (root)
  Referent m_traversable = sourceRef;

  while ( strTok.hasMoreTokens() )
  {
    String nodeStr = strTok.nextToken();
    switch (m_traversable.getType())
    {
      case 1:
        //m_traversable is already a value object
        return m_traversable
        ;

      case 3:

        m_traversable = ((Collection)(Object)m_traversable).getReferent(
            Integer.parseInt(nodeStr)
        )
        ;
        break;

      case 2:
      case 4:
        int schType;

        if ( nodeStr.equals(decryptString(""))
        )
        {
          schType = 1
          ;
        }
        else
        {
          schType = 2
          ;
        }

        m_traversable = ((Context)m_traversable).getReferent(
          new MonikerImpl(nodeStr,schType)
        )
        ;
        break
        ;

      //Unhandled cases at this level
      default:
        break;
    }
  }

  return m_traversable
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
  nnn[i] ^= 121;
  break;
case 1:
  nnn[i] ^= 89;
  break;
case 2:
  nnn[i] ^= 3;
  break;
case 3:
  nnn[i] ^= 14;
  break;
default:
  nnn[i] ^= 38;
  break;
}
i++;
} while (i < n);
return new String(nnn);
}




 }
