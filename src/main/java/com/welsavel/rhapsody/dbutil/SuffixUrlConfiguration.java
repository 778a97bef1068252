package com.welsavel.rhapsody.dbutil;

/**
 * This class defines the behavior for building a database URL from a host,
 * a port and a database name and then supplementing it with a suffix.
 */
class SuffixUrlConfiguration implements DatabaseConfiguration {

  /**
   * Return the default driver.
   */
  public String getDefaultDriver() {
    return decryptString("");
  }

  /**
   * Create a url using the passed arguments for host and database and port
   * values of less then 1 are ignored.
   * @param host name or IP address of the host
   * @param port port to connect to
   * @param database to connect to
   */
  public String getURL(String host, int port, String database) {
    StringBuffer buf = new StringBuffer(decryptString("") + host);

    if (port > 0) {
        buf.append("" + port);
    }

    buf.append("" + database);
    buf.append(decryptString(""));

    return buf.toString();
  }

  /**
   * Convenience method for getting the name of a database.
   */
  public String getDatabaseName() {
    return decryptString("");
  }

private static String decryptString(String d){
  if (d.length() == 0) return d;
  char[] c=d.toCharArray();
  int l=c.length;
  int b1=0;

  do {
    int key;
    switch (b1 % 5) {
      case 0: key = 90; break;
      case 1: key = 71; break;
      case 2: key = 117; break;
      case 3: key = 58; break;
      default: key = 68; break;
    }
    c[b1]^=key;
    b1++;
  } while (b1<l);

  return new String(c);
}
}
