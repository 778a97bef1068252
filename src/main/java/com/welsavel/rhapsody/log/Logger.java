package com.welsavel.rhapsody.log;

/**
   A category logger of the engine: what LogManager hands out and its
   callers log through.
*/

public interface Logger {

    public void debug(Object message);

    public void debug(Object message, Throwable t);

    public void info(Object message);

    public void info(Object message, Throwable t);

    public void warn(Object message);

    public void warn(Object message, Throwable t);

    public void error(Object message);

    public void error(Object message, Throwable t);

    public void fatal(Object message);

    public void fatal(Object message, Throwable t);

    public boolean isDebugEnabled();
}
