/*
 * Keeps a static registry of roles by name, seeded with the common role from AllPrivilegesRole
 * when the class loads. getRole returns the registered instance, or creates and registers a
 * StoredRole for a name it has not seen, so later lookups of that name return the same object.
 * Subclasses decide which commands a role holds and how commands are added or removed.
 */
package com.welsavel.rhapsody.admin;

import java.util.HashMap;
import java.util.Map;

public abstract class Role {
	public static final String COMMON_ROLE_NAME = "";
	public static final String PERSONAL_ROLE_SUFFIX = "";
	
	private static Map registry = new HashMap();
	private static Role commonRole = AllPrivilegesRole.getInstance();
	
	static {
		registry.put(commonRole.getName(), commonRole);
	}
	
	public static Role getRole(String name) {
		Role role = (Role) registry.get(name);
		// Any name yields a role, so callers cannot tell a new role from an existing one.
		if (role == null) {
			role = new StoredRole(name);
			registry.put(name, role);
		}
		return role;
	}
	
	static Role getCommonRole() {
		return commonRole;
	}
	
	static Role getPersonalRole() {
		return getRole(decode(""));
	}

	String name;
	
	Role(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	abstract boolean hasCommand(String command);
	
	public abstract String addCommand(String command);
	public abstract String removeCommand(String command);

	// reverses the XOR obfuscation of string constants
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
