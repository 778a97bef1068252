package com.orion.welsavel3;

/**
   Stand-in for the outside message library's logging switch: it is handed
   the factory for the library's own loggers; the stand-in library logs
   nothing, so the factory is not kept.
*/

public final class WelsavelLogging {

    private WelsavelLogging() {
    }

    public static synchronized void setLogger(WelsavelLoggerFactory loggerFactory) {
    }
}
