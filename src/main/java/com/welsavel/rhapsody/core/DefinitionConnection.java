package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>Connection through which definition data can be accessed. This connection is based on a URL
 * path that identifies a unique definition known to Rhapsody.</p>
 *
 */
public final class DefinitionConnection extends URLConnection {

  Definition definition = null;

  /**
   * Constructor.
   */
  DefinitionConnection(URL url) {
    super(url);
  }

  public synchronized void connect() throws IOException {
    if (!connected) {
      String path = url.getPath();
      try {
        definition = StateManager.getInstance().getDefinition(path);
      }
      catch (RhapsodyException exception) {
        throw new IOException(exception.getMessage());
      }     
      connected = true;
    }
  }

  public InputStream getInputStream() throws IOException {
    if (!connected) {
      connect();
    }

    if (definition == null) {
      throw new IOException(decodeString("") + url.toExternalForm());
    }

    return definition.getInputStream();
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
           case 0: c = 60;   break;
           case 1: c = 26;   break;
           case 2: c = 20;   break;
           case 3: c = 60;   break;
           default: c = 111;   break;
        }
        chars[i] = (char)(chars[i]^c);
        i++;
     } while (i < len);
     return new String(chars);
  }
}
