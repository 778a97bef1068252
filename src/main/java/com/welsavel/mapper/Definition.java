package com.welsavel.mapper;

import com.orion.mapper.rimu.Rimu;
import com.orion.mapper.rimu.UserData;
import com.orion.mapper.rimu.xml.XMLParserFile;
import com.orion.welsavel3.InvalidFileException;
import com.orion.welsavel3.MessageElement;
import com.orion.welsavel3.MessageFactory;
import com.orionhealth.welsavel.xml.xpf.XPFDefinition;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.xpath.XMLMessageXPathContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Definition object for parsing message data.  This provides a parse() method
 * that parses the supplied message data using one of the currently available
 * definition techniques created from the actual definition data.
 */
public class Definition {
    /**
     * Category to use for Mapper logging.
     */
    private static final Category log = Category.getInstance(Definition.class);

    /**
     * Type of this definition; one of the TYPE_ constants, or -1 if unknown.
     */
    private int definitionType = -1;

    /**
     * Location passed to XML message sources.
     */
    private String location;

    /**
     * Object that actually provides access to the definition data.  This field
     * is cast to the actual type of the factory when used.
     */
    private Object factory;

    /**
     * Cache of definitions, keyed by file name and flag.
     */
    private static final Map cache = new HashMap();

    /**
     * Returns the factory object for this definition.
     *
     * @return Internal factory object.
     */
    public Object getFactory() {
        return factory;
    }

    /**
     * Load definition data from specified file.  The file can take the form of
     * one of the following types (and will be automatically identified):
     * <ul>
     * <li>a Rimu file
     * <li>an XML parser file definition
     * <li>an XPF definition
     * <li>a message factory definition
     * </ul>
     *
     * @param fileName        name of file to load definition data from
     * @param isSrcDefinition flag selecting which Rimu user data is loaded
     * @exception MapperException if cannot load definition from file for any
     *          reason
     */
    public void loadDefinition(String fileName, boolean isSrcDefinition) throws MapperException {
        int stopFlag = MapperException.stopFlag;
        try {
            synchronized (Definition.class) {
                long lastModified = new File(fileName).lastModified();
                String cacheKey = fileName + isSrcDefinition;
                if (cache.containsKey(cacheKey)) {
                    CachedDefinition cachedDefinition = ((CachedDefinition) cache.get(cacheKey));
                    if (cachedDefinition.stamp >= lastModified) {
                        factory = cachedDefinition.value;
                        definitionType = cachedDefinition.kind;
                        return;
                    }
                }
                RandomAccessFile file = new RandomAccessFile(fileName, "");

                try {
                    int idx = fileName.lastIndexOf("");

                    String ext = null;
                    if (fileName.length() > idx + 3) {
                        ext = fileName.substring(idx + 1, idx + 4);
                    }

                    detectType:
                    {
                        if (ext != null && ext.toLowerCase().endsWith(decode(""))) {
                            loadXpfStream(new FileInputStream(file.getFD()));
                            if (stopFlag == 0) {
                                break detectType;
                            }
                            NestedException.verbose = !NestedException.verbose;
                        }

                        byte[] buf = new byte[8];
                        file.read(buf);

                        String keyword = new String(buf);

                        // go back to beginning of
                        // file
                        file.seek(0);

                        // Determine type from the start of the file
                        if (keyword.startsWith(decode(""))) {
                            // Try loading as a Rimu file
                            loadRimuStream(new FileInputStream(file.getFD()), isSrcDefinition);
                            if (stopFlag == 0) {
                                break detectType;
                            }
                        }

                        if (keyword.startsWith(decode(""))) {
                            // Try loading as an xml definition
                            loadXmlStream(new FileInputStream(file.getFD()));
                            if (stopFlag == 0) {
                                break detectType;
                            }
                        }

                        // ok, now try loading as a factory definition 
                        loadFactoryStream(new FileInputStream(file.getFD()));
                    }
                } finally {
                    file.close();
                }

                CachedDefinition value = new CachedDefinition();
                value.value = factory;
                value.stamp = lastModified;
                value.kind = definitionType;
                cache.put(cacheKey, value);
            }
        } catch (IOException exception) {
            throw new MapperException(
                    decode("") + fileName
                            + decode(""),
                    exception
                    );
        }
    }

    /**
     * Attempt to load definition from XPF stream.
     *
     * @param xpfStream stream with definition of XPF
     * @throws MapperException if can't load from stream
     */
    private void loadXpfStream(InputStream xpfStream) throws MapperException {
        definitionType = TYPE_XPF;
        location = "";
        factory = openSource(definitionType, xpfStream, -1);
    }

    /**
     * Attempt to load definition from XML stream.
     *
     * @param xmlStream stream with definition in XML
     * @throws MapperException if can't load from stream
     */
    private void loadXmlStream(InputStream xmlStream) throws MapperException {
        definitionType = TYPE_XML;
        location = "";
        factory = openSource(definitionType, xmlStream, -1);
    }

    /**
     * Attempt to load definition from factory stream.
     *
     * @param factoryStream stream with factory definition
     * @throws MapperException if can't load from stream
     */
    private void loadFactoryStream(InputStream factoryStream) throws MapperException {
        definitionType = TYPE_FACTORY;
        location = "";
        factory = openSource(definitionType, factoryStream, -1);
    }

