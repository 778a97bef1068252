package com.welsavel.rhapsody.filter;

/**
 * <p>
 * The S3XMLReader walks a MessageElement structure, as loaded by a
 * MessageFactory, and reports it as SAX events to the registered
 * ContentHandler.
 * </p>
 * <p>
 * A DTDHandler, an EntityResolver and an ErrorHandler can be registered
 * but are not used. Two features can be read and set; one of them decides
 * whether the element name is also reported as qualified name, the other
 * has no effect. No properties are supported.
 * <code>org.xml.sax.ContentHandler.startPrefixMapping()</code> and
 * <code>org.xml.sax.ContentHandler.endPrefixMapping()</code> are never
 * called and namespace URIs are always empty strings.
 * </p>
 */
public class S3XMLReader implements org.xml.sax.XMLReader {

    /**
     * message factory that will be used when the parse() method is used
     */
    private com.orion.welsavel3.MessageFactory messageFactory = null;
    
    /**
     * the registered ContentHandler 
     */
    private org.xml.sax.ContentHandler contentHandler = null;

    /**
     * the registered DTDHandler
     */
    private org.xml.sax.DTDHandler dtdHandler = null;

    /**
     * the registered EntityResolver
     */
    private org.xml.sax.EntityResolver entityResolver = null;

    /**
     * the registered ErrorHandler
     */
    private org.xml.sax.ErrorHandler errorHandler = null;

    /**
     * feature flag that is stored but has no effect on the output
     */
    private boolean namespaces = true;

    /**
     * feature flag that decides whether the element name is also reported as qualified name
     */
    private boolean namespacePrefixes = false;

    /**
     * the attributes passed to the ContentHandler for null elements
     */
    private org.xml.sax.helpers.AttributesImpl emptyAttributes = 
        new org.xml.sax.helpers.AttributesImpl(); 

    /**
     * an empty attribute collection passed to the ContentHandler for
     * all other elements
     */
    private org.xml.sax.helpers.AttributesImpl elementAttributes = 
        new org.xml.sax.helpers.AttributesImpl(); 

    
    /**
     * constructor
     */
    public S3XMLReader() {

        // attribute marking null elements
        this.emptyAttributes.addAttribute("", decodeString(""),  this.namespacePrefixes ? decodeString("") : "", decodeString(""), decodeString(""));
    }


    /**
     * Sets the MessageFactory used by the parse() methods.
     *
     * @param messageFactory a message factory instance to be used
     */
    public void setMessageFactory(com.orion.welsavel3.MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }


    /**
     * processes a message element by reporting it as the root element
     * of one document to the ContentHandler.
     *
     * @param messageElement the message to process (by writing it to the ContentHandler)
     */
    public void process(com.orion.welsavel3.MessageElement messageElement) throws java.io.IOException, org.xml.sax.SAXException {

        // process the message element
        this.contentHandler.startDocument();
        writeElement( messageElement );
        this.contentHandler.endDocument();
    }   


    /**
     * writes a message element and its non-empty children depth-first
     * to the ContentHandler.
     *
     * @param messageElement the element to write
     * @throws org.xml.sax.SAXException when a parse event failed to write on the ContentHandler
     */
    private void writeElement(com.orion.welsavel3.MessageElement messageElement) throws org.xml.sax.SAXException {

        // nothing to do without a ContentHandler
        if ( this.contentHandler == null ) return;

        // nodes of type 2 and names with a leading digit get a prefix
        String elementName = messageElement.getName();
        if ( messageElement.getNodeType() == 2 ) {

            elementName = decodeString("") + elementName;

        } else if ( Character.isDigit( elementName.charAt(0) ) ) {

            elementName =  decodeString("") + elementName;
        }

        // send an element start event
        this.contentHandler.startElement("", elementName, this.namespacePrefixes ? elementName : "", messageElement.isNull() ? this.emptyAttributes : this.elementAttributes);

        // process node subtypes if current element isn't null 
        if ( !messageElement.isNull() ) {
            switch (messageElement.getNodeType()) {
                case 0:
                    // value node: report its text only
                    this.contentHandler.characters(messageElement.getValue().toCharArray(), 0, messageElement.getValue().length());
                    break;
                default:
                    // recursively go through all elements
                    for (int i = 0; i < messageElement.getElementCount(); i++) {

                        // handle child
                        if ( !messageElement.getElementAt(i).isEmpty() ) writeElement(messageElement.getElementAt(i));
                    }
                    break;
            }
        }

        // send an element end event
        this.contentHandler.endElement("", elementName, this.namespacePrefixes ? elementName : "");
    }


    /**
     * gets the ContentHandler that will obtain SAX events.
     *
     * @return the registered ContentHandler
     */
    public org.xml.sax.ContentHandler getContentHandler() {
        return this.contentHandler;
    }


    /**
     * registers as the single ContentHandler.
     *
     * @param contentHandler to register
     */
    public void setContentHandler(org.xml.sax.ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }


    /**
     * gets the DTDHandler.
     *
     * @return the registered DTDHandler
     */
    public org.xml.sax.DTDHandler getDTDHandler() {
        return this.dtdHandler;
    }


    /**
     * registers as the single DTDHandler.
     *
     * @param dtdHandler to register
     */
    public void setDTDHandler(org.xml.sax.DTDHandler dtdHandler) {
        this.dtdHandler = dtdHandler;
    }


