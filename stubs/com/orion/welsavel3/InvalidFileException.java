package com.orion.welsavel3;

import java.io.IOException;

/**
 * Stand-in for the message library's InvalidFileException (an outside library of the
 * program's maker that no registry serves): thrown when a message definition file
 * can't be read as a definition.
 */
public class InvalidFileException extends IOException {

    public InvalidFileException(String message) {
        super(message);
    }
}
