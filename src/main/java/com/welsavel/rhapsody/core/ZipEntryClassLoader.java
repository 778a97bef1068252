/*
 * Holds every file of one zip archive in memory, keyed by entry name, and serves those files as
 * classes, streams and URLs for a ModuleClassLoader. Each constructor reads the whole archive at
 * once through loadEntries. findClass then turns the stored bytes into a class through the owner's
 * defineEmbeddedClass, so the class is defined in the owner, and caches the result. The resource
 * methods read the same map, except getResourceAsStream, which goes back to the owner, and the
 * owner searches all of its loaders.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.util.BufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipEntryClassLoader extends ClassLoader {

  // The archive entries
  private HashMap entries = new HashMap();

  // The defined classes
  private HashMap definedClasses = new HashMap();

  // The owning classloader
  private ModuleClassLoader owner = null;

  // The URL Protocol
  private String urlProtocol = decodeString("");

  ZipEntryClassLoader(InputStream inputStream, ModuleClassLoader owner)
      throws IOException {
    super(owner);
    this.owner = owner;
    // The stream is read to its end here; when ModuleClassLoader passes its ZipInputStream
    // positioned at a nested entry, only that entry's bytes are consumed, as an archive of their
    // own.
    loadEntries(inputStream);
  }

  ZipEntryClassLoader(byte[] buf, ModuleClassLoader owner)
      throws IOException {
    super(owner);
    this.owner = owner;
    loadEntries(new ByteArrayInputStream(buf));
  }

  ZipEntryClassLoader(byte[] buf, int off, int len, ModuleClassLoader owner)
      throws IOException {
    super(owner);
    this.owner = owner;
    loadEntries(new ByteArrayInputStream(buf, off, len));
  }

  /**
   * Synchronized so that the lookup, the removal and the definition happen once per name, because
   * defining the same class twice in one loader throws LinkageError. After a class is defined, its
   * bytes are removed from entries, so findResource and getZipResourceAsStream stop returning that
   * class file.
   */
  public synchronized Class findClass(String className)
      throws ClassNotFoundException {
    Class clazz = (Class) definedClasses.get(className);
    if (clazz == null) {
      String fileName =
          new StringBuffer()
              .append(className.replace('.', '/'))
              .append(decodeString(""))
              .toString();
      byte[] buf;
      buf = (byte[]) entries.remove(fileName);
      if (buf == null) {
        throw new ClassNotFoundException();
      }
      clazz = owner.defineEmbeddedClass(className, buf, 0, buf.length);
      if (clazz == null) {
        throw new ClassFormatError();
      }
      definedClasses.put(className, clazz);
    }
    return clazz;
  }

  /**
   * Returns at most one URL, because each archive holds a name only once.
   */
  public Enumeration findResources(String name) throws IOException {
    Vector v = new Vector();
    URL u = findResource(name);
    if (u != null) {
      v.add(u);
    }
    return v.elements();
  }

  public URL findResource(String name) {
    byte[] buf = (byte[]) entries.get(name);

    if (buf == null) {
      return null;
    }

    InMemoryStreamHandler ush = new InMemoryStreamHandler(this);
    URL u = null;
    try {
      // The URL has an empty host, port 0 and the entry name as its file, and uses whatever
      // protocol setURLProtocol last set.
      u = new URL(urlProtocol, "", 0, name, ush);
    } catch (MalformedURLException e) {
      return null;
    }
    return u;
  }

  public InputStream getResourceAsStream(String name) {
    return owner.getResourceAsStream(name);
  }

  public InputStream getZipResourceAsStream(String name) {
    byte[] buf = (byte[]) entries.get(name);
    if (buf == null)
      return null;
    return new ByteArrayInputStream(buf);
  }

  private void loadEntries(InputStream inputStream) {
    int n;
    byte[] buf = BufferPool.getBuffer();
    ZipInputStream zip = null;

    try {
      zip = new ZipInputStream(inputStream);
      byte[] bytes;
      for (ZipEntry zipEntry = zip.getNextEntry();
           zipEntry != null;
           zipEntry = zip.getNextEntry()) {
        if (!zipEntry.isDirectory() && ! zipEntry.getName().endsWith(decodeString(""))) {
          ByteArrayOutputStream byteArrayOutputStream =
              new ByteArrayOutputStream();
          // For a ZipInputStream, available() turns 0 only once the end of the entry has been
          // reached, and it can still report 1 when the next read returns -1, hence the check on
          // n.
          while (zip.available() != 0) {
            n = zip.read(buf, 0, buf.length);
            if (n != -1) {
              byteArrayOutputStream.write(buf, 0, n);
            }
          }
          bytes = byteArrayOutputStream.toByteArray();
          entries.put(zipEntry.getName(), bytes);
        }
      }
    } catch (IOException e) {
      // If reading fails, the entries already read stay in the map and the constructor returns
      // normally.
      e.printStackTrace();
    } finally {
      BufferPool.returnBuffer(buf);
    }
  }

  public void setURLProtocol(String urlProtocol) {
    this.urlProtocol = urlProtocol;
  }

  static HashMap getEntries(ZipEntryClassLoader classLoader) {
    return classLoader.entries;
  }

    /**
     * Uses the same five-key XOR scheme, with its own keys chosen by index mod 5.
     */
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int shift = 0;
            switch (i % 5) {
                case 0: {
                    shift = 89;
                    break;
                }
                case 1: {
                    shift = 28;
                    break;
                }
                case 2: {
                    shift = 37;
                    break;
                }
                case 3: {
                    shift = 40;
                    break;
                }
                default: {
                    shift = 82;
                    break;
                }
            }
            chars[i] ^= shift;
        }
        return new String(chars);
    }

}
