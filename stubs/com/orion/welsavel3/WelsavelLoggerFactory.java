package com.orion.welsavel3;

/**
   Stand-in for the outside message library's logger factory hook: hands
   the library a named logger. Called members only.
*/

public interface WelsavelLoggerFactory {
}
