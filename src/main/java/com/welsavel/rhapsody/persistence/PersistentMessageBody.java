package com.welsavel.rhapsody.persistence;

import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * The PersistentMessageBody provides a buffer abstraction for the message
 * body.  It allows writes to an underlying stream that is then stored in the
 * database.  A message is in either the writable state or the readable
 * state, but not both.  No copies are made of the underlying buffer.
 *
 * Most of the methods are synchronized, so any transition from one state to
 * another should be atomic.  Once the body is stored and nobody reads it,
 * it is kept only through a soft reference and reloaded from the store
 * when it is read again.
 */
public class PersistentMessageBody extends SimpleMessageBody {

  private long storedId = -1;

  private MessageStore store;
  private StateManager stateManager;

  private long storedSize = 0;
  private SoftReference bodyRef = null;
  private int readerCount = 0;
  private boolean bodyResident = true;
  Object lookupKey;

  public PersistentMessageBody(MessageStore store, StateManager stateManager) {
    this.store = store;
    this.stateManager = stateManager;
  }

  /**
   * Change this message so that its body is no longer in memory.
   */
  synchronized void evictBody(long id) {
    if (isStored()) {
      throw new RuntimeException(decodeString(""));
    }

    this.storedId = id;
    bodyRef = new SoftReference(null);
    body = null;
    bodyResident = false;
    try {
      output.close();
    } catch (IOException e) {
    }

    output = null;
  }

  /**
   * Clear the stored id.  The body must currently be stored.
   */
  synchronized void unmarkStored() {
    if (!isStored()) {
      throw new RuntimeException(decodeString(""));
    }

    storedId = -1;
  }

  /**
   * Record the id under which the body has been stored.  The body must not
   * be stored yet.
   */
  synchronized void markStored(long newId) {
    if (isStored()) {
      throw new RuntimeException(decodeString(""));
    }

    this.storedId = newId;
  }

  /**
   * Get the id of the stored body, or -1 if it is not stored.
   */
  synchronized long getStoredId() {
    return this.storedId;
  }

  /** Get the stored state of this message */
  synchronized boolean isStored() {
    return this.storedId != -1;
  }

  /** Get the processing state of this message */
  synchronized boolean isBusy() {
    return busy;
  }

  private Thread ownerThread = null;
  private boolean busy = false;

  /**
   * Wait until no other thread holds the body, then prepare it for reading.
   * Returns true if the calling thread became the owner of the body.
   */
  synchronized boolean acquire() throws InterruptedException {
    for (;;) {
      if (busy && Thread.currentThread() != ownerThread) {
        try {
          wait();
        } catch (InterruptedException ex) {
          // keep waiting until the body is released
        }
        continue;
      }
      break;
    }
    prepareRead();
    busy = true;

    if (Thread.currentThread() == ownerThread) {
      return false;
    } else if (ownerThread != null) {
      throw new PersistenceException(
        decodeString("") +
        ownerThread.getName() + decodeString("") +
        Thread.currentThread().getName() +
        decodeString("")
      );
    } else if (isStored()) {
      return false;
    }

    ownerThread = Thread.currentThread();
    return true;
  }

  /**
   * Release the body held by the calling thread and wake up waiting threads.
   */
  synchronized void release() {
    if (Thread.currentThread() == ownerThread) {
      ownerThread = null;
    }

    if (this.busy) {
      this.busy = false;
      readerCount--;
      evictIfIdle();
      notifyAll();
    }
  }

  /**
   * Keep the body only through a soft reference once it is stored and
   * nobody reads it.
   */
  private synchronized void evictIfIdle() {
    if (readerCount == 0 && bodyResident && isStored()) {
      this.bodyRef = new SoftReference(this.body);
      this.body = null;
      this.bodyResident = false;
    }
  }

  /**
   * Bring the body back from the soft reference, or from the store if it
   * has been collected.
   */
  private synchronized void ensureBodyLoaded()
  throws MessageNotReadableException, InterruptedException {
    if (!this.bodyResident) {
      try {
        this.body = (byte[]) this.bodyRef.get();
        if (this.body == null) {
          this.body = this.store.getMessageBody(this.storedId, lookupKey);
        }
        this.bodyRef = null;
        this.bodyResident = true;
        this.storedSize = this.body.length;
      } catch (DBClosedException ex) {
        throw new MessageNotReadableException(
          decodeString("")
        );
      }
    }
  }

  /**
   * Prepare to read the message, loading the body if necessary.  Throws
   * MessageNotReadableException if the body is still writable.
   */
  private synchronized void prepareRead()
  throws MessageNotReadableException, InterruptedException {
    if (isWritable()) {
      throw new MessageNotReadableException();
    }
    readerCount++;
    ensureBodyLoaded();
  }

  /**
   * Get a new fresh, empty instance of this MessageBody class.
   */
  public MessageBody newBody() {
    return new PersistentMessageBody(this.store, this.stateManager);
  }

  public MessageContent getParsedBody(Message message) {
    try {
      return this.stateManager.parseMessage(message);
    } catch (InterruptedException ex) {
    }
    return null;
  }

  /**
   * Get the body as an input stream.  Throws MessageNotReadableException
   * if the body is not ready for reading.
   */
  public InputStream getAsStream()
  throws MessageNotReadableException, InterruptedException {
    synchronized (this) {
      prepareRead();
      return new PersistentBodyInputStream(this, this.body);
    }
  }

  /**
   * Read the next set of bytes from the message.  Each caller gets
   * their own input stream and should call finishRead() when they
   * are finished with the read.
   */
  public int read(Message client, byte[] b, int off,
    int len) throws MessageNotReadableException, InterruptedException {
    ByteArrayInputStream input;
    synchronized (inputs) {
      input = (ByteArrayInputStream)inputs.get(client);
      if (input == null) {
        synchronized (this) {
          prepareRead();
          input = new ByteArrayInputStream(this.body);
        }
        inputs.put(client, input);
      }
    }

    return input.read(b, off, len);
  }

  /**
   * Called when a caller is finished reading from the message.
   */
  public void finishRead(Message client) {
    ByteArrayInputStream input;
    synchronized (inputs) {
      input = (ByteArrayInputStream)inputs.remove(client);
      if (input != null) {
        readerCount--;
      }
      evictIfIdle();
    }
    if (input != null) {
      try {
        input.close();
      } catch(IOException ex) {
      }
    }
  }

  /**
   * Return the number of bytes in the message body.  This can
   * be called at any time and returns a 0 size unless the
   * message is readable.
   */
  public synchronized long bodySize() {
    if (isWritable()) {
      return 0;
    }

    return this.storedSize;
  }

  /**
   * Finish writing the body and record its size.
   */
  public void finishWrite() {
    synchronized (this) {
      super.finishWrite();
      this.storedSize = this.body.length;
    }
  }

  static int decrementReaders(PersistentMessageBody body) {
    return --body.readerCount;
  }

  static void releaseIfIdle(PersistentMessageBody body) {
    body.evictIfIdle();
  }

  private static String decodeString(String arg) {
    if (arg.length() == 0) return arg;
    char[] out = arg.toCharArray();
    int offset = 0;

    do {
      out[offset] ^=
        offset % 5 == 0 ? 41 :
        offset % 5 == 1 ? 98 :
        offset % 5 == 2 ? 65 :
        offset % 5 == 3 ? 62 :
        112;
      offset += 1;
    } while (offset < out.length);
    return new String(out);
  }

}
