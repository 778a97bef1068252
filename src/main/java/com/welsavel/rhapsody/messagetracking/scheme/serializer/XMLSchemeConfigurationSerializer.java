/*
 * Reads and writes scheme configurations as XML. Each write builds a fresh DOM Document and fills
 * a root element with SchemesElementSerialiser for a list or SchemeElementSerialiser for one
 * scheme. It then attaches the root and prints it indented with the Xerces XMLSerializer. Each
 * read parses the stream through a lazily created SchemeConfigurationDOM, wraps the DOM in a
 * JXPath context and hands it, with a root path, to the matching deserialiser.
 * Parser-configuration, SAX and I/O failures reach callers as SchemeSerializationException with
 * the original as cause.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;
import com.welsavel.rhapsody.xpath.XPathContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLSchemeConfigurationSerializer implements SchemeConfigurationSerializer
{
   /**
    * Built once in the constructor, so a missing or misconfigured JAXP parser makes construction
    * fail with SchemeSerializationException rather than a later call.
    */
   private final DocumentBuilder documentBuilder;
   
   /**
    * Element names of the scheme XML format, grouped as scheme definitions, tracked messages,
    * response messages and error actions.
    */
   public final static String SCHEMES_ELEMENT = "";
   public final static String SCHEME_ELEMENT = "";
   public final static String TRACKED_MESSAGE_DEFINITION_ELEMENT = "";
   public final static String RESPONSE_MESSAGE_DEFINITION_ELEMENT = "";
   
   public final static String TRACKED_MESSAGE_INFOS_ELEMENT = "";
   public final static String TRACKED_MESSAGE_INFO_ELEMENT = "";
   public final static String TRACKED_MESSAGES_ELEMENT = "";
   public final static String MESSAGE_ELEMENT = "";
   public final static String MESSAGE_CONTROL_ID_ELEMENT = "";
   public final static String FIELD_ELEMENT = "";
   
   public final static String RESPONSE_MESSAGES_ELEMENT = "";
   public final static String RESPONSE_MESSAGE_INFOS_ELEMENT = "";
   public final static String RESPONSE_MESSAGE_INFO_ELEMENT = "";
   
   public final static String RESPONSE_CONTROL_ID_ELEMENT = "";
   public final static String RESPONSE_CODE_ELEMENT = "";
   public final static String PERSIST_RESPONSE_MESSAGES_ELEMENT = "";
   public final static String ROUTE_RESPONSE_MESSAGES_ELEMENT = "";
   public final static String RESPONSE_TIMEOUT_RESEND_ELEMENT = "";
   public final static String RESPONSE_CODE_RESEND_ELEMENT = "";
   public final static String RESPONSE_CODE_ACTIONS_ELEMENT = "";
   public final static String RESPONSE_CODE_ACTION_ELEMENT = "";
   
   public final static String ERROR_ACTIONS_ELEMENT = "";
   public final static String ERROR_ACTION_ELEMENT = "";
   
   /**
    * Attribute names used on those elements.
    */
   public final static String ID_ATTRIBUTE = "";
   public final static String NAME_ATTRIBUTE = "";
   public final static String READ_ONLY_ATTRIBUTE = "";
   public final static String TRACK_ANY_NON_RESPONSE_MESSAGE_ATTRIBUTE = "";
   public final static String ACCEPT_ANY_RESPONSE_MESSAGE_ATTRIBUTE = "";
   public final static String PATH_ATTRIBUTE = "";
   public final static String PERSIST_ATTRIBUTE = "";
   public final static String ROUTE_ATTRIBUTE = "";
   public final static String MAX_RESENDS_ATTRIBUTE = "";
   public final static String DELAY_BETWEEN_RESENDS_ATTRIBUTE = "";
   public final static String TIMEOUT_ATTRIBUTE = "";
   public final static String ACCEPT_ANY_RESPONSE_CODE_ATTRIBUTE = "";
   public final static String CODE_ATTRIBUTE = "";
   public final static String ACK_TYPE_ATTRIBUTE = "";
   public final static String ACTION_ATTRIBUTE = "";
   public final static String RESEND_ORIGINAL_ATTRIBUTE = "";
   public final static String NOTIFY_ATTRIBUTE = "";
   public final static String ERROR_ATTRIBUTE = "";
   public final static String DESTINATION_ATTRIBUTE = "";
   
   /**
    * Names of the error kinds the format can refer to.
    */
   public final static String DUPLICATE_RESPONSE_ERROR = "";
   public final static String LATE_RESPONSE_ERROR = "";
   public final static String MAX_TIMEOUT_RESENDS_ERROR = "";
   public final static String UNRECOGNIZED_ORIGINAL_ERROR = "";
   public final static String UNSOLICITED_RESPONSE_ERROR = "";
   
   
   /**
    * Null until the first deserialize or deserializeAll call creates it in getDom; later reads on
    * this instance reuse the same object.
    */
   private SchemeConfigurationDOM dom;
   
   /**
    * Both JAXP failure kinds are wrapped: the checked ParserConfigurationException and the
    * FactoryConfigurationError. Callers therefore handle a single exception type.
    */
   public XMLSchemeConfigurationSerializer() throws SchemeSerializationException
   {
      try
      {         
         documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder(); 
      }
      catch (ParserConfigurationException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch ( FactoryConfigurationError e )
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }

   }

   
   /**
    * A new builder and Document are made on every call, so nothing carries over between writes.
    * The root element is filled before it is attached to the document and written.
    */
   public void serializeAll(List schemes, OutputStream output) throws SchemeSerializationException
   {
      try
      {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document document  = builder.newDocument();
         
         Element rootElement = document.createElement(decodeString(""));
         
         SchemesElementSerialiser serialiser = new SchemesElementSerialiser( document );
         serialiser.serialiseElement( schemes, rootElement );
         
         // The root must be appended before writing, because writeDocument reads it back through
         // getDocumentElement, which returns null for a document with no root.
         document.appendChild(rootElement);
         writeDocument( document, output );
      }
      catch (ParserConfigurationException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch ( FactoryConfigurationError e )
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch (IOException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
   }
   
  
   /**
    * Same flow as serializeAll, but the single scheme is written by SchemeElementSerialiser into
    * the root element.
    */
   public void serialize(SchemeConfiguration scheme, OutputStream output) throws SchemeSerializationException
   {
      try
      {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document document  = builder.newDocument();
         
         Element rootElement = document.createElement(decodeString(""));
         
         SchemeElementSerialiser serialiser = new SchemeElementSerialiser( document );
         serialiser.serialiseElement( scheme, rootElement );
         
         document.appendChild(rootElement);
         writeDocument( document, output );
      }
      catch (ParserConfigurationException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch ( FactoryConfigurationError e )
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch (IOException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
   }

   /**
    * Only the document element is serialised. It goes through the Xerces XMLSerializer with an
    * indenting OutputFormat, straight to the caller's byte stream.
    */
   private void writeDocument(Document document, OutputStream output) throws IOException
   {
      XMLSerializer serializer = new XMLSerializer();
      serializer.setOutputByteStream(output);
      
      OutputFormat format = new OutputFormat();
      format.setIndenting( true );
      
      serializer.setOutputFormat( format);
      serializer.serialize( document.getDocumentElement() );
   }
   
   
   /**
    * Checked SAX and I/O exceptions from parseAll are wrapped here. A SchemeSerializationException
    * raised inside parseAll passes through unchanged.
    */
   public List deserializeAll(InputStream input) throws SchemeSerializationException
   {      
      try
      {
         return parseAll( input );
      }
      catch (SAXException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch (IOException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
   }
   /**
    * Same wrapping as deserializeAll, applied to the single-scheme parse.
    */
   public SchemeConfiguration deserialize(InputStream input) throws SchemeSerializationException
   {     
      try
      {
         return parse( input );
      }
      catch (SAXException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
      catch (IOException e)
      {
         throw new SchemeSerializationException(decodeString(""), e);
      }
   }
      
   /**
    * Creates the SchemeConfigurationDOM on first use only. Before that, it resolves a class, looks
    * up a resource through it and writes the resulting URL to the system debug log.
    */
   private SchemeConfigurationDOM getDom() throws IOException
   {
      if (dom == null)
      {
         // The assignment inside the conditional stores the loaded class in resourceClass, so
         // loadClass runs at most once per class loader and later calls reuse it.
         Class theClass = resourceClass == null ? (resourceClass = loadClass(decodeString(""))) : resourceClass;
         // Class.getResource returns null when the resource is absent, so the debug line then
         // shows null instead of failing.
         URL resource = theClass.getResource( decodeString("") );
         LogManager.getSystemLog().debug(decodeString("") + resource + decodeString(""));
         
         dom = new SchemeConfigurationDOM();
      }
      
      return dom;
   }
   
   /**
    * Parses the input into a DOM, wraps it in a JXPath context, and passes an empty list to
    * SchemesElementDeserialiser, which is run from the root path. The list is returned afterwards.
    */
   private List parseAll(InputStream input) throws SchemeSerializationException, IOException, SAXException
   {
      Document doc = getDom().buildDocument( new InputSource( input ) );
      JXPathContext context = XPathContextFactory.newContext( doc );
     
      List schemes = new ArrayList();
      new SchemesElementDeserialiser( context, schemes ).deserializeElement(decodeString(""));
      
      return schemes;
   }
   
   /**
    * Parses like parseAll, but SchemeElementDeserialiser returns a single SchemeConfiguration read
    * from the root path.
    */
   private SchemeConfiguration parse(InputStream input) throws SchemeSerializationException, IOException, SAXException
   {      
      Document doc = getDom().buildDocument( new InputSource( input ) );
      JXPathContext context = XPathContextFactory.newContext( doc );

      SchemeElementDeserialiser deserialiser = new SchemeElementDeserialiser( context );
      SchemeConfiguration scheme = deserialiser.deserializeSchemeConfiguration(decodeString(""));
      
      return scheme;
   }
   
   
   /**
    * Static cache for the class resolved in getDom, shared by every instance; null until first
    * needed.
    */
   static Class resourceClass;
   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
    * original as cause, so the call can sit inline inside an expression.
    */
   static Class loadClass(String className)
   {
      try {
         return Class.forName(className);
      } catch (java.lang.ClassNotFoundException e) {
         throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
      }

   }   
   // XORs each character with a repeating five-value key to recover the stored text
   private static String decodeString(String encoded) {
       char[] decoded = encoded.toCharArray();
       char[] key = new char[] {
       	123,
       	18,
       	45,
       	109,
       	83,
       };
       for(int i = 0; i < decoded.length; i++) {
           // The index wraps over the five key values: for i = 7, 7 % 5 = 2, so key[2] is used.
           decoded[i] = (char) (decoded[i] ^ key[i % key.length]);
       }
       return new String(decoded);
   }


}
