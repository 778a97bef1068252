package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.xpath.ParserErrorHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.XMLGrammarCachingConfiguration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemeConfigurationDOM {

    //
    // Constants
    //

    protected static final String NAMESPACES_FEATURE_ID = "";

    protected static final String VALIDATION_FEATURE_ID = "";

    protected static final String SCHEMA_VALIDATION_FEATURE_ID = "";

    protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "";

    // default settings
    protected static final boolean DEFAULT_NAMESPACES = true;
    protected static final boolean DEFAULT_VALIDATION = true;
    protected static final boolean DEFAULT_SCHEMA_VALIDATION = true;
    protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;

    //
    // Data
    //

    /** Parser. */
    private DOMParser parser;

    /** Creates a parser without a preloaded schema. */
    public SchemeConfigurationDOM() throws IOException {
        final XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
        final XMLGrammarCachingConfiguration grammarConfiguration =
                new XMLGrammarCachingConfiguration(null, grammarPool);

        grammarConfiguration.setErrorHandler(new RethrowingErrorHandler(this));

        // keep external entities out of parsed documents
        grammarConfiguration.setFeature("http://xml.org/sax/features/external-general-entities", false);
        grammarConfiguration.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        this.parser = new DOMParser(grammarConfiguration);
        this.parser.setErrorHandler(new ParserErrorHandler());
    }

    /** Creates a parser that uses the schema at the given location. */
    public SchemeConfigurationDOM(URL schemaURL) throws IOException {
        // create grammar configuration backed by a grammar pool
        final XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
        final XMLGrammarCachingConfiguration grammarConfiguration =
                new XMLGrammarCachingConfiguration(null, grammarPool);

        // cleanup so that this configuration doesn't hold any grammars
        grammarConfiguration.clearGrammarPool();

        grammarConfiguration.setFeature (decodeString(""), true);
        grammarConfiguration.setFeature (decodeString(""), true);

        // get the file path with forward slashes
        String schemaFile = schemaURL.getFile();
        File schemaReference = new File(schemaFile);
        String normalizedSchemaFile = normalizeSlashes(schemaReference.getPath());

        // parse the schema setting it in the grammar pool
        grammarConfiguration.parseGrammar(
                decodeString(""), normalizedSchemaFile);

        // set schema error handler and instantiate the DOM parser
        grammarConfiguration.setErrorHandler(new RethrowingErrorHandler(this));

        // keep external entities out of parsed documents
        grammarConfiguration.setFeature("http://xml.org/sax/features/external-general-entities", false);
        grammarConfiguration.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        this.parser = new DOMParser(grammarConfiguration);
    }

    private String normalizeSlashes(String path) {
        if ((path == null) || (path.length() == 0)) {
            return path;
        }
        return path.replace('\\', '/');
    }

    /** Parse the document. */
    public Document buildDocument(final InputSource input)
            throws IOException, SAXException {

        this.parser.parse(input);
        final Document document = this.parser.getDocument();

        return document;

    } // buildDocument(InputSource)

    // XORs each character with a cycle of five keys
    private static String decodeString(String string) {
        if (string.length() == 0) return string;
        char[] arrayOfChar = string.toCharArray();
        int length = arrayOfChar.length;
        int j = 0;
        do {
            char c2;
            switch (j % 5) {
                case 0:
                    c2 = 'X';
                    break;
                case 1:
                    c2 = '\b';
                    break;
                case 2:
                    c2 = 'M';
                    break;
                case 3:
                    c2 = 'X';
                    break;
                default:
                    c2 = '\033';
                    break;
            }
            arrayOfChar[j] = (char) (arrayOfChar[j] ^ c2);
            j++;
        } while (j < length);
        return new String(arrayOfChar);
    }

} // class SchemeConfigurationDOM
