/*
 * Wraps a BatchUpdateException so that its message also names the statement or connection that
 * failed. Each constructor builds the new message from the wrapped one, a separator and the failed
 * object's text. It copies the SQL state, vendor code and update counts, then chains the original
 * exception as the cause. Only the field that matches the constructor used gets set, so the getter
 * for the other one returns null.
 */
package com.welsavel.rhapsody.db.debug;

import java.sql.BatchUpdateException;

/**
 * BatchUpdateException subclass that's aware of the Statement or Connection
 * that failed, and appends its description to the message of the wrapped
 * exception.
 */
public class DebugBatchUpdateException extends BatchUpdateException
    implements DebuggableSQLException
{
    private DebugStatement failedStatement;
    private DebugConnection failedConnection;
    /**
     * Computed once, when the class loads. If the decoded property name is empty, the separator is
     * the empty literal. Otherwise it is read from the system property of that name, which gives
     * null if the property is unset.
     */
    private static final String separator =
        decrypt("").length() == 0 ? "" : System.getProperty(decrypt(""));

    public DebugBatchUpdateException(BatchUpdateException wrappedException,
        DebugStatement failedStatement)
    {
        // buildMessage has to be static because it runs before this object exists. Passing the
        // update counts on lets callers still see the per-command results of the batch.
        super(buildMessage(wrappedException, failedStatement),
              wrappedException.getSQLState(), wrappedException.getErrorCode(),
              wrappedException.getUpdateCounts());
        this.failedStatement = failedStatement;
        // Chaining the original keeps its stack trace and type reachable through getCause().
        initCause(wrappedException);
    }

    public DebugBatchUpdateException(BatchUpdateException wrappedException,
        DebugConnection failedConnection)
    {
        super(buildMessage(wrappedException, failedConnection),
              wrappedException.getSQLState(), wrappedException.getErrorCode(),
              wrappedException.getUpdateCounts());
        this.failedConnection = failedConnection;
        initCause(wrappedException);
    }

    /**
     * Builds and returns the message to pass to the superclass constructor.
     */
    private static String buildMessage(BatchUpdateException wrappedException,
        Object failedObject)
    {
        // The parts go in this order: wrapped message, separator, then failedObject.toString(). A
        // null message appears as "null" in the text, and a null failedObject throws
        // NullPointerException.
        StringBuffer message = new StringBuffer();
        message.append(wrappedException.getMessage());
        message.append(separator);
        message.append(failedObject.toString());
        return message.toString();
    }

    public DebugStatement getFailedStatement() {
        return failedStatement;
    }

    public DebugConnection getFailedConnection() {
        return failedConnection;
    }

    // Decodes an obfuscated string by XOR-ing each character with a
    // rotating five-value key.
    private static String decrypt(String sEncrypted)
    {
        // An empty input returns at once. The do-while runs its body before testing the bound, so
        // without this check it would index an empty array.
        if (sEncrypted.length() == 0) return sEncrypted;
        int nKey;
        char[] arr = sEncrypted.toCharArray();
        int nLen = arr.length;
        int i = 0;
        do
        {
            // The key repeats every five characters, so character 5 uses the same key as character
            // 0.
            switch (i % 5)
            {
            case 0:
                nKey = 'e';
                break;
            case 1:
                nKey = 28;
                break;
            case 2:
                nKey = 'D';
                break;
            case 3:
                nKey = 28;
                break;
            default:
                nKey = '\b';
                break;
            }
            arr[i] = (char) (arr[i] ^ nKey);
            ++i;
        }
        while (i < nLen);
        return new String(arr);
    }
}
