package com.welsavel.rhapsody;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

import java.io.File;

/**
 * Filesystem access relative to a configured home directory.
 *
 **/
public class RhapsodyFileSystem implements FileSystem
  {
  // The name of the home directory configuration property.
  public static final String HOME_DIRECTORY_KEY = "";
  private static RhapsodyFileSystem _instance = new RhapsodyFileSystem();
 
  // Log for errors
  protected Logger log = LogManager.getSystemLog();

  // The home directory from where all relative path names are based
  protected File    homeDirectory = null;

  // Flag checked by the shutdown watchdog after a timed-out shutdown
  public static int controlFlag;

  // Flag read by the engine's start and version methods
  public static int exitOnTimeout;
   
  /**
   * Returns the single shared instance.
   * @return the file system instance
   */
  public static RhapsodyFileSystem getInstance()
    {
    return _instance;
    }

  /**
   * RhapsodyFileSystem constructor.
   */
  private RhapsodyFileSystem()
    {
    }

  /**
   * Sets up the home directory from the configuration and adds
   * directories below it to a path system property.
   *
   * @param  config  The system configuration.
   *
   * @return true if the initialisation was successful.
   */
  public boolean initialise(Configuration config)
    {
    String home = config.get(decodeString(""));
    try
      {
      if(home == null)
        {
        log.error(decodeString(""));
        return false;
        }
      else
        {
        homeDirectory = new File(home);
        if(!homeDirectory.exists())
          {
          if(!homeDirectory.mkdirs())
            {
            log.error(decodeString(""));
            return false;
            }
          }
        else if(!homeDirectory.isDirectory())
          {
          log.error(decodeString(""));
          return false;
          }
        }
      }
    catch(Exception e)
      {
      log.error(decodeString(""),e);
      return false;
      }

    String resourcePath = decodeString("").length() == 0 ? "" : System.getProperty(decodeString(""),"");
    resourcePath += File.pathSeparatorChar + new File(homeDirectory,decodeString("")).getAbsolutePath();
    resourcePath += File.pathSeparatorChar + new File(homeDirectory,config.get(decodeString(""),decodeString("")) + decodeString("")).getAbsolutePath();

    if (decodeString("").length() != 0) System.setProperty(decodeString(""),resourcePath);
    return true;
    }

  public File getHomeDirectory() { return homeDirectory; }

  public File getFile(String filePath)
    {
      File file = new File(filePath);
      return file.isAbsolute() ? file : new File(homeDirectory,filePath);
    }

    public File getDirectory(String directoryPath)
    {
    File directory = new File(homeDirectory,directoryPath);
    if(!directory.exists())
      {
      if(!directory.mkdirs())
        {
        log.error(decodeString("") + directory.getAbsolutePath() + decodeString(""));
        return null;
        }
      }
    else if(!directory.isDirectory())
      {
      log.error("" + directory.getAbsolutePath() + decodeString(""));
      return null;
      }
    return directory;
    }

  private static String decodeString(String encodedString)
    {
    if (encodedString.length() == 0) return encodedString;
    char[] chars = encodedString.toCharArray();
    int length = chars.length;
    int i = 0;
    // Each character is XORed with a key that repeats every five positions
    do
      {
      int key;
      switch(i % 5)
        {
        case 0: key = 91; break;
        case 1: key = 106; break;
        case 2: key = 47; break;
        case 3: key = 8; break;
        default: key = 81; break;
        }
      chars[i] = (char)(chars[i] ^ key);
      i++;
      }
    while(i < length);
    return new String(chars);
    }
  }
