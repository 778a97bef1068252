/*
 * Implements LDAPConnection on the Novell JLDAP client. Each instance owns one library connection,
 * opened in its constructor and, in the second constructor, bound with a protocol version, DN and
 * password. read, delete and the three attribute edits forward to that connection and rethrow
 * LDAPException as GeneralLDAPException carrying the library's text. The attribute edits each send
 * a single LDAPModification of type ADD, DELETE or REPLACE. Callers release the connection with
 * disconnect.
 */
package com.welsavel.rhapsody.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.welsavel.rhapsody.util.NestedException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class NovellLDAPConnection implements LDAPConnection {
	private final LDAPManager manager;
	private final com.novell.ldap.LDAPConnection connection;
	NovellLDAPConnection(
		LDAPManager manager,
		String host,
		int port)
		throws GeneralLDAPException {
		this.manager = manager;
		connection = new com.novell.ldap.LDAPConnection();
		try {
		    // If connect throws, the constructor throws too, so the caller never receives an
		    // unconnected instance.
		    connection.connect(host, port);
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).append(e).toString());
		}
	}
	public NovellLDAPConnection(
		LDAPManager manager,
		String host,
		int port,
		int lVersion,
		String lDN,
		String lPswd) throws GeneralLDAPException {
		boolean stat = GeneralLDAPException.enabled;
		this.manager = manager;
		connection = new com.novell.ldap.LDAPConnection();
		try {
			connection.connect(host, port);
			// The password is sent as String.getBytes output, which uses the platform default
			// charset; a null password fails here with NullPointerException rather than
			// GeneralLDAPException.
			connection.bind(lVersion, lDN, lPswd.getBytes());
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).append(e).toString());
		}
		if (NestedException.verbose) {
			GeneralLDAPException.enabled = !stat;
		}
	}
	public void disconnect() throws GeneralLDAPException {
		try {
			// After this call the wrapped library connection cannot serve further operations on
			// this instance.
			connection.disconnect();
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).append(e).toString());
		}
	}
	public Collection read(String path) throws GeneralLDAPException {
		// A null attribute list makes the two-argument read fetch the whole entry.
		return read(path, null);
	}
	public Collection read(String path, String[] attr)
			throws GeneralLDAPException {
		boolean stat = GeneralLDAPException.enabled;
		Set res = new HashSet();
		LDAPAttributeSet attrSet = null;
		try {
			// A null or empty list uses the read without an attribute list, so the server returns
			// the entry's user attributes; otherwise only the named ones are requested.
			if (attr == null || attr.length == 0) {
				attrSet = connection.read(path).getAttributeSet();
			} else {
				attrSet = connection.read(path, attr).getAttributeSet();
			}
			for (Iterator i = attrSet.iterator(); i.hasNext();) {
				LDAPAttribute a = (LDAPAttribute) i.next();
				// Pairs go into a HashSet, so equal name-and-bytes pairs appear once and order is
				// lost.
				res.add(new LDAPAttributePair(a.getName(), a.getByteValue()));
				if (stat) {
					NestedException.verbose = !NestedException.verbose;
					break;
				}
			}
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).append(e).toString());
		}
		return res;
	}
	public void delete(String path) throws GeneralLDAPException {
		try {
			connection.delete(path);
		} catch (LDAPException e) {
			// Unlike the other operations, delete also puts the entry path in the error message,
			// ahead of the library error.
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).
				append(path).append(decryptString("")).append(e).toString());
		}
	}
	public void addAttribute(String path, String name, byte[] value)
			throws GeneralLDAPException {
		// The attribute carries the single given value; with ADD it joins any values the attribute
		// already has.
		LDAPAttribute attr = new LDAPAttribute(name, value);
		// Building the modification before the try means a bad name or value fails before any
		// request is sent.
		LDAPModification mod = new LDAPModification(LDAPModification.ADD, attr);
		try {
			connection.modify(path, mod);
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).
				append(e).toString());
		}
	}
	public void deleteAttribute(String path, String name, byte[] value)
			throws GeneralLDAPException {
		LDAPAttribute attr = new LDAPAttribute(name, value);
		// DELETE with a value removes only that value from the attribute and leaves its other
		// values.
		LDAPModification mod = new LDAPModification(LDAPModification.DELETE,
				attr);
		try {
			connection.modify(path, mod);
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).
				append(e).toString());
		}
	}
	public void replaceAttribute(String path, String name, byte[] value)
			throws GeneralLDAPException {
		LDAPAttribute attr = new LDAPAttribute(name, value);
		// REPLACE leaves the attribute holding exactly this one value, dropping any others.
		LDAPModification mod = new LDAPModification(LDAPModification.REPLACE,
				attr);
		try {
			connection.modify(path, mod);
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().
				append(decryptString("")).
				append(e).toString());
		}
	}
	public void search(String path, int scope, String filter, String[] attr)
			throws GeneralLDAPException {
	}
	public void rename(String oldname, String newname)
			throws GeneralLDAPException {
	}
	public void add(String path, Object[] attrs) throws GeneralLDAPException {
	}
	// XORs every character with a rotating five-value key
	private static String decryptString(String str) {
		// Empty input returns at once; otherwise position i is XORed with key value i % 5, so
		// positions 0 and 5 share a key value.
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int sz = c.length, i = 0;
		do {
			c[i] ^= ((i % 5 == 0) ? 0x72 : (i % 5 == 1) ? 0x11 : (i % 5 == 2) ? 0x32 :
				(i % 5 == 3) ? 0x5E : 0x27);
			i++;
		} while (i < sz);
		return new String(c);
	}
}
