package com.orion.welsavel3;

/**
   Stand-in for the logging hook of the outside message library: a logger
   that the library writes its own messages to. Called members only.
*/

public interface WelsavelLogger {

    public void debug(String s);

    public void debug(String s, Throwable thr);

    public boolean isDebugEnabled();

    public void info(String s);

    public void info(String s, Throwable thr);

    public boolean isInfoEnabled();

    public void warn(String s);

    public void warn(String s, Throwable thr);

    public boolean isWarnEnabled();

    public void error(String s);

    public void error(String s, Throwable thr);

    public boolean isErrorEnabled();

    public void fatal(String s);

    public void fatal(String s, Throwable thr);

    public boolean isFatalEnabled();
}