    /**
     * gets the EntityResolver.
     *
     * @return the registered EntityResolver
     */
    public org.xml.sax.EntityResolver getEntityResolver() {
        return this.entityResolver;
    }


    /**
     * registers as the single EntityResolver.
     *
     * @param entityResolver to register
     */
    public void setEntityResolver(org.xml.sax.EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
    }


    /**
     * gets the ErrorHandler.
     *
     * @return the registered ErrorHandler
     */
    public org.xml.sax.ErrorHandler getErrorHandler() {
        return this.errorHandler;
    }


    /**
     * registers as the single ErrorHandler.
     *
     * @param errorHandler to register
     */
    public void setErrorHandler(org.xml.sax.ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;        
    }


    /**
     * retrieves a feature that can be set on this reader.
     *
     * @param name a feature name
     * @return the current flag of the feature
     * @throws org.xml.sax.SAXNotRecognizedException for any features not in the available list
     */
    public boolean getFeature(String name) throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        if ( name.equalsIgnoreCase (decodeString("")) ) {
            return this.namespaces;
        } else if ( name.equalsIgnoreCase (decodeString("")) ) {
            return this.namespacePrefixes;
        } else {
            throw new org.xml.sax.SAXNotRecognizedException(name + decodeString(""));
        }
    }

    
    /**
     * changes a feature that can be set on this reader to the value parameter.
     *
     * @param name a feature name
     * @param value the new value of the feature
     * @throws org.xml.sax.SAXNotRecognizedException for any features not in the available list
     */
    public void setFeature(String name, boolean value) throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        if ( name.equalsIgnoreCase (decodeString("")) ) {
            this.namespaces = value;
        } else if ( name.equalsIgnoreCase (decodeString("")) ) {
            this.namespacePrefixes = value;
        } else {
            throw new org.xml.sax.SAXNotRecognizedException(name + decodeString(""));
        }
    }


    /**
     * retrieves a property that can be set on this reader (no property supported).
     *
     * @param name a property name (no property supported)
     * @return nothing, always causes an exception
     * @throws org.xml.sax.SAXNotRecognizedException for any properties 
     */
    public Object getProperty(String name) throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        throw new org.xml.sax.SAXNotRecognizedException(name + decodeString(""));
    }

    
    /**
     * changes a propery that can be set on this reader (no property supported).
     *
     * @param name a property name (no property supported)
     * @param value the new value of the property
     * @throws org.xml.sax.SAXNotRecognizedException for any properties
     */
    public void setProperty(String name, Object value) throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        throw new org.xml.sax.SAXNotRecognizedException(name + decodeString(""));
    }


    /**
     * parses the named source into a Welsavel message. Requires that the MessageFactory
     * is already set on this reader.
     *
     * @param systemId the source to parse
     */
    public void parse(String systemId) throws java.io.IOException, org.xml.sax.SAXException {

        // fail if there's no message factory
        if ( this.messageFactory == null ) {
            throw new org.xml.sax.SAXException(decodeString(""));
        }

        // get a root element
        com.orion.welsavel3.MessageElement messageElement = this.messageFactory.parse(systemId);
        if ( messageElement == null ) {
            throw new org.xml.sax.SAXException(decodeString(""));
        }

        // forward to process
        process( messageElement );
    }


    /**
     * parses the byte stream of the input source, or else the file its system id names, into
     * a Welsavel message. Requires that the MessageFactory is already set on this reader.
     *
     * @param input the input source to parse
     */
    public void parse(org.xml.sax.InputSource input) throws java.io.IOException, org.xml.sax.SAXException {

        // fail if there's no message factory
        if ( this.messageFactory == null ) {
            throw new org.xml.sax.SAXException(decodeString(""));
        }

        // get a root element
        com.orion.welsavel3.MessageElement messageElement = input.getByteStream() != null
                ? this.messageFactory.parse(input.getByteStream()) : this.messageFactory.parse(input.getSystemId());
        if ( messageElement == null ) {
            throw new org.xml.sax.SAXException(decodeString(""));
        }

        // forward to process
        process( messageElement );
    }


    /**
     * test driver for this reader.
     *
     * @param args not used
     */
    public static void main(String[] args) throws java.io.IOException {

        // get a Welsavel input message and parse it
        com.orion.welsavel3.MessageFactory messageFactory = new com.orion.welsavel3.MessageFactory();
        messageFactory.loadDefinition(decodeString(""));
        com.orion.welsavel3.MessageElement messageElement = messageFactory.parse(decodeString(""));

        // create the reader and register a ContentHandler
        S3XMLReader s3XmlReader = new S3XMLReader();
        s3XmlReader.setContentHandler( new XmlEchoHandler() );

        // process message with default settings
        try {
            s3XmlReader.process(messageElement);
        } catch (java.io.IOException ioe) {
        } catch (org.xml.sax.SAXException se) {
        }
    }


    /**
     * decodes an obfuscated string constant by XOR-ing each character
     * with a repeating five-value key.
     */
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int k;
            switch (i % 5) {
            case 0: k = 0x57;  break;
            case 1: k = 0x33;  break;
            case 2: k = 0x0e;  break;
            case 3: k = 0x78;  break;
            default:  k = 0x64;  break;
            }
            chars[i] = (char)(chars[i] ^ k);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
