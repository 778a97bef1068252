package com.orion.welsavel3;

/**
   Stand-in for the outside message library's logging switch: the factory
   that the library's own classes take their loggers from.
*/

public final class WelsavelLogging {

    private static WelsavelLoggerFactory factory;

    private WelsavelLogging() {
    }

    public static synchronized void setLogger(WelsavelLoggerFactory loggerFactory) {
        factory = loggerFactory;
    }
}
