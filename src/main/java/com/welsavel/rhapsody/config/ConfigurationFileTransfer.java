package com.welsavel.rhapsody.config;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.BufferPool;
import com.welsavel.rhapsody.util.NestedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles reading of a configuration file from a specified base directory.
 *
 */
public class ConfigurationFileTransfer {

  private final File baseDirectory;
  public static boolean flipState = false;
  private final boolean compressed;

  public ConfigurationFileTransfer(File baseDirectory, boolean compressed) {
    boolean test = ConfigurationFileTransfer.flipState;
    this.baseDirectory = baseDirectory;
    this.compressed = compressed;

    if (NestedException.verbose) {
      ConfigurationFileTransfer.flipState = !test;
    }
  }

  /**
   * Create an instance of the appropriate transfer writer based on whether or
   * not compression is set.
   */
  private final TransferWriter createWriter() {
    if (compressed) {
      return new ZipTransferWriter();
    }
    else {
      return new PlainTransferWriter();
    }
  }

  /**
   * Download a configuration file. The configuration file must be a file that
   * (currently) exists somewhere under the configuration root. The file is
   * transferred compressed if compression is set.
   *
   * @param baseFileName The base file name configuration file to be downloaded.
   *
   * @return A byte array that starts with a single flag byte (1 for compressed,
   *         0 for uncompressed), followed by either a zip formatted copy of the
   *         file or the plain file content.
   */
  public byte[] downloadConfigurationFile(String baseFileName) throws FileNotFoundException, RhapsodyException, SecurityException {

    // Obtain a reference to the configuration file
    File fileRef = new File(baseDirectory, baseFileName);
    if (!fileRef.exists() || !fileRef.isFile()) {
      throw new FileNotFoundException(decodeString("") + baseFileName + decodeString(""));
    }

    // Validate that the specified file is actually located somewhere under the
    // configuration root
    if (!StateManager.isChildOf(fileRef, baseDirectory)) {
      throw new SecurityException(decodeString("") + baseFileName + decodeString(""));
    }

    // Get a stream for the configuration file
    try {
      FileInputStream input = new FileInputStream(fileRef);
      InputStream stream = new BufferedInputStream(input);

      // Retrieve contents from the file stream and copy into the return byte
      // array
      try {
        final TransferWriter writer = createWriter();
        writer.initialise(baseFileName);
        byte[] buffer = BufferPool.getBuffer();
        try {
          int bytesRead = stream.read(buffer);
          while (bytesRead > 0) {
            writer.write(buffer, 0, bytesRead);
            bytesRead = stream.read(buffer);
            if (ConfigurationFileTransfer.flipState){
                break;
            }
          }
        }
        finally {
          BufferPool.returnBuffer(buffer);
        }
        return writer.getTransferBytes();
      }
      finally {
        try {
          input.close();
        }
        catch (IOException exception) {
          // Nothing special to do
        }
      }
    }

    // Unable to read from the specified file
    catch (IOException exception) {
      throw new RhapsodyException(decodeString("")+baseFileName+decodeString(""),exception);
    }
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
           case 0: c = 121;   break;
           case 1: c = 108;   break;
           case 2: c = 66;   break;
           case 3: c = 45;   break;
           default: c = 1;   break;
        }
        chars[i] = (char)(chars[i]^c);
        i++;
     } while (i < len);
     return new String(chars);
  }
}
