/*
 * Operations a client runs on one LDAP server connection, with each entry addressed by its path
 * (distinguished name). Reads return collections of attribute pairs, and each method declares
 * GeneralLDAPException for failures.
 */
package com.welsavel.rhapsody.ldap;

import java.util.Collection;

public interface LDAPConnection {
	void disconnect() throws GeneralLDAPException;
	Collection read(String path) throws GeneralLDAPException;
	Collection read(String path, String[] attr) throws GeneralLDAPException;
	void delete(String path) throws GeneralLDAPException;
	void addAttribute(String path, String name, byte[] value) throws GeneralLDAPException;
	void deleteAttribute(String path, String name, byte[] value) throws GeneralLDAPException;
	void replaceAttribute(String path, String name, byte[] value) throws GeneralLDAPException;
	void search(String path, int scope, String filter, String[] attr) throws GeneralLDAPException;
	void rename(String oldname, String newname) throws GeneralLDAPException;
	void add(String path, Object[] attrs) throws GeneralLDAPException;
}