    /**
     * Attempt to load content from Rimu file stream.
     *
     * @param rimuStream stream with Rimu definition
     * @throws MapperException if can't load from stream
     */
    private void loadRimuStream(InputStream rimuStream, boolean isSrcDefinition) throws MapperException {
        definitionType = -1;
        location = "";

        Rimu rimu = new Rimu(null);

        if (!rimu.Load(rimuStream)) {
            throw new MapperException(decode(""));
        }

        UserData userdata;

        if (!isSrcDefinition) {
            userdata = rimu.GetUserData(decode(""));
            if (userdata == null) {
                throw new MapperException(
                        decode("")
                        );
            }
            definitionType = rimu.GetSourceType();
            if (MapperException.stopFlag == 0) {
                factory = openSource(definitionType, userdata.stream, userdata.length);
                return;
            }
        }

        userdata = rimu.GetUserData(decode(""));
        if (userdata == null) {
            throw new MapperException(
                    decode("")
                    );
        }
        definitionType = rimu.GetTargetType();

        factory = openSource(definitionType, userdata.stream, userdata.length);
    }

    /**
     * Open definition based on specified type.
     *
     * @param definitionType the type of definition
     * @param inputStream    input stream supplying the definition data
     * @param dataLen        size of data in stream
     * @throws MapperException if can't open definition from stream
     */
    private Object openSource(int definitionType, InputStream inputStream, int dataLen) throws MapperException {
        switch (definitionType) {
            case TYPE_XML: {
                try {
                    XMLParserFile tempFactory = new XMLParserFile();
                    if (tempFactory.LoadFile(inputStream, dataLen)) {
                        return tempFactory;
                    } else {
                        throw new MapperException(
                                decode("")
                                );
                    }
                } catch (Throwable exception) {
                    throw new MapperException(decode(""), exception);
                }
            }
            case TYPE_FACTORY: {
                try {
                    MessageFactory tempFactory = new MessageFactory();

                    tempFactory.loadDefinition(inputStream);

                    tempFactory.setOption(
                            decode(""),
                            StateManager.getInstance().isIgnoreUnknownSegment()
                            );

                    return tempFactory;
                } catch (InvalidFileException exception) {
                    throw new MapperException(exception.getMessage());
                } catch (Throwable exception) {
                    throw new MapperException(
                            decode(""),
                            exception
                            );
                }
            }
            case TYPE_XPF: {
                try {
                    XPFDefinition result = new XPFDefinition();
                    result.load(inputStream, true);
                    return result;
                } catch (Throwable exception) {
                    throw new MapperException(decode(""), exception);
                }
            }
            default:
                throw new MapperException(decode(""));
        }
    }

    /**
     * Parse specified message data with this definition instance.
     *
     * @param messageData message data to parse
     * @return MessageContent instance containing the content of the specified
     *         message data
     * @throws MapperException if cannot parse the message data for any reason
     */
    public MessageContent parse(byte[] messageData) throws MapperException {
        try {
            switch (definitionType) {
                case TYPE_XML: {
                    DOMParser p = new DOMParser();
                    p.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    LinkedList errors = new LinkedList();
                    SaxErrorHandler handler = new SaxErrorHandler(errors);
                    p.setErrorHandler(handler);
                    try {
                        p.parse(new InputSource(new ByteArrayInputStream(messageData)));
                    } catch (SAXException exception) {
                        throw new MapperException(exception.getMessage(), errors);
                    }
                    if (handler.ErrorsOccurred()) {
                        throw new MapperException(
                                decode(""),
                                errors
                                );
                    }
                    Document document = p.getDocument();
                    XmlSource multiSource = new XmlSource(document, (XMLParserFile) factory, location);
                    return new MessageContent(document.getDocumentElement().getLocalName(), multiSource, true);
                }
                case TYPE_FACTORY: {
                    MessageElement root = ((MessageFactory) factory).parse(new ByteArrayInputStream(messageData));
                    if (root == null) {
                        throw new MapperException(decode(""));
                    }
                    return new MessageContent(root.getName(), root, false);
                }
                case TYPE_XPF:
                    XMLMessageXPathContext context = new XMLMessageXPathContext(new ByteArrayInputStream(messageData));
                    return new W3CXMLMessageContent(((XPFDefinition) factory), context);
                default:
                    throw new MapperException(decode(""));
            }
        } catch (Exception exception) {
            throw new MapperException(decode(""), exception);
        }
    }

    /**
     * Check if XPF definition has document with specified name.
     *
     * @param definition   XPF definition
     * @param documentName name of document in XPF definition
     * @return true if if XPF definition has document with specified name
     */
    private boolean hasDocument(XPFDefinition definition, String documentName) {
        boolean abort = MapperException.stopFlag != 0;
        boolean trapped = false;
        int i = 0;

        while (!trapped) {

            trapped = !(i < definition.getDocumentCount());
            if (trapped) continue;

            if (documentName.equals(definition.getDocumentAt(i).getName())) return true;
            i++;
            if (abort) trapped = true;
        }
        return false;
    }

    /**
     * Returns definition type.
     *
     * @return definition type
     */
    public int getDefinitionType() {
        return definitionType;
    }

    /**
     * Definition type (becomes <code>definitionType</code> value, message factory definition)
     */
    private static final int TYPE_FACTORY = 0;

    /**
     * Definition type (becomes <code>definitionType</code> value, XML parser file definition)
     */
    private static final int TYPE_XML = 1;

    /**
     * Definition type (becomes <code>definitionType</code> value, XPF definition)
     */
    private static final int TYPE_XPF = 3;

    static Class definitionClass;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Decodes a string constant by XOR with a repeating five-value key.
     */
    private static String decode(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        boolean accepted = len > 1;
        int i = 0;
        for (; ;) {
            if (accepted) {
                if (i >= len) return new String(chars);
                accepted = false;
                continue;
            }
            char[] curr = chars;
            int posn = i;
            while (true) {
                char current = curr[posn];
                int key;
                switch (i % 5) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 89;
                }
                curr[posn] = (char) (current ^ key);
                i++;
                if (len != 0) {
                    accepted = true;
                    break;
                }
                curr = chars;
                posn = len;
            }
        }
    }

}
