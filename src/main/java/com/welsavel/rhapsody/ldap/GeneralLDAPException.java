/*
 * Checked exception thrown by the LDAP wrappers, with the library's error text placed in its
 * message.
 */
package com.welsavel.rhapsody.ldap;

public class GeneralLDAPException extends Exception {
	public static boolean enabled;
	public GeneralLDAPException(String message) {
		super(message);
	}
	public GeneralLDAPException(String message, Throwable cause) {
		super(message, cause);
	}
}
