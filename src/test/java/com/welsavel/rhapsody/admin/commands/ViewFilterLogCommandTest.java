/*
 * Checks that ViewFilterLogCommand.verifyParams rejects a parameter list whose third entry, the
 * number of days to look back, is not a number.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.Arrays;

import org.junit.Test;

public class ViewFilterLogCommandTest {

    @Test(expected = InvalidCommandParamsException.class)
    public void daysBackThatIsNoNumberIsAnInvalidParameter() throws Exception {
        new ViewFilterLogCommand().verifyParams(Arrays.asList("route", "filter", "a week"));
    }
}
