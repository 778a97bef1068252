package com.orion.welsavel3;

/**
   Stand-in for the logging hook of the outside message library: a logger
   that the library writes its own messages to. Called members only.
*/

public interface WelsavelLogger {
}
