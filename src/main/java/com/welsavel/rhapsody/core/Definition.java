package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Represents a definition. This is a named definition with a definition file and possible
 * secondary (related) resource files.
 *
 */
public class Definition {

  final private String name;
  final private String version;
  final private String guid;
  final private String definitionFile;
  final private Collection secondaryFiles;
  final private File workingFile;
  private boolean obsolete;

  /**
   * Convenience finder for definitions.
   *
   * @param definitionName The name of the definition for which a matching object
   * is to be found.
   *
   * @return A definition instance corresponding to the named definition
   */
  public static Definition find(String definitionName) throws RhapsodyException {
    return StateManager.getInstance().getDefinition(definitionName);
  }

  /**
   * Constructor.
   *
   * @param definitionName The name of the definition.
   * @param guid The global Rhapsody identifier associated with the definition.
   * @param definitionFile The base name of the definition file.
   * @param secondaryFiles The names of the files that relate to the definition.
   */
  protected Definition(String definitionName, String version, String guid, String definitionFile, Collection secondaryFiles, File workingFile) {
    super();

    name = definitionName;
    this.version = version;
    this.guid = guid;
    this.definitionFile = definitionFile;
    this.secondaryFiles = secondaryFiles;
    this.workingFile = workingFile;
  }

  /**
   * Obtain the name of the definition.
   *
   * @return The definition's name.
   */
  public String getDefinitionName() {
    return name;
  }

  /**
   * Obtain the version of the definition.
   *
   * @return The definition's version.
   */
  public String getVersion() {
    return version;
  }

  /**
   * Obtain the Rhapsody GUID for this definition.
   *
   * @return The Rhapsody GUID.
   */
  public String getGUID() {
    return guid;
  }

  /**
   * Obtain the primary file name of the definition.
   *
   * @return The base name of the definition file.
   */
  public String getDefinitionFile() {
    return definitionFile;
  }

  /**
   * Obtain the secondary files associated with the definition.
   *
   * @return A collection of base file names for associated files.
   */
  public Collection getSecondaryFiles() {
    return secondaryFiles;
  }

  /**
   * Obtain an input byte stream for this definition file.
   *
   * @return An input stream for the definition file.
   * @exception IOException The working file cannot be opened.
   */
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(workingFile);
  }

  /**
   * Convenience method to determine if this is a target definition.
   *
   * @return <code>true</code> if the definition is a member of the target definition
   * group, <code>false</code> otherwise.
   */
  public boolean isTarget() {
    return false;
  }

  public File getWorkingFile() {
    return workingFile;
  }

  /**
   * Obtain a human-readable representation of the definition.
   *
   * @return A human-readable representation of the definition.
   */
  public String toString() {
    return decodeString("") + name + decodeString("") +
      version + decodeString("") + guid +
      decodeString("") + definitionFile + decodeString("") + secondaryFiles + "";
  }

  public synchronized boolean isObsolete() {
    return obsolete;
  }

  protected synchronized void setObsolete() {
    obsolete = true;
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
           case 0: c = 12;   break;
           case 1: c = 15;   break;
           case 2: c = 81;   break;
           case 3: c = 112;   break;
           default: c = 63;   break;
        }
        chars[i] = (char)(chars[i]^c);
        i++;
     } while (i < len);
     return new String(chars);
  }
}
