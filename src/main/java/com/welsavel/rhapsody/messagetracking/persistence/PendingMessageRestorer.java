package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrationEvent;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrationListener;
import com.welsavel.rhapsody.persistence.MessageStore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A TrackingControllerRegistrationListener whose responsibility is restoring pending messages whose tracking information has been found in the
 * database, but cannot be restored after a re-boot because its tracking controller is not yet available
 * 
 * This PendingMessageRestorer class is registered to be notified of tracking controller registration events
 * 
 * The PendingMessageRestoreThread invokes core API's restoreMessageSent() method for any persisted pending messages that can be restored with
 * restoreMessageSent, then removes them from the pending map. The PendingMessageRestorer unregisters itself with the TrackingControllerRegistrar as a
 * listener when the last pending entry has been restored
 */
class PendingMessageRestorer implements TrackingControllerRegistrationListener {
  
  private final TrackingControllerRegistrar registrar; // for getting TrackingController instances
  private final MessageStore messageStore;
  private final Logger logger;
  private final Map pendingByCommunicationPoint; // a map via commpoint id string to List of PersistedTrackingEntry objects


  PendingMessageRestorer(TrackingControllerRegistrar registrar, MessageStore messageStore, Logger logger) {
    this.registrar = registrar;
    this.messageStore = messageStore;
    this.logger = logger;
    pendingByCommunicationPoint = new HashMap();
  }

  /**
   * Marks a persisted message tracking entry to be considered for replay when its communication point's tracking controller is registered
   */
  void addPending(PersistedTrackingEntry entry) {
    synchronized (pendingByCommunicationPoint) {

      List pendingList;
      if (pendingByCommunicationPoint.containsKey(entry.getCommunicationPointId())) {
        pendingList = (List)pendingByCommunicationPoint.get(entry.getCommunicationPointId());
      }
      else {
        pendingList = new LinkedList();
        pendingByCommunicationPoint.put(entry.getCommunicationPointId(), pendingList);
      }
      pendingList.add(entry);
    }
  }

  public void onTrackingControllerRegistered(TrackingControllerRegistrationEvent event) {
    List pendingList;
    
    synchronized (pendingByCommunicationPoint) {
      String commPointId = event.getCommunicationPointId();
      pendingList = (List)pendingByCommunicationPoint.get(commPointId);
      if (pendingList == null) {
        return;
      }
    }

    PendingMessageRestoreThread thread = new PendingMessageRestoreThread(this, pendingList, event);
    thread.start();
  }

  static Logger getLogger(PendingMessageRestorer instance){
	  return instance.logger;
  }
  static MessageStore getMessageStore(PendingMessageRestorer instance){
	  return instance.messageStore;
  }
  static TrackingControllerRegistrar getRegistrar(PendingMessageRestorer instance){
	  return instance.registrar;
  }
  static Map getPendingMap(PendingMessageRestorer instance){
	  return instance.pendingByCommunicationPoint;
  }
}
