/*
 * Holds a parsed DOM document with its parser file and namespace string, which MessageContent
 * reads field by field to build Rimu XML source and target objects.
 */
package com.welsavel.mapper;

import com.orion.mapper.rimu.xml.XMLParserFile;

import org.w3c.dom.Document;

/**
* The XML source for a MessageContent.
**/

class XmlSource
{
  public Document       doc                 ;
  public XMLParserFile  pFile               ;
  public String         xml_namespaces      ;


XmlSource(
  Document  doc,
  XMLParserFile   pFile
  , String  xml_namespaces)

{
  this.doc              = doc;
  this.pFile            = pFile  ;
  this.xml_namespaces   = xml_namespaces;
}


}
