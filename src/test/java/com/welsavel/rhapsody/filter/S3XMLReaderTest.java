/*
 * Checks that S3XMLReader, given a MessageFactory loaded from a definition file, parses a message
 * that is named only by a file path. Both files are written into a fresh temporary directory as
 * ISO-8859-1. The content handler joins all character data, so the result 42Smith shows the two
 * field values of the MSH segment reported in order.
 */
package com.welsavel.rhapsody.filter;

import static org.junit.Assert.assertEquals;

import com.orion.welsavel3.MessageFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class S3XMLReaderTest {

    @Test
    public void inputSourceNamingAFileIsRead() throws Exception {
        File dir = Files.createTempDirectory("s3reader").toFile();
        File definition = new File(dir, "orders.def");
        Files.write(definition.toPath(), "ORDERS\nMSH id name\n".getBytes("ISO-8859-1"));
        File message = new File(dir, "order.txt");
        Files.write(message.toPath(), "MSH|42|Smith\n".getBytes("ISO-8859-1"));
        MessageFactory factory = new MessageFactory();
        factory.loadDefinition(definition.getPath());

        final StringBuffer text = new StringBuffer();
        S3XMLReader reader = new S3XMLReader();
        reader.setMessageFactory(factory);
        reader.setContentHandler(new DefaultHandler() {
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }
        });
        // An InputSource made from a String has a system id but no stream or reader, so the reader
        // has to open the file itself.
        reader.parse(new InputSource(message.getPath()));
        assertEquals("42Smith", text.toString());
    }
}
