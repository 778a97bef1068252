/*
 * A ConnectionException subtype with only the implicit constructor, so its message is null.
 */
package com.welsavel.rhapsody.commpoint;

public class ConnectionTimeoutException extends ConnectionException {
}
