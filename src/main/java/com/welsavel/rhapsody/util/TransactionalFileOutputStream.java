/*
 * Sends every write to a temporary file beside the target and replaces the target only when commit
 * is called; close and rollback discard the temporary file instead. Commit closes the stream,
 * renames any existing target to a backup, renames the temp file onto the target, then removes the
 * backup, or restores it if the target is missing. tempFile is set to null after commit or
 * rollback, so later commit, rollback or close calls return at once.
 */
package com.welsavel.rhapsody.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TransactionalFileOutputStream extends FileOutputStream {

  File targetFile;
  File tempFile;

  private static final String TEMP_PREFIX = "";
  private static final String TEMP_SUFFIX = "";
  private static final String COMMIT_ERROR = "";
  private static final String ROLLBACK_ERROR = "";

  public TransactionalFileOutputStream(final String filename) throws IOException {
    // A null name becomes a null File, which the next constructor dereferences, so it throws
    // NullPointerException.
    this(filename != null ? new File(filename) : null);
  }

  public TransactionalFileOutputStream(final File file) throws IOException {
    // The temp file is created in the target's own directory, so the later rename stays within one
    // directory.
    this(file.getAbsoluteFile(), TransactionalFileOutputStream.createTempBackupFile(file));
  }

  private TransactionalFileOutputStream(final File targetFile, final File tempFile) throws FileNotFoundException {
    super(tempFile);
    this.tempFile = tempFile;
    this.targetFile = targetFile;
  }

  private static File createTempBackupFile(final File file) throws IOException {
    File tempFile;
    try {
      // createTempFile needs a prefix of at least three characters, so the target's name is
      // appended to the fixed prefix.
      tempFile = File.createTempFile(decryptString("")+file.getName(), decryptString(""), file.getAbsoluteFile().getParentFile());
    } catch(IOException ex){
      // Keeps the original failure as the cause and adds the file name to the message.
      IOException io = new IOException(decryptString("")+file.getName()+"");
      io.initCause(ex);
      throw io;
    }
    return tempFile;
  }

  /**
   * Closing without a prior commit throws away everything written.
   */
  public void close() throws IOException {
    rollback();
  }

  public void commit() throws IOException {
    if( null == tempFile ) {
      return;
    }
    File bak = null;
    try {
      // The stream is closed before any rename, so the file handle is released first.
      super.close();
      if( targetFile.exists() ) {
        bak = new File(targetFile.getAbsolutePath()+decryptString(""));
        int guard = Configuration.guard;
        do {
          if( ! bak.exists() ) {
            break;
          }
          bak = new File(bak.getParent(), ""+bak.getName());
        } while (guard == 0);
      } try {
        // A backup is needed only when a target existed. Otherwise the temp file is renamed
        // straight into place.
        if( null != bak ) {
          if( ! targetFile.renameTo(bak) ) {
            throw new IOException(decryptString(""));
          }
        } if( ! tempFile.renameTo(targetFile) ) {
          throw new IOException(decryptString(""));
        }
      } finally {
        // Runs whether or not the renames succeeded. If the target is gone, the backup is moved
        // back. The backup is then deleted, or marked for deletion at JVM exit if the delete
        // fails.
        if( null != bak  &&  bak.exists() ) {
          if( ! targetFile.exists() )
            bak.renameTo(targetFile);
          if( ! bak.delete() )
            bak.deleteOnExit();
        }
      }
    } finally {
      // After a successful rename the temp file no longer exists, so this cleans up only after a
      // failure.
      if( tempFile.exists()  &&  !tempFile.delete() ) tempFile.deleteOnExit();
      tempFile = null;
    }
  }

  /**
   * Closes the stream and deletes the temp file, leaving the target untouched.
   */
  public void rollback() throws IOException {
    if( null == tempFile ) {
      return;
    }
    try {
      super.close();
    } finally {
      if( tempFile.exists()  &&  !tempFile.delete() ) tempFile.deleteOnExit();
      tempFile = null;
    }
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String inString) {
    if (inString.length() == 0) return inString;
    char[] ca = inString.toCharArray();
    int length = ca.length;
    int i = 0;
    do {
      int key;
      switch (i%5) {
        case 0: key = 107; break;
        case 1: key = 77; break;
        case 2: key = 126; break;
        case 3: key = 107; break;
        default: key = 52; break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    } while (i < length);
    return new String(ca);
  }

}
