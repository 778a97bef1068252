/*
 * Checks that building JavaScriptCode from source with a syntax error throws a ScriptException
 * whose message names the script, broken.js, and quotes the bad source; each assert shows that
 * message if it fails.
 */
package com.welsavel.rhapsody.js;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JavaScriptCodeTest {

    @Test
    public void scriptWithSyntaxErrorsIsRefusedWithTheCompilersMessages() throws Exception {
        try {
            new JavaScriptCode("broken.js", "var = ;");
            fail("compiled a script with a syntax error");
        } catch (ScriptException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("broken.js") >= 0);
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("var = ;") >= 0);
        }
    }
}
