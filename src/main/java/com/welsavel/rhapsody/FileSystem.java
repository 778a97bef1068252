package com.welsavel.rhapsody;

import java.io.File;

/**
 * A generic interface to the filesystem.
 *
 **/
public interface FileSystem
  {

  /**
   * Get a File object for the given path.
   * <p>
   * <B>Note :</b> If the parameter is a relative path, then
   * the path that is returned is relative to the
   * "base directory".
   *
   * @return a File object for the path.
   * @param filePath the name of the file to construct.
   *
   */
  File getFile(String filePath);

  /**
   * Get a File object for a directory, creating the
   * directory if it does not yet exist.
   * <p>
   * <b>NOTE:</b> If the directory cannot be created,
   * then null is returned.
   *
   * @return a File object for the path, null
   * if the directory cannot be created or the path
   * is not a directory.
   * @param directoryPath the name of the directory to construct.
   *
   */
  File getDirectory(String directoryPath);

  }
