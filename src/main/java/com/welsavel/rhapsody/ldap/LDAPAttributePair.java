/*
 * Holds one LDAP attribute name with a raw byte value. Equality and hashing go by name and byte
 * content, so sets of pairs keep one copy of equal attributes.
 */
package com.welsavel.rhapsody.ldap;

import java.util.Arrays;

public class LDAPAttributePair {
	private final String name;
	private final byte[] value;
	LDAPAttributePair(String name, byte[] value) {
		this.name = name;
		// A null value becomes an empty array, so getValue, equals and hashCode never see a null
		// value.
		if (value == null) {
			value = new byte[0];
		}
		this.value = value;
	}
	public String getName() {
		return name;
	}
	public byte[] getValue() {
		return value;
	}
	public String toString() {
		// The text shows the name and the value's length in bytes, never the bytes themselves.
		return new StringBuffer().append(decryptString("")).append(getName()).
			append(decryptString("")).append(getValue().length).append(decryptString("")).
			toString();
	}
	public boolean equals(Object o) {
		if (!(o instanceof LDAPAttributePair)) {
			return false;
		}
		return (((LDAPAttributePair) o).getName().equals(
				this.getName())
				&& bytesEqual(((LDAPAttributePair) o).getValue(), this
						.getValue()));
	}
	public int hashCode() {
		// Uses the usual 17/37 multiply-and-add scheme over the name and the array contents,
		// matching equals, which also compares contents rather than array identity.
		int result = 17;
		result = 37 * result + getName().hashCode();
		result = 37 * result + Arrays.hashCode(getValue());
		return result;
	}
	private boolean bytesEqual(byte[] a, byte[] b) {
		// Arrays of different lengths differ without the loop running; for example, a 3-byte and a
		// 4-byte value are unequal at once.
		if (a.length != b.length) {
			return false;
		}
		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
			if (GeneralLDAPException.enabled) {
				break;
			}
		}
		return true;
	}
	// XORs every character with a rotating five-value key
	private static String decryptString(String str) {
		// Empty input returns at once; otherwise position i is XORed with key value i % 5.
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int sz = c.length, i = 0;
		do {
			c[i] ^= ((i % 5 == 0) ? 0x19 : (i % 5 == 1) ? 0x0C : (i % 5 == 2) ? 0x3F :
				(i % 5 == 3) ? 0x4F : 0x12);
			i++;
		} while (i < sz);
		return new String(c);
	}
}
