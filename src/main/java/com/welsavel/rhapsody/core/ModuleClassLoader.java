package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.BufferPool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModuleClassLoader extends ClassLoader {

  /**
   * List of all of the loaders
   */
  private List loaders = new ArrayList();

  /**
   * Cache Directory
   */
  private File nativeCacheDir = null;

  /**
   * Timer to handle all deletions
   */
  private final static Timer timer = new Timer(true);

  /**
   * Counter
   */
  private int counter = 0;

  static int getAndIncrementCounter(ModuleClassLoader loader) {
    return loader.counter++;
  }

  static Timer getTimer() {
    return timer;
  }

  /**
   * Deal with the JAR File provided
   * @param jar The JAR File
   * @param parent The parent ClassLoader
   * @throws java.io.IOException if there's a problem
   */
  ModuleClassLoader(File jar, ClassLoader parent) throws IOException {
    super(parent);

    if (jar.getAbsolutePath().endsWith(decodeString(""))) {
      loadArchive(jar);
    }
  }

  /**
   * Load an Archive
   * @throws java.io.IOException if a problem occurs
   */
  private void loadArchive(File jar) throws IOException {
    File parent = jar.getParentFile();

    // Figure out where to put native libraries
    if (parent != null) {
      File cacheDir =
          new File(parent,
              new StringBuffer()
                  .append(decodeString(""))
                  .append(File.separator)
                  .append(jar.getName())
                  .toString());

      // Fail if it exists but is not a directory
      if (cacheDir.exists() && (! cacheDir.isDirectory()))
        throw new IOException(
            new StringBuffer()
                .append(decodeString(""))
                .append(cacheDir.getAbsolutePath())
                .toString());

      // Iterate over everything in there and set up the timer
      if (cacheDir.exists()) {
        File[] children = cacheDir.listFiles(new FileExtensionFilter(this));
        for(int i = 0; i < children.length; i++)
          timer.schedule(new FileDeleteTask(children[i].getAbsoluteFile()),
              0L, 30000L);
      }

      // Set the cached native library directory
      nativeCacheDir = cacheDir;
    }

    InputStream inputStream = new FileInputStream(jar);

    // The archive itself is the first loader
    ZipEntryClassLoader loader =
        new ZipEntryClassLoader(inputStream, this);
    loader.setURLProtocol(decodeString(""));
    loaders.add(loader);

    // Get ready to process embedded Jars
    try {
      inputStream.reset();
    } catch (IOException e) {
      inputStream.close();
      inputStream = new FileInputStream(jar);
    }
    ZipInputStream zip = new ZipInputStream(inputStream);

    // Grab the first entry
    ZipEntry zipEntry = zip.getNextEntry();

    // Process until no more entries
    while (zipEntry != null) {
      if (zipEntry.getName().endsWith(decodeString(""))) {
        loaders.add(new ZipEntryClassLoader(zip, this));
        zip.closeEntry();
      }

      // Next
      zipEntry = zip.getNextEntry();
    }

    zip.close();
  }

  /**
   * Find this ClassLoader's Manifest
   * @return The URL to the Manifest, if there is one
   */
  URL findManifest() {
    ZipEntryClassLoader loader = (ZipEntryClassLoader) loaders.get(0);
    return loader.findResource(decodeString(""));
  }

  /**
   * Find this ClassLoader's Manifest
   * @return The URL to the Manifest, if there is one
   */
  public URL getManifestFile() {
    ZipEntryClassLoader loader = (ZipEntryClassLoader) loaders.get(0);
    return loader.findResource(decodeString(""));
  }

  /**
   * Read the entire contents of a resource and disgorge it in byte array
   * form for manipulation
   * @param name The name of the resource
   * @return The bytes for the resource
   */
  byte[] readResourceBytes(String name) {
    if (name != null && name.trim().length() != 0) {
      InputStream stream = getResourceAsStream(name);
      if (stream == null)
        return null;
      try {
        int len;
        byte[] buffer = BufferPool.getBuffer();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while((len = stream.read(buffer)) >= 0) {
          outStream.write(buffer, 0, len);
        }
        BufferPool.returnBuffer(buffer);
        outStream.close();
        return outStream.toByteArray();
      } catch(IOException e) {
        // do nothing
      }
    }
    return null;
  }

  /**
   * Get the list of loaders
   * @return The loader list
   */
  private synchronized List getLoaders() {
    return loaders;
  }

  /**
   * Attempt to find the class by searching through the known ClassLoaders
   * @see java.lang.ClassLoader#findClass(java.lang.String) {@inheritDoc}
   */
  public Class findClass(String className)
      throws ClassNotFoundException
  {
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();
      try {
        return current.findClass(className);
      } catch (ClassNotFoundException cnfe) {
        // do nothing until we've exhausted the list
      }
    }
    return super.findClass(className);
  }

  /**
   * Attempt to load the named class by searching through the known
   * ClassLoaders
   * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean) {@inheritDoc}
   */
  protected Class loadClass(String className, boolean resolve)
      throws ClassNotFoundException
  {
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();

      try {
        // Find the class
        Class clazz = current.findClass(className);

        // Resolve if we've got the go ahead
        if (resolve) {
          resolveClass(clazz);
        }
        return clazz;

      } catch (ClassNotFoundException cnfe) {
        // do nothing until we've exhausted the list
      }
    }
    return super.loadClass(className, resolve);
  }

  /**
   * Define Embedded Class helper function
   * @param className THe class name
   * @param buf The buffer
   * @param off Offset TO
   * @param len Length
   * @return The class
   */
  public Class defineEmbeddedClass(String className, byte[] buf, int off,
                                   int len) {
    return defineClass(className, buf, off, len);
  }

  /**
   * Get a particular resource.
   * @see java.lang.ClassLoader#getResource(java.lang.String) {@inheritDoc}
   */
  public URL getResource(String name) {
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();
      URL u = current.findResource(name);
      if (u != null)
        return u;
    }
    return super.getResource(name);
  }

  /**
   * Get a particular resource as a Java IO Input Stream
   * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String) {@inheritDoc}
   */
  public InputStream getResourceAsStream(String name) {
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();
      InputStream is = current.getZipResourceAsStream(name);
      if (is != null)
        return is;
    }
    return super.getResourceAsStream(name);
  }

  /**
   * Find all of the URLs for a particular resource
   * @see java.lang.ClassLoader#findResources(java.lang.String) {@inheritDoc}
   */
  public Enumeration findResources(String name) throws IOException {
    Vector result = new Vector();
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();
      Enumeration en = current.findResources(name);
      while(en.hasMoreElements()) {
        Object o = en.nextElement();
        result.add(o);
      }
    }
    Enumeration en = super.findResources(name);
    while(en.hasMoreElements())
      result.add(en.nextElement());
    return result.elements();
  }

  /**
   * Find a particular resource and return its URL
   * @see java.lang.ClassLoader#findResource(java.lang.String) {@inheritDoc}
   */
  public URL findResource(String name) {
    Iterator loadIterator = getLoaders().iterator();
    while (loadIterator.hasNext()) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) loadIterator.next();
      URL u = current.findResource(name);
      if (u != null)
        return u;
    }
    return super.findResource(name);
  }

  /**
   * Finds a native library, copying it from the embedded archive or from
   * the library path into the native library cache directory.
   * @see java.lang.ClassLoader#findLibrary(java.lang.String) {@inheritDoc}
   */
  protected String findLibrary(String name) {

    // This variable name is the way that native libraries get named
    // across platforms. If Windows, 'name.dll', if Unix, 'libname.so',
    // if Mac, 'libname.jnilib'
    String libraryFilename = System.mapLibraryName(name);

    if (getLoaders().size() > 0) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) getLoaders().get(0);
      // In the embedded class path only the top level classloader's URL is
      // used to search for natives.
      InputStream nativeLibraryInput =
          current.getResourceAsStream(libraryFilename);
      if (nativeLibraryInput != null) {
        String e;
        try {
          e = cacheNativeLibrary(name, nativeLibraryInput);
        } finally {
          try {
            nativeLibraryInput.close();
          } catch (IOException ie) {

          }
        }
        if (e != null) {
          InputStream isDeplib =
              current.getResourceAsStream(
                  libraryFilename + decodeString(""));
          if (isDeplib != null) {
            Collection deplibs;

            try {
              deplibs = readNameList(isDeplib);
            } catch (IOException ioe) {
              LogManager
                  .getSystemLog()
                  .error(
                      new StringBuffer()
                          .append(decodeString(""))
                          .append(libraryFilename + decodeString(""))
                          .toString(),
                      ioe);
              deplibs = null;
            } finally {
              try {
                isDeplib.close();
              } catch (IOException ie) {
                // ignore
              }
            }

            // Check to make sure everything is there
            if (deplibs != null) {
              Iterator printer = deplibs.iterator();
              while (printer.hasNext()) {
                String depname = printer.next().toString();
                if (findDependentLibrary(depname) == null) {
                  LogManager.getSystemLog().warn(
                      new StringBuffer().append(decodeString(""))
                          .append(depname)
                          .append(
                              decodeString(""))
                          .toString());
                }
              }
            }

          }
          return e;
        }
      }
    }

    // Look through the library path and copy the library to the native
    // library cache directory
    String[] paths = initializePath(decodeString(""));
    for (int i = 0; i < paths.length; i++) {
      File file = new File(paths[i], libraryFilename);
      if (file.exists()) {
        String e = cacheNativeLibrary(name, file);
        if (e != null)
          return e;
      }
    }

    // Not found: defer to the default implementation.
    return super.findLibrary(name);
  }

  /** Obtain the directory the native libraries are cached in.
   *
   * @return the native library cache directory, or null if there is none.
   * This directory may not exist yet.
   */
  protected File getNativeLibraryCacheDir() {
    return nativeCacheDir;
  }

  /**
   * If we find a native library within a jar file, we need to stream the
   * contents of that library into a temporary file
   * @param nativeLibraryName The name of the native library
   * @param nativeLibraryFile The file that represents that native library
   * @return The absolute path of the file created.
   */
  protected String cacheNativeLibrary(
      String nativeLibraryName, File nativeLibraryFile) {
    InputStream nativeLibraryInput;
    try {
      nativeLibraryInput = new FileInputStream(nativeLibraryFile);
    } catch (FileNotFoundException e) {
      // return null if we can't find it
      return null;
    }
    try {
      return cacheNativeLibrary(nativeLibraryName, nativeLibraryInput);
    } finally {
      try {
        nativeLibraryInput.close();
      } catch (IOException e2) {
        // ignore
      }
    }
  }

  protected String cacheNativeLibrary(
      String nativeLibraryName, InputStream nativeLibraryInput) {
    return cacheNativeLibrary(nativeLibraryName, nativeLibraryInput,
        new LibraryNameSource(
            this, nativeLibraryName));
  }

  /**
   * Copies the stream as a file local to the cache dir as the first
   * name from the traits' name iterator that is not already in use.
   */
  protected String cacheNativeLibrary(
      String nativeLibraryName,
      InputStream nativeLibraryInput,
      ModuleClassLoader.CachedNativeLibraryTraits traits) {

    byte[] b_buffer;
    int n_read;
    File file;

    OutputStream fileOutputStream = null;

    File libraryCacheDir = getNativeLibraryCacheDir();

    try {
      if ((libraryCacheDir == null)
          || (libraryCacheDir.exists() && (!libraryCacheDir.isDirectory())))
        return null;

      // Create the cache directory, if needed.
      if (!libraryCacheDir.exists()) {
        if (!libraryCacheDir.mkdirs())
          return null;
      }

      // Find an unused file name and stream the data to the file
      // (ignoring the original file name altogether).
      Iterator dependentNames = traits.nameIterator();
      while (dependentNames.hasNext()) {
        file = new File(libraryCacheDir, dependentNames.next().toString());
        if (file.createNewFile()) {
          fileOutputStream = new FileOutputStream(file);
          b_buffer = new byte[1024];
          while ((n_read = nativeLibraryInput.read(b_buffer)) > 0) {
            fileOutputStream.write(b_buffer, 0, n_read);
          }
          return file.getAbsolutePath();
        } else if (file.exists()) {
          traits.resolveFileCollision(file);
        }
      }

    } catch (IOException ioe) {
      return null;
    } finally {
      // Clean up if needed
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException ioe) {

        }
      }
    }

    return null;
  }

  /**
   * Reads a stream containing one name per line.
   *
   * @param nameListInput The stream to read the names from.
   *
   * @return a collection of the trimmed names in the stream.
   */
  private Collection readNameList(InputStream nameListInput) throws IOException {
    BufferedReader nameListReader = new BufferedReader(new InputStreamReader(
        nameListInput));
    Collection nameListResult = new ArrayList();
    String line;
    while ((line = nameListReader.readLine()) != null) {
      if (line.trim().length() != 0 && !line.startsWith(""))
        nameListResult.add(line.trim());
    }
    return nameListResult;
  }

  /**
   * Create an array of Strings each element one of the paths.
   *
   * @param property name of system property listing java paths.
   * @return The array of paths each listed separately.
   */
  protected static String[] initializePath(String property) {
    String path = property.length() == 0 ? "" : System.getProperty(property, "");
    String psep = File.pathSeparator;
    int plen = path.length();
    int psep_idx = path.indexOf(psep);
    int count = 0;
    while (psep_idx >= 0) {
      count++;
      psep_idx = path.indexOf(psep, psep_idx + 1);
    }

    // Create the array to hold the count paths.
    String[] paths = new String[count + 1];

    // Add each directory to the path.
    int start = 0;
    count = 0;
    psep_idx = path.indexOf(psep);
    while (psep_idx >= 0) {
      if (psep_idx - start > 0) {
        paths[count++] = path.substring(start, psep_idx);
      }
      // This is a special case: two separators creates a "" path entry.
      if (psep_idx - start == 0) {
        paths[count++] = "";
      }
      start = psep_idx + 1;
      psep_idx = path.indexOf(psep, start);
    }
    paths[count] = path.substring(start, plen);
    return paths;
  }

  /**
   * Copies a dependent native library from the stream into the native
   * library cache directory.
   *
   * @param depname The name of the dependent library.
   * @return The String pointing to the local (cached) version of the native
   * library, or null if it could not be cached.
   */
  protected String cacheDependentNativeLibrary(String depname, InputStream depnameInput) {
    return cacheNativeLibrary(depname, depnameInput, new CollisionLibraryNameSource(this, depname));
  }

  protected String findDependentLibrary(String depname) {
    // First ask the default implementation
    String fn;
    if ((fn = super.findLibrary(depname)) != null)
      return fn;

    String depfn = System.mapLibraryName(depname);

    // Look for the dependent library in the embedded classpath.
    if (getLoaders().size() > 0) {
      ZipEntryClassLoader current =
          (ZipEntryClassLoader) getLoaders().get(0);
      InputStream depInput = current.getResourceAsStream(depfn);
      if (depInput != null) {
        String e;
        try {
          e = cacheDependentNativeLibrary(depname, depInput);
        } finally {
          try {
            depInput.close();
          } catch (IOException ioe) {
          }
        }
        if (e != null)
          return e;
      }
    }

    // Not found.
    return null;
  }

  public static void main(String[] argv) {
    try {
      ModuleClassLoader acl =
          new ModuleClassLoader(
              new File(decodeString("")), null);
      Enumeration en = acl.getResources(decodeString(""));
      while (en.hasMoreElements()) {
        System.out.println(en.nextElement());
      }
      acl.loadClass(decodeString(""));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public interface CachedNativeLibraryTraits
  {
    /**
     * Specifies the behavior that an implementation should take when two {@link java.net.URL} objects generate the
     * same file name for their local cache entry.
     *
     * @param file The colliding file.
     */
    public void resolveFileCollision(File file);

    /**
     * An iterator which iterates over the names of resources (native libraries/objects) to load.
     *
     * @return The names of the libraries to load from within the module.
     */
    public Iterator nameIterator();
  }

    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int shift = 0;
            switch (i % 5) {
                case 0: {
                    shift = 7;
                    break;
                }
                case 1: {
                    shift = 80;
                    break;
                }
                case 2: {
                    shift = 71;
                    break;
                }
                case 3: {
                    shift = 25;
                    break;
                }
                default: {
                    shift = 100;
                    break;
                }
            }
            chars[i] ^= shift;
        }
        return new String(chars);
    }

}
