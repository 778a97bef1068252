/*
 * Checks that getFile returns an absolute path as it is and resolves a relative one against
 * homeDirectory; the test swaps the shared instance's homeDirectory and restores it in finally, so
 * other tests see the original.
 */
package com.welsavel.rhapsody;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RhapsodyFileSystemTest {

    @Test
    public void absolutePathIsNotPutUnderTheHomeDirectory() {
        RhapsodyFileSystem files = RhapsodyFileSystem.getInstance();
        File home = files.homeDirectory;
        files.homeDirectory = new File("home").getAbsoluteFile();
        try {
            File absolute = new File("elsewhere", "routes.xml").getAbsoluteFile();
            assertEquals(absolute, files.getFile(absolute.getPath()));
            assertEquals(new File(files.homeDirectory, "routes.xml"), files.getFile("routes.xml"));
        } finally {
            files.homeDirectory = home;
        }
    }
}
