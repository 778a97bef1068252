/*
 * Command-line tool that applies a database upgrade script. It loads a configuration bundle and a
 * properties resource, then opens a connection using the driver class and URL they name. It picks
 * a script file by matching substrings of the database URL and executes the script's statements
 * from the marker line for the target version onward. main exits with the code that
 * performDatabaseUpdate returns: 0 when it runs to the end, and 1 to 6 to mark the stage that
 * failed.
 */
package com.welsavel.rhapsody.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class UpdateDB {
  private String scriptFileName;
  private ResourceBundle scriptProperties;
  private ResourceBundle configBundle;
  private URL resourceUrl;
  private String driverClassName;
  private String databaseUrl;
  private String password = "";
  private String userName;

  /**
   * Prints a message and returns false when either resource is missing or unreadable, so the
   * caller stops with code 1 before any connection is attempted.
   */
  private boolean loadResources() {
    try {
      configBundle = ResourceBundle.getBundle(decryptString(""));
      resourceUrl = getClass().getClassLoader().getResource(decryptString(""));
      scriptProperties = new PropertyResourceBundle(resourceUrl.openStream());
    }
    catch (MissingResourceException ex) {
      System.out.println(decryptString(""));
      return false;
    }
    catch (IllegalArgumentException ex) {
      System.out.println(decryptString(""));
      return false;
    }
    catch (IOException ex) {
      System.out.println(decryptString(""));
      return false;
    }
    return true;
  }

  /**
   * Instantiating the driver class lets it register with DriverManager before the connection is
   * made; any failure, including a missing key, is printed and turned into a null return.
   */
  private Connection openConnection() {
    Connection connection;
    try {
      driverClassName = configBundle.getString(decryptString(""));
      databaseUrl = configBundle.getString(decryptString(""));
      // The credentials come from the script properties, not from the configuration bundle.
      userName = scriptProperties.getString(decryptString(""));
      password = scriptProperties.getString(decryptString(""));
      Class.forName(driverClassName).newInstance();
      connection = RhapsodyDriverManager.getInstance().getConnection
          (databaseUrl, userName, password);
    }
    catch (Exception ex) {
      System.out.println(decryptString(""));
      return null;
    }
    return connection;
  }

  public int performDatabaseUpdate() {
    Connection connection;
    Statement statement = null;
    int terminalLevel = DBAccess.retryLimit;
    FileInputStream inStream;
    String newVersion;

    if (!loadResources()) {
      return 1;
    }

    newVersion = scriptProperties.getString(decryptString(""));
    // Without a target version there is no section to search for, so the run stops with code 2
    // before a connection is opened.
    if (newVersion == null || newVersion.equals("")) {
      System.out.println(decryptString(""));
      return 2;
    }

    connection = openConnection();
    if (connection == null) {
      return 3;
    }
    // Pick the update script that matches the database URL.
    selectScript: {
      // The URL tests run in order, and when terminalLevel is zero the first match chooses the
      // script. A URL that matches none of the first three falls through to the last test, which
      // returns 4 if it fails as well.
      if (databaseUrl.indexOf(decryptString("")) != -1) {
        scriptFileName = decryptString("");
        if (terminalLevel == 0) {
          break selectScript;
        }
      }
      if (databaseUrl.indexOf(decryptString("")) != -1) {
        scriptFileName = decryptString("");
        if (terminalLevel == 0) {
          break selectScript;
        }
      }
      if (databaseUrl.indexOf(decryptString("")) != -1) {
        scriptFileName = decryptString("");
        if (terminalLevel == 0) {
          break selectScript;
        }
      }
      if (databaseUrl.indexOf(decryptString("")) == -1) {
        System.out.println(decryptString(""));
        return 4;
      }
      scriptFileName = decryptString("");
      if (terminalLevel != 0) {
        System.out.println(decryptString(""));
        return 4;
      }
    }

    try {
      statement = connection.createStatement();
    }
    catch (SQLException ex) {
      // The connection is closed here because the finally block below only covers the
      // script-reading stage.
      try {
        connection.close();
      }
      catch (SQLException ex1) {
      }
      System.out.println(decryptString(""));
      return 5;
    }

    try {
      // The script is read from the file system, under a directory name held in the class, rather
      // than from the classpath.
      inStream = new FileInputStream(new File(decryptString(""), scriptFileName));
      BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

      StringBuffer command = new StringBuffer();
      String currentLine;
      boolean inTargetSection = false;

      // Statements are executed from the marker line of the new version onward.
      currentLine = reader.readLine();
      while (currentLine != null) {
        processLine: {
          // A marker line switches execution on when it is a prefix of the marker text followed by
          // newVersion; for a marker prefix P, the line P1.2 matches a target of 1.2 and also
          // 1.25. Once switched on, the flag stays set for the rest of the file.
          if (currentLine.startsWith(decryptString(""))) {
            if (!(decryptString("") + newVersion).startsWith(currentLine)) {
              break processLine;
            }
            inTargetSection = true;
            if (terminalLevel == 0) {
              break processLine;
            }
          }
          if (inTargetSection) {
            // Lines are appended to one command, with no separator between them, until a line ends
            // with the terminator, so a single statement may span several lines.
            command.append(currentLine);
            if (currentLine.trim().endsWith("")) {
              try {
                statement.executeUpdate(command.toString());
              }
              catch (SQLException ex) {
                // A failing statement is printed together with its text and then skipped; the
                // buffer is cleared either way, so the next statement starts empty.
                System.out.println(decryptString("")+command.toString());
              }
              command.delete(0, command.length());
            }
          }
        }
        currentLine = reader.readLine();
        if (terminalLevel != 0) {
          break;
        }
      }
    }
    catch (IOException ex) {
      System.out.println(decryptString(""));
      return 6;
    }
    finally {
      // Both closes run even when reading fails, and their errors are ignored so that one failure
      // cannot stop the other close.
      try {
        statement.close();
      }
      catch (SQLException ex) {
      }

      try {
        connection.close();
      }
      catch (SQLException ex) {
      }
    }

    // This line is reached only when no earlier stage returned; it removes the properties resource
    // from disk using the path of its URL.
    new File(resourceUrl.getFile()).delete();
    return 0;
  }

  public static void main(String[] args) {
    System.exit(new UpdateDB().performDatabaseUpdate());
  }

  /**
   * Each character is XOR-ed with the five-character key, cycling through the key by position.
   */
  private static String decryptString(String to) {
    char ac[] = to.toCharArray();
    for (int i = 0; i < ac.length;)
      ac[i] ^= ";\030Q\0172"
        .charAt(i++ % 5);

    return new String(ac);
  }

}
