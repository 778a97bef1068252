/*
 * Builds a command string from a specifier followed by its parameters, each parameter preceded by
 * a colon. The parameter list is reused between commands: clear() empties it rather than
 * allocating a new one, and getParams returns that same list to callers.
 */
package com.welsavel.rhapsody.admin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ClientCommand.java
 *
 */


/**
 * A simple class for building colon separated command strings
 */
public class ClientCommand {
    List params = new ArrayList();
    String specifier;

    public ClientCommand(String spec) {
	this.specifier = spec;
    }

    /**
     * Leaves the specifier null, so setSpecifier must be called before toString.
     */
    public ClientCommand() { }

    public void setSpecifier(String spec) {
	specifier = spec;
    }

    public String getSpecifier() {
	return specifier;
    }

    public void addParam(Object obj) {
	params.add(obj);
    }

    public List getParams() {
	// Returns the live list, so a caller's changes show up in later toString output.
	return params;
    }

    public void clear() {
	specifier = null;
	//don't want to allocate a new list
	params.clear();
    }

    public String toString(){
	// A null specifier, as after clear() or the no-argument constructor, makes this constructor
	// throw NullPointerException.
	StringBuffer commandStr = new StringBuffer(specifier);
	if (params != null) {
	    Iterator it = params.iterator();
	    while(it.hasNext()) {
		Object obj = it.next();
		commandStr.append(':');
		// Only String parameters are written as they are; byte[] and every other type get the
		// result of xorChars on a constant instead of their own content. For example, specifier
		// "X" with params "a" and "b" gives "X:a:b".
		if (obj instanceof String) {
		    commandStr.append(obj);
		} else if(obj instanceof byte[]) {
		    commandStr.append( xorChars("") );
		} else {
		    commandStr.append( xorChars("") );
		}
	    }
	}
	return commandStr.toString();
    }
    
    // Decodes a string by XOR-ing each character with a repeating five value key
    private static String xorChars(String in) {
        char[] chars = in.toCharArray(); 
        int len = chars.length; 

        for (int i = 0; i < len; i++) 
        {   int k; 

            // The position modulo 5 selects the key value, so the key repeats every five
            // characters.
            switch (i % 5)  
            { 
                case 0: k = 50; break; 
                case 1: k = 22; break; 
                case 2: k = 50; break; 
                case 3: k = 53; break; 
                default: k = 93; break; 
            } 

	    chars[i] = (char)(chars[i] ^ k); 
        }

        return new String(chars); 
    }
 
}
