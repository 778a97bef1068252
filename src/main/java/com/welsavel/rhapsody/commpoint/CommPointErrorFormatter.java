package com.welsavel.rhapsody.commpoint;

import java.util.Iterator;
import java.util.List;

/**
 * Formats the recent connection errors of a communication point for the
 * event that reports its shut down.
 */
public interface CommPointErrorFormatter {
    String formatErrors(List errors);

    /**
     * One error a line: its message, or its class name where it has none.
     */
    public static class DefaultCommPointErrorFormatter implements CommPointErrorFormatter {
        public String formatErrors(List errors) {
            StringBuffer buff = new StringBuffer();
            synchronized (errors) {
                for (Iterator it = errors.iterator(); it.hasNext(); ) {
                    Throwable error = (Throwable) it.next();
                    String message = error.getMessage();
                    buff.append(message != null ? message : error.getClass().getName());
                    buff.append('\n');
                }
            }
            return buff.toString();
        }
    }
}
