/*
 * Single shared entry point for LDAP access. readUrl fetches one entry described entirely by an
 * LDAP URL, without a connection held by this class. The two factory methods open a
 * NovellLDAPConnection, either anonymous or bound with credentials. Novell LDAP library errors are
 * rethrown as GeneralLDAPException.
 */
package com.welsavel.rhapsody.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPUrl;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LDAPManager {
	private static final LDAPManager instance = new LDAPManager();
	public static LDAPManager getInstance() {
		return instance;
	}
	public Collection readUrl(String url) throws GeneralLDAPException {
		// A HashSet holds the pairs, so attributes equal by name and bytes appear once and their
		// order is not kept.
		Set res = new HashSet();
		LDAPAttributeSet attrSet = null;
		try {
			LDAPUrl lurl = new LDAPUrl(url);
			// The static read takes host, entry and attribute choice from the URL itself, so no
			// connection object is passed in.
			LDAPEntry entry = com.novell.ldap.LDAPConnection.read(lurl);
			attrSet = entry.getAttributeSet();
			for (Iterator i = attrSet.iterator(); i.hasNext();) {
				LDAPAttribute attr = (LDAPAttribute) i.next();
				// Each attribute adds one pair, built from the single byte array that getByteValue
				// returns.
				res.add(new LDAPAttributePair(attr.getName(), attr
						.getByteValue()));
				if (GeneralLDAPException.enabled) {
					break;
				}
			}
		} catch (MalformedURLException e) {
			// Both malformed URLs and server errors become GeneralLDAPException, with the cause's
			// text appended to the message rather than chained as its cause.
			throw new GeneralLDAPException(new StringBuffer().append(decryptString("")).
				append(e).toString());
		} catch (LDAPException e) {
			throw new GeneralLDAPException(new StringBuffer().append(decryptString("")).
				append(e).toString());
		}
		return res;
	}
	public LDAPConnection getAnonymousConnection(String host, int port)
			throws GeneralLDAPException {
		return new NovellLDAPConnection(this, host, port);
	}
	public LDAPConnection getConnection(String host,
		int port, int lVersion, String lDN, String lPswd)
		throws GeneralLDAPException {
		return new NovellLDAPConnection(
			this, host, port, lVersion, lDN, lPswd);
	}
	// XORs every character with a rotating five-value key
	private static String decryptString(String str) {
		// Empty input returns at once; otherwise position i is XORed with key value i % 5.
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int sz = c.length, i = 0;
		do {
			c[i] ^= ((i % 5 == 0) ? 0x41 : (i % 5 == 1) ? 0x12 : (i % 5 == 2) ? 0x22 :
				(i % 5 == 3) ? 0x23 : 0x3E);
			i++;
		} while (i < sz);
		return new String(c);
	}
}
