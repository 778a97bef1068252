/*
 * Writes a map definition file with a header line and three length-prefixed blocks (source, target
 * and map), loads it into a Mapper before each test, and checks what mapping produces.
 */
package com.welsavel.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class MapperTest {

    private static final String SOURCE = "ADT\nMSH Sender Type\nPID* Id Name*\n";
    private static final String TARGET = "OUT\nHDR From\nPAT* Ident Names*\n";
    private static final String MAP = "HDR/From = MSH/Sender\n"
            + "PAT/0/Ident = PID/1/Id\n"
            + "PAT/0/Names/0 = PID/1/Name/1\n"
            + "PAT/1/Ident = PID/0/Id\n";

    private Mapper mapper;

    @Before
    public void loadMap() throws Exception {
        File file = File.createTempFile("map", ".rimu");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("RIMU 0 0\n".getBytes());
        block(out, "source", SOURCE);
        block(out, "target", TARGET);
        block(out, "map", MAP);
        out.close();
        mapper = Mapper.createMapper();
        mapper.loadDefinition(file.getPath());
    }

    private static void block(FileOutputStream out, String name, String data) throws IOException {
        // A block is its name, a space, the data's length and a newline, then the data; the data
        // here is ASCII, so the String length equals the byte count.
        out.write((name + " " + data.length() + "\n" + data).getBytes());
    }

    @Test
    public void mapsSourceValuesToTheirTargetPaths() throws Exception {
        String output = mapper.map("MSH|LAB|A01\rPID|7|Smith\rPID|9|Jones~Brown\r");

        // Traced with zero-based indexes: MSH's Sender LAB fills HDR; PAT 0 takes the second PID's
        // Id 9 and the second repetition of its Name, Brown; PAT 1 takes the first PID's Id 7.
        assertEquals("HDR|LAB\rPAT|9|Brown\rPAT|7\r", output);
        assertEquals(0, mapper.getErrors().count());
    }

    @Test
    public void inputNotFollowingTheSourceDefinitionFailsWhenStoppingOnErrors() throws Exception {
        mapper.stopOnErrors(true);
        try {
            mapper.map("ZZZ|1\r");
            fail("mapped an input of another definition");
        } catch (MapperException expected) {
        }
        assertEquals(1, mapper.getErrors().count());
    }
}
