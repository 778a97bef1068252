package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.MessageTrackingException;
import com.welsavel.rhapsody.messagetracking.TrackingController;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrationEvent;
import com.welsavel.rhapsody.persistence.Message;

import java.util.Iterator;
import java.util.List;

/**
 * This thread is created by a PendingMessageRestorer when a tracking controller registration happens and there is at least one pending message
 * that can be replayed
 */
class PendingMessageRestoreThread extends Thread {
  private final PendingMessageRestorer owner;
  private final List pendingEntries;
  private final TrackingControllerRegistrationEvent event;

  PendingMessageRestoreThread(PendingMessageRestorer pmr, List pendingEntries, TrackingControllerRegistrationEvent event) {
    super();
    this.owner = pmr;
    this.pendingEntries = pendingEntries; // note, if all pending messages for this commpoint are restored, this list will be removed
                                              // from the pendingByCommunicationPoint map of the PendingMessageRestorer instance
    this.event = event;
  }

  public void run() {
	boolean boolEnabled = TrackingPersistenceException.enabled;
	
    synchronized (PendingMessageRestorer.getPendingMap(owner)) {
      PersistedTrackingEntry entry = null;
      try {
        Iterator it = pendingEntries.iterator();
        while (it.hasNext()) {

          String commPointId = event.getCommunicationPointId();

          // NOTE: the tracking controller reference is looked up here for each iteration, to make it as close as possible to the time around the call
          // to TrackingController.restoreMessageSent() below
          TrackingController controller = PendingMessageRestorer.getRegistrar(owner).getTrackingController(commPointId);
          
          if (controller == null && !boolEnabled) {
            return;
          }

          entry = (PersistedTrackingEntry)it.next();

          Message message = PendingMessageRestorer.getMessageStore(owner).getMessage(entry.getMessageId(), true);
          try {
            controller.restoreMessageSent(entry.getTrackingId(), message, commPointId);

            // no exception should have occurred here, so remove the entry
            it.remove();
          }
          catch (MessageTrackingException ex) {
            // if this fails, keep pending so we will try again later
        	PendingMessageRestorer.getLogger(owner).warn(decodeString("")
          +  entry + "", ex);
            
            if (boolEnabled) {
                return;
              }
          }
        }
      }
      catch (Exception ex) {
      PendingMessageRestorer.getLogger(owner).error(decodeString("")
          +  entry + "", ex);
      }
      finally {
        // If there are no more pending messages for this commpoint, remove commpoint from map
        if (pendingEntries.isEmpty()) {
        	PendingMessageRestorer.getPendingMap(owner).remove(event.getCommunicationPointId());
        }

        // if there are no more pending messages for any commpoint, remove this listener from the registrar
      if (PendingMessageRestorer.getPendingMap(owner).isEmpty()) {
          PendingMessageRestorer.getRegistrar(owner).removeTrackingControllerRegistrationListener(owner);
        }
      }
    }
  }
  private static String decodeString(String str) {
    if (str.length() == 0) return str;
    char[] strChars = str.toCharArray();
    int strLen = strChars.length;
    
    boolean startDecode = (strLen > 1);

    int i = 0;
    
    do {
      if (startDecode) {
        if (i >= strLen) {
          return new String(strChars);
        }
        startDecode = false;
      }
      else {
        char[] _strChars = strChars;
        int tmpIndex = i;
        
        do {
          char strChar = _strChars[tmpIndex];
          int decodeKey;

          switch (i % 5) {
            case 0:
              decodeKey = 0x7b;
              break;

            case 1:
              decodeKey = 0x36;
              break;

            case 2:
              decodeKey = 0x21;
              break;

            case 3:
              decodeKey = 0x1a;
              break;

            default:
              decodeKey = 0x09;
              break;
          }
          
          _strChars[tmpIndex] = (char)(strChar ^ decodeKey);
          
        } while (false);
        
        i++;
        
        if (strLen != 0) {
          startDecode = true;
        }
        else {
          startDecode = true;
          strChars = _strChars;
          tmpIndex = strLen;
        }
      }
    } while (true);
  }
}
