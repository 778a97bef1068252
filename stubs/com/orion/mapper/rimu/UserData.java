package com.orion.mapper.rimu;

import java.io.InputStream;

/**
 * Stand-in for the mapping library's UserData (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A named block of data carried in a map file.
 */
public class UserData {

    public InputStream stream;
    public int length;

    public UserData(InputStream stream, int length) {
        this.stream = stream;
        this.length = length;
    }
}
