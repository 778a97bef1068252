/*
 * Checks that two versions built from the same four numbers are equal with equal hash codes, which
 * HashSet.contains needs in order to find the second.
 */
package com.welsavel.rhapsody.util;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RhapsodyModuleVersionTest {

    @Test
    public void equalVersionsAreFoundInAHashSet() {
        assertTrue(new HashSet(Arrays.asList(new RhapsodyModuleVersion(6, 2, 1, 40)))
                .contains(new RhapsodyModuleVersion(6, 2, 1, 40)));
    }
}
