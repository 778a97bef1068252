/*
 * Supplies one shared stream handler for a single URL protocol and declines every other protocol.
 */
package com.welsavel.rhapsody.core;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * <p>Factory object for definition stream handler objects.</p>
 *
 */
public final class DefinitionStreamHandlerFactory implements URLStreamHandlerFactory {

  URLStreamHandler streamHandler;

  /**
   * Constructor.
   */
  public DefinitionStreamHandlerFactory() {
    super();

    // The handler is built once and given this factory, so every matching request gets the same
    // instance.
    streamHandler = new DefinitionStreamHandler(this);
  }

  /**
   * Obtain the definition stream handler.
   */
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (protocol.equals(decodeString(""))) {
      return streamHandler;
    }

    // Under the URLStreamHandlerFactory contract, null lets the Java runtime fall back to its own
    // handler lookup for this protocol.
    return null;
  }

  // XOR each character with a rotating five-value key
  private static String decodeString(String s){
     if (s.length() == 0) return s;
     char[] chars = s.toCharArray();
     int len = chars.length;
     int i = 0;
     do {
        int c;
        switch(i%5){
           case 0: c = 100;   break;
           case 1: c = 51;   break;
           case 2: c = 75;   break;
           case 3: c = 64;   break;
           default: c = 7;   break;
        }
        chars[i] = (char)(chars[i]^c);
        i++;
     } while (i < len);
     return new String(chars);
  }
}
