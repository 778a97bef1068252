/*
 * Stores message bodies as files in one configured directory, on top of DBMessageStore. A body is
 * normally written to its own file, named by its zero-padded decimal body ID, holding the body
 * length as a long followed by the bytes. When no such file exists, getMessageBody scans index
 * files of 16-byte records (ID, offset) that point into a matching data file. init must run first,
 * since it sets the directory; initBodyID recovers the highest ID from the file names. Deletions
 * that fail are kept in pendingDeletes and retried on the next delete.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.Configuration;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class FileMessageBodyStore extends DBMessageStore {
  /**
   * Set by init; every file this class reads, writes or lists is resolved against it.
   */
  private File directory;
  
  /** Files that could not be deleted immediately. */
  private Set pendingDeletes = Collections.synchronizedSet(new HashSet());
  
  /**
   * bodyNameFormat both names the daily data file in openFiles and parses file names back to dates
   * in cleanupMessageBodies.
   */
  private SimpleDateFormat bodyNameFormat = new SimpleDateFormat(decode(""));
  
  private SimpleDateFormat indexNameFormat = new SimpleDateFormat(decode(""));
  
  /**
   * Append handles for the current day's data and index files, opened lazily by openFiles and null
   * until then.
   */
  private RandomAccessFile bodyFile = null;
  
  private RandomAccessFile indexFile = null;
  
  /**
   * Midnight of the day the open files belong to; openFiles compares it with today to decide when
   * to switch files.
   */
  private Calendar currentDay = null;
  

  public void init(Configuration config) throws PersistenceException, InterruptedException {
    super.init(config);
    
    RhapsodyFileSystem fs = RhapsodyFileSystem.getInstance();
    directory = fs.getFile(config.get(decode(""), decode("")));
    
    // The result of mkdirs is not checked; the isDirectory test catches both a failed creation and
    // a path naming an ordinary file.
    if (!directory.exists()) directory.mkdirs();
    if (!directory.isDirectory())
      throw new PersistenceException(decode("") + directory.getAbsolutePath() + decode(""));
  }


  protected void initBodyID() throws PersistenceException {
    // Starting from 0 means an empty or unlistable directory leaves lastBodyID at 0.
    lastBodyID = 0;
    
    // listFiles returns null on an I/O error or when the path is not a directory, hence the null
    // check.
    File[] files = directory.listFiles(new NameExclusionFilter(this));
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        // Each name is read as a decimal ID, so 0000000000000000042 gives 42, and the largest one
        // becomes lastBodyID.
        long id = parseBodyId(files[i]);
        lastBodyID = Math.max(lastBodyID, id);
      }
    }
  }


  /**
   * The persist data is the File that would hold body id, whether or not it exists yet.
   */
  protected Object getPersistData(long id) {
    return bodyFile(id);
  }

  /*
   * A body file starts with the body length as a long, followed by the body.
   * Without a body file the body is looked up in the index files, whose
   * records start with the body ID followed by the offset into the data file.
   */
  public byte[] getMessageBody(long id, Object sfd) throws PersistenceException {
    File info = null;
    // With no sfd the file derived from id is used if it exists; a non-null sfd must be a File, or
    // a PersistenceException is thrown.
    if (sfd == null) { 
      info = bodyFile(id);  
      if (!info.exists()) {
        info = null; // no separate body file
      }
    } else {
      try {
        info = (File)sfd;
      } catch (ClassCastException cce) {
        throw new PersistenceException(decode(""));
      }
    }
    
    if (info != null) {
      RandomAccessFile file = null;
      try {
        file = new RandomAccessFile(info, "");
        
        // The length comes first; anything above 134217728 bytes (128 MiB) is refused before the
        // array is allocated, which also keeps the int cast in range.
        long end = file.readLong();
        if (end > 134217728L) {
          throw new PersistenceException(decode("") + end + decode(""));
        }
        byte[] body = new byte[(int)end];
        file.readFully(body);
        // The file must end right after the body; a 10-byte body gives a file of 8 + 10 = 18
        // bytes.
        if (file.length() != file.getFilePointer()) throw new PersistenceException(decode(""));
        
        return body;
        
      } catch (IOException ie) {
        throw new PersistenceException(ie);
        
      } finally {
        // A failed close is ignored so it cannot replace the returned body or the original
        // exception.
        if (file != null) try { file.close(); } catch (Exception ignore) { }
      }
    }

    // need to find the file in which the message resides
    int reclen = 16;

    // Index files are scanned in listing order, and the first one holding a record for id wins.
    File[] files = directory.listFiles(new BodyFileNameFilter(this));
    long fileOffset = -1;
    File realInfo = null;

    for (int i = 0; (i < files.length) && (realInfo == null); i++) {
      try {
        RandomAccessFile raf = new RandomAccessFile(files[i], "");
        
        try {
          for (;;) {
            // Each record is 16 bytes, the ID long followed by the offset long into the data file.
            long messageId = raf.readLong();
            if (messageId == id) {
              fileOffset = raf.readLong();
              // the data file is named like the index file without its 4 character suffix
              realInfo = new File(directory, files[i].getName().substring(0, files[i].getName().length() - 4));
              raf.close();
              break;
            }
            // skip the rest of the record, the offset after the ID just read
            raf.skipBytes(reclen - 8);
          }
        } catch (EOFException eof) {
          // no more records
          raf.close();
        }
      } catch (IOException ioe) {
        // An unreadable index file is logged and skipped, and the search goes on with the next
        // one.
        log.warn(decode("")
                 + files[i].getAbsolutePath()
                 + decode(""), ioe);
      }
      
    }

    RandomAccessFile file = null;
    try {
      // The data file uses the same layout as a body file, length then bytes, but other bodies
      // follow, so no end-of-file check is made here.
      file = new RandomAccessFile(realInfo, "");
      file.seek(fileOffset);
      
      long end = file.readLong();
      if (end > 134217728L) {
        throw new PersistenceException(decode("") + end + decode(""));
      }
      byte[] body = new byte[(int)end];
      file.readFully(body);
      
      return body;
      
    } catch (IOException ie) {
      throw new PersistenceException(ie);
      
    } finally {
      if (file != null) try { file.close(); } catch (Exception ignore) { }
    }
    
  }


  protected void addMessageBody(long id, PersistentMessageBody body, DBConnection dbc) throws IOException, SQLException, InterruptedException {

    // The File written here becomes body.lookupKey, the same kind of value getMessageBody accepts
    // as sfd.
    File info = bodyFile(id);
    RandomAccessFile file = null;
    try {
      file = new RandomAccessFile(info, decode(""));
      
      body.write(file);
      
      // Closing before lookupKey is set means a failing close goes to the catch and leaves
      // lookupKey unset.
      file.close();
      body.lookupKey = info;
      
    } catch (IOException ioe) {
      // The partial file is removed through deleteBody, which queues it if deletion fails. A
      // PersistenceException from that cleanup is dropped so the original IOException is the one
      // rethrown.
      if (file != null) try { file.close(); } catch (IOException ignore) { }
      try {
        deleteBody(info, id);
      } catch (PersistenceException pe) { /* ignore */ }
      throw ioe;
    }

  }


  protected void deleteMessageBody(PersistentMessageBody body, DBConnection dbc) throws SQLException, IOException, PersistenceException {
    if (body.lookupKey == null) throw new PersistenceException(decode(""));

    // only checks that the lookup key is a file
    try {
      File info = (File)body.lookupKey;
    } catch (ClassCastException cce) {
      throw new PersistenceException(decode(""));
    }
  }


  protected int cleanupMessageBodies(Date cutoff, DBConnection dbc) throws SQLException, PersistenceException {
    // cleanup file
    int deleted = 0;
    // Only names starting with PrefixFileFilter's prefix are considered; each is parsed as a date,
    // and files dated before cutoff go to deleteBody with id -1.
    File[] files = directory.listFiles(new PrefixFileFilter(this));
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        // A name whose start cannot be parsed throws, which ends the cleanup at that file.
        Date bodyDate = parseDate(files[i]);
        if (bodyDate.before(cutoff)) {
          deleteBody(files[i], -1);
        }
      }
    }

    return deleted;
  }


  private Date parseDate(File file) throws PersistenceException {
    try {
      // parse reads from the start of the name, and any characters after the date pattern are
      // ignored.
      return bodyNameFormat.parse(file.getName());
    } catch (ParseException pe) {
      throw new PersistenceException(pe);
    }
  }


  private void openFiles() throws PersistenceException {
    try {
      // On the first call, today's files are named by formatting midnight of today and positioned
      // at their ends so that writes append.
      if (bodyFile == null) {
        currentDay = Calendar.getInstance();
        currentDay.set(Calendar.HOUR_OF_DAY, 0);
        currentDay.set(Calendar.MINUTE, 0);
        currentDay.set(Calendar.SECOND, 0);
        currentDay.set(Calendar.MILLISECOND, 0);
        
        bodyFile = new RandomAccessFile(new File(directory, bodyNameFormat.format(currentDay.getTime())), decode(""));
        bodyFile.seek(bodyFile.length());
        indexFile = new RandomAccessFile(new File(directory, indexNameFormat.format(currentDay.getTime())), decode(""));
        indexFile.seek(indexFile.length());
        return;
      }
      
      // On later calls, new files are opened once the date has passed currentDay. For example, at
      // any time after midnight, today is later than the previous day's midnight.
      Calendar today = Calendar.getInstance();
      today.set(Calendar.HOUR_OF_DAY, 0);
      today.set(Calendar.MINUTE, 0);
      today.set(Calendar.SECOND, 0);
      today.set(Calendar.MILLISECOND, 0);
      
      if (today.after(currentDay)) {
        bodyFile.close();
        currentDay = today;
        bodyFile = new RandomAccessFile(new File(directory, bodyNameFormat.format(currentDay.getTime())), decode(""));
        indexFile = new RandomAccessFile(new File(directory, indexNameFormat.format(currentDay.getTime())), decode(""));
      }
    } catch (IOException ie) {
      throw new PersistenceException(ie);
    }
  }


  private long parseBodyId(File file) {
    return parseId(file.getName());
  }
  
  
  /**
   * The name is the 19-digit zero-padded ID, the digit count of Long.MAX_VALUE; id 42 gives
   * 0000000000000000042.
   */
  private File bodyFile(long id) {
    return new File(directory, formatId(id));
  }
  
  
  /** Holds as many digits as Long.MAX_VALUE has. */
  private static char[] idBuffer = new char[new Long(Long.MAX_VALUE).toString().length()];
  
  private static long parseId(String id) {
    long value = 0;
    char[] chars = id.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      // Each char is taken as a digit, value = 10 * value + digit, so 042 gives (0 * 10 + 4) * 10
      // + 2 = 42.
      value = 10 * value + (chars[i] - '0');
    }

    return value;
  }


  /** Formats the ID as a zero-padded decimal number. */
  private static String formatId(long id) {
    // The buffer is filled from the right with the last digit of id; once id reaches 0 the
    // remaining positions become '0'. The result is copied into a new String.
    for (int i = idBuffer.length - 1; i >= 0; i--) {
      idBuffer[i] = (char)('0' + id % 10);
      id /= 10;
    }

    return new String(idBuffer);
  }
  
  
  /**
   * Earlier failed deletes are retried first. Then info is tried up to three times and, if it
   * still exists, remembered for later.
   */
  private void deleteBody(File info, long id) throws PersistenceException {
    // try deleting all previously failed deletes first
    if (!pendingDeletes.isEmpty()) { 
      // Iterating over a synchronized set requires holding its lock; the isEmpty test before it
      // only skips the locking when nothing is pending.
      synchronized (pendingDeletes) {
        for (Iterator i = pendingDeletes.iterator(); i.hasNext();) {
          File pending = (File)i.next();
          // A pending file that is already gone counts as done and leaves the set.
          if (!pending.exists() || pending.delete()) {
            i.remove();
            log.warn(decode("")
                     + info.getAbsolutePath() + decode(""));
          } else {
            log.warn(decode("")
                     + info.getAbsolutePath() + "");
            // don't bother trying any other files that are pending, if the first one couldn't be deleted
            break;
          }
        }
      }
    }
    
    // try deleting current file
    int retries = 3;
    
    // Up to three attempts; the first success returns at once.
    for (int i = 0; i < retries; i++)
      if (info.delete()) return;
    
    // A file that could not be deleted but no longer exists is not queued.
    if (info.exists()) {
      log.warn(decode("") + info.getAbsolutePath() + "");
      // It is retried at the start of the next deleteBody call.
      pendingDeletes.add(info);
    }
  }
  
  
  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    // Each char is XORed with one of five keys chosen by its index mod 5; applying decode twice
    // gives back the input.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 125; break;
        case 1: key = 8; break;
        case 2: key = 99; break;
        case 3: key = 33; break;
        default: key = 86; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
  
}
