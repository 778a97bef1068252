package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.ConnectionSendTimeoutListener;
import com.welsavel.rhapsody.commpoint.ConnectionTimeoutException;
import com.welsavel.rhapsody.commpoint.MessageProcessedFailedException;
import com.welsavel.rhapsody.commpoint.PollingInputConnection;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.ErrorProcessingMessageEvent;
import com.welsavel.rhapsody.messagetracking.OldMessageTrackingManager;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.CommunicationPointQueue;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.Throttle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base threading class that all communication thread implementations can extend to take advantage of some
 * helpful helper methods.
 */

abstract class BaseCommunicationThread implements CommunicationThread, Runnable {

   // Some generic constants that are only used within communication thread classes.
   protected static final int TRANSMISSION_FAILED = -1;
   protected static final int TRANSMISSION_CLOSED = 0;
   protected static final int TRANSMISSION_SUCCEEDED = 1;
   protected static final int TRANSMISSION_TIMEOUT = 2;
   protected static final int TRANSMISSION_RETRY_EXCEEDED = 3;
   protected static final int TRANSMISSION_REQUIRE_RESEND = 4;

   // When the retry attempts for a message are exceeded, what action do we take?
   protected int failAction;

   /*
    * The Communication Point handler watches over the Communication Point
    * threads. It is informed of successes, errors and the termination of
    * this thread.
    */
   protected CommunicationPointHandler handler;

   /*
    * This is the Communication Point Connection.
    */
   protected CommunicationPointConnection connection;

   /*
    * This is the Communication Point ID. We use it to identify the comm
    * point in the Message and for various other lookups.
    */
   protected String commPointID;

   protected int regCommPointID;

   /*
    * This is the Connection ID. It selects the messages taken from the output
    * queue and is set as the connection node of received messages.
    */
   protected String connectionID;

   /*
    * This is the Response ID: the connection node of the last message taken
    * from the output queue.
    */
   protected String responseID;

   /*
    * A reference to the various managers we 
    * interact with to do all of our work.
    */
   protected StateManager fm;
   protected QueueManager qm;
   protected PersistenceManager pm;
   protected SMEEventManager em;
   protected AuditManager auditManager;

   /*
    * This is a reference to the Communication Point Queue.
    */
   protected CommunicationPointQueue outputQueue = null;

   /*
    * This keeps track of the last access time of the Communication thread.
    */
   protected long lastAccess = System.currentTimeMillis();

   /*
    * We loop through the output queue, ideally sending all the messages in
    * a single chunk. But this isn't always possible; some connections
    * don't allow it. In case it does, we track the fact that we're in the
    * middle of a chunk. When we get an empty queue in this situation, we
    * call the connection's finishSend method.
    */
   protected boolean sendingBunch;

   /*
    * Throttles limiting the speed of input and output. Either shared
    * throttles of the comm point handler or individual ones.
    */
   protected Throttle inputThrottle;
   protected Throttle outputThrottle;

   /*
    * The Communication Thread may need to copy properties forward
    * from sent messages to received messages.
    */
   private Map savedProperties;

   /*
    * This is an internal Thread for running the Communication Point
    * Connection. 
    */
   protected Thread internalThread = null;

   /*
    * A timeout value used when waiting for outbound messages
    * (only set for handlers of kind 3)
    */
   private final int waitTimeout;

   /**
    * This is the Constructor for Communication Point Threads. It is
    * abstracted so that it can be used to implement any communication strategy
    * or connection type.
    *
    * @param name - The name of the Communication Point Thread.
    * @param handler - A reference to the Communication Point Handler.
    * @param connection - A reference to the Communication Point Connection.
    */
   protected BaseCommunicationThread(final String name, final CommunicationPointHandler handler,
         final CommunicationPointConnection connection) {
      this.internalThread =
            new Thread(this, name + decodeString("") + handler.getID());

      // Get a handle to the Communication Point Handler.
      this.handler = handler;

      // Get a handle to the Communication Point Connection.
      this.connection = connection;

      // Go ahead and cache the ID of the communication point for later use...
      this.commPointID = this.handler.getID();

      /*
       * If enabled in the configuration, the connection ID is used as the
       * connection node of the messages handled by this thread.
       */
      final Configuration configuration = this.handler.getConfiguration();
      if (configuration.getAsboolean(decodeString(""), true)) {
         this.connectionID = connection.getID();
         if (OutInCommunicationStrategy.stopAfterFirst) {
            NestedException.flowToggle = !NestedException.flowToggle;
            this.connectionID = null;
         }
      } else {
         this.connectionID = null;
      }           

      // Get a handle to the StateManager.
      this.fm = StateManager.getInstance();

      // Get a handle to the QueueManager
      this.qm = QueueManager.getInstance();
      
      // Get a handle to the PersistenceManager
      this.pm = PersistenceManager.getInstance();
      
      // Get a handle to the SMEEventManager
      this.em = SMEEventManager.getInstance();
      
      // Get a handle to the AuditManager
      this.auditManager = AuditManager.getInstance();
      
      if (this.handler.getKind() == 3) {
         int timeout = configuration.getAsint(decodeString(""), 0);
         if (OutInCommunicationStrategy.stopAfterFirst) {
            timeout = 0;
         }
         this.waitTimeout = timeout;
      } else {
         this.waitTimeout = 0;
      }

      // determine action to take when the retry attempts are exceeded
      failAction = configuration.getAsint(decodeString(""), 2);

      /*
       * set up the communication thread's I/O throttle
       */
      // set up the input throttle
      if (this.handler.getKind() != 2
            && this.handler.getKind() != 4) {
         int tps = configuration.getAsInt(decodeString(""), -1);
         int slice = configuration.getAsInt(decodeString(""), 0);
         boolean useSharedThrottle = (configuration.getAsInt(
               decodeString(""), 0) == 1);
         if (useSharedThrottle) {
            inputThrottle = this.handler.getSharedInputThrottle(handler, tps, slice);
         } else {
            inputThrottle = new Throttle(tps, slice, true);
         }
      }

      // set up the output throttle
      if (this.handler.getKind() != 1
            && this.handler.getKind() != 3) {
         int tps = configuration.getAsInt(decodeString(""), -1);
         int slice = configuration.getAsInt(decodeString(""), 0);
         boolean useSharedThrottle = (configuration.getAsInt(
               decodeString(""), 0) == 1);
         if (useSharedThrottle) {
            outputThrottle = this.handler.getSharedOutputThrottle(handler, tps, slice);
         } else {
            outputThrottle = new Throttle(tps, slice, true);
         }
      }
   }
   
   /**
    * This method must be implemented to return true if it needs
    * an output queue, or false if not.
    * 
    * @return True if this comm point needs an output queue, false if not.
    */
   abstract boolean needsOutputQueue();
   
   /**
    * This method must be implemented to define whether or not the communication
    * thread should copy properties as it sends and receives messages.
    * 
    * @return True if property copying from a sent message to a received
    *                 message is required, false if not.
    */
   abstract boolean shouldCopyProperties();
   
   /**
    * This method must be implemented by subclasses. This is the actual
    * processing loop.
    */
   abstract void processLoop();
   
   /**
    * This method initializes the output queue. Only invoked if the communication
    * point requires an output queue.
    */
   private void initOutputQueue() {
      handler.logDebug(decodeString("") + internalThread.getName() + decodeString(""));
      if (needsOutputQueue() && null == outputQueue) {
         outputQueue = qm.getCommPointQueue(commPointID); 
      }
   }

   /**
    * Runs the processing loop of this thread. An unexpected error is
    * reported to the Communication Point Handler as fatal, and the handler
    * is always informed when the thread terminates.
    */
   public void run() {
      try {
         initOutputQueue();
         processLoop();
      }
      catch (Throwable error) {
         handler.logError(internalThread.getName()
               + decodeString("")
               + internalThread.getName(), error);
         handler.fatalError(this, internalThread.getName()
               + decodeString("")
               + internalThread.getName());
      }
      finally {
         // Inform the Communication Point Handler this 
         // thread is terminating...
         handler.finishedThread(this);
         handler.logDebug(decodeString("") + internalThread.getName() + decodeString(""));
      }
   }

   /*
    * This is a member method of CommunicationThreads. This tells all
    * threads to start...
    */
   public void start() {
      internalThread.start();
   }

   /**
    * this method signals to the internal thread that it is time to stop
    */
   public void stop() {
      this.internalThread.interrupt();
   }
   
   private void touchLastAccess() {
      this.lastAccess = System.currentTimeMillis();
   }

   /**
    * Sends the next message of the output queue, waiting up to the
    * configured wait timeout for it.
    *
    * @return The final communication status of the send attempt.
    */
   int sendNextMessage() {
      return sendFromOutputQueue(waitTimeout);
   }
   
   /**
    * Get messages from the output queue and attempt to send them using the
    * underlying communication point connection. Each successfully transmitted
    * message is removed from the persistence manager; messages that fail are
    * moved to the error queue.
    *
    * @return The final communication status of the transmission attempt.
    */
   int sendFromOutputQueue(long timeout) {
      
      for (;;) {
         
         Message message = null;
                  
         // 
         // Get message from the queue...
         // 
         try {
            if (sendingBunch) {
               try {
                  /*
                   * In the middle of a chunk.
                   * Get a message from the queue without waiting.
                   */
                  message = outputQueue.getMessageNoWait(connectionID);
               }
               catch (InterruptedException ex) {
                  message = null;
               }
               if (message == null) {
                  sendingBunch = false;
                  connection.finishSend();
               }
            }
            else {
               /*
                * Not in the middle of chunk (or one is not expected).
                * Get a message from the queue, waiting for it.
                */
               message = outputQueue.getMessage(connectionID, timeout);
            }
         }
         catch (DBClosedException ex) {
            handler.logError(decodeString(""), ex);
            return TRANSMISSION_FAILED;
         }
         if (message == null) {
            // no messages have been found
            int connectionStatus =
               connection.getState();
            if (handler.getState() == SMEConstants.RUNNING &&
                  (connectionStatus == 0
                     || connectionStatus == 1)) {
               if (connection instanceof ConnectionSendTimeoutListener) {
                  ConnectionSendTimeoutListener listener =
                     (ConnectionSendTimeoutListener)connection;
                  if (listener.sendTimeoutOccured()) {
                     return TRANSMISSION_CLOSED;
                  }
               }
               return TRANSMISSION_TIMEOUT;
            }
            else {
               // must stop immediately
               return TRANSMISSION_CLOSED;
            }
         }

         // a message has been found...
         int connectionStatus =
            connection.getState();
         if (handler.getState() != SMEConstants.RUNNING ||
               (connectionStatus != 0
                  && connectionStatus != 1)) {
            // must stop immediately
            outputQueue.addMessage(message);
            return TRANSMISSION_CLOSED;
         }
      
         /*
          * Ensure that the thread's activity is accounted for.
          */
         touchLastAccess();

         final long sequence = message.getMessageID();

         // Remember the connection node of the message being sent.
         this.responseID = message.getConnectionNode();

         // Finally do the SEND into the communication point connection...
         try {
            // Reconnect if needed.
            if (this.connection.getState() == 1) {
               this.connection.reconnect();
            }

            if (this.canSendBunch() && !this.sendingBunch) {
               // we can send multiple messages...
               this.sendingBunch = true;
               this.connection.initSend();
            }

            try {
               while(true){
                  connection.sendMessage(message);
                  if (shouldCopyProperties()) {
                     /*
                      * Preserve message properties so they can be copied to
                      * the messages received later.
                      */
                     savedProperties = new HashMap();
                     for (Iterator i = message.getPropertyNames(); i.hasNext(); ) {
                        String name = (String)i.next();
                        /* We don't save forward the ignored properties */
                        if (SMEConstants.IGNORE_PROPS.contains(name) &&
                              !OutInCommunicationStrategy.stopAfterFirst) {
                           continue;
                        }
                        savedProperties.put(name, message.getProperty(name));
                        if (OutInCommunicationStrategy.stopAfterFirst) { 
                           break;
                        }
                     }
                  }
                  int result = sendComplete();
                  if (result == TRANSMISSION_SUCCEEDED && !OutInCommunicationStrategy.stopAfterFirst) {

                     this.handler.incSentCount();
                     
                     message.setOutputTimestamp(System.currentTimeMillis());
                     this.fm.doExitTracking(message);
                     OldMessageTrackingManager.getInstance().doExitTracking(message);
                     message.auditMessageSent(this.commPointID, message.getRoute(),
                           message.getDestination(), true);
                     
                     // update database for auditing
                     if (AuditManager.getInstance().isAuditingEnabled()) {
                        this.pm.updateMessageInStore(message);
                     }
                     
                     // remove message from the store 
                     this.pm.removeMessage(message);
                     this.pm.storeMessageElapsedTime(
                        message, message.getOutputTimestamp() - message.getInputTimestamp());

                     // clear any errors from previous attempts after successful sent
                     message.reset();
                     
                     // Let watch dog know you're ok...
                     this.handler.communicationSucceeded();

                     // Transmitted Succeeded -- return result
                     return TRANSMISSION_SUCCEEDED;
                  }
                  else {
                     switch (result) {

                     case TRANSMISSION_CLOSED:
                        throw new ConnectionClosedException();
         
                     case TRANSMISSION_FAILED:
                        throw new ConnectionFailedException();
         
                     case TRANSMISSION_RETRY_EXCEEDED:
                        if (failAction == 1 || failAction == 2) {
                           connection.dropConnection();
                        }

                        // drop message to proper error handling
                        if (failAction == 0 || failAction == 2) {
                           throw new SendMessageFailedException(decodeString(""));
                        }

                        if (failAction == 1) {
                           throw new ConnectionClosedException();
                        }

                        throw new ConnectionFailedException(decodeString(""));

                     default:
                        /*
                         * Do the outer loop checking...
                         */
                        int currentStatus =
                           connection.getState();
                        if (this.handler.getState() == SMEConstants.RUNNING &&
                              (currentStatus == 0
                                 || currentStatus == 1)) {
                           // try again
                        }
                        else {
                           // stop
                           throw new ConnectionClosedException();
                        }
                     }
                  }
               }
            }
            catch (SendMessageFailedException ex) {
               this.handler.logWarn(this.internalThread.getName()
                     + decodeString("")
                     + sequence +
                     decodeString(""), ex);
               message.addError(decodeString("") + sequence +
                     decodeString("") + ex.getMessage());
               message.setOldDestination(message.getDestination());
               message.setDestination(decodeString(""));
               em.fireAdministrationEvent(new ErrorProcessingMessageEvent(
                     message.getMessageID(), fm.displayName(message.getDestination()), 
                     decodeString("") + ex.getLocalizedMessage()));
               message.auditMessageSent(this.commPointID, message.getRoute(),
                     message.getDestination(), false);
               try {
                  this.pm.updateMessageInStore(message);
               }
               catch (DBClosedException ex1) {
                  this.handler.logError(decodeString(""), ex1);
               }
               this.qm.getErrorQueue().addMessage(message);
            }
            catch (ConnectionException ex) {
               throw ex;
            }
            catch (Throwable ex) {
               message.addError(decodeString("") + sequence +
                     decodeString("") + ex.getMessage());
               message.setOldDestination(message.getDestination());
               message.setDestination(decodeString(""));
               message.auditMessageSent(this.commPointID, message.getRoute(),
                     message.getDestination(), false);
               try {
                  this.pm.updateMessageInStore(message);
               }
               catch (DBClosedException ex1) {
                  this.handler.logError(decodeString(""), ex1);
               }
               this.qm.getErrorQueue().addMessage(message);

               // connection is not in recoverable state.  restart connection
               this.handler.connectionError(this.connection,
                     this.internalThread.getName()
                     + decodeString("")
                     + ex.getClass().getName()
                     + decodeString("")
                     + this.internalThread.getName() + decodeString(""), ex);
               return TRANSMISSION_FAILED;
            }
         }
         catch (ConnectionException ex) {
            // Message has not been sent so we put the message back
            // into the queue...
            this.outputQueue.addMessage(message);
      
            if (ex instanceof ConnectionFailedException) {
               this.handler.logError(
                     this.internalThread.getName() +
                     decodeString(""),
                     ex);
               // Request a new connection from the communication point handler...
               this.handler
                     .connectionError(
                           this.connection,
                           decodeString("") + ex.getMessage(),
                           ex);
               em.fireAdministrationEvent(new ErrorProcessingMessageEvent(
                     message.getMessageID(), fm.displayName(message.getDestination()), 
                     decodeString("") + ex.getLocalizedMessage()));
               return TRANSMISSION_FAILED;
            }
            else {
               //must be a closed exception, so do nothing
               return TRANSMISSION_CLOSED;
            }
         }
         catch (Throwable e) {
            String message_ = decodeString("") + sequence + decodeString("") + e;
            message.addError(message_);
            message.setOldDestination(message.getDestination());
            message.setDestination(decodeString(""));
            message.auditMessageSent(this.commPointID, message.getRoute(),
                  message.getDestination(), false);
            try {
               this.pm.updateMessageInStore(message);
            }
            catch (DBClosedException ex1) {
               this.handler.logError(decodeString(""), ex1);
            }
            catch (InterruptedException ex1) {
               this.handler.logError(decodeString(""), ex1);
            }
            this.qm.getErrorQueue().addMessage(message);
         
            // connection is not in recoverable state.  restart connection
            this.handler.connectionError(this.connection, message_, e);
            return TRANSMISSION_FAILED;
         }
      }
   }
   
   /**
    * If the underlying communication point connection supports
    * sending many messages in one shot before finishing the
    * connection, this method must return TRUE.
    * 
    * @return True if the connection supports sending of many messages before
    *                 shutting down, false if not.
    */
   protected boolean canSendBunch() {
      return false;
   }
   
   /**
    * This method is invoked by the communication thread after sending each
    * message.  The default implementation returns TRANSMISSION_SUCCEEDED.
    * Override this in a communication thread implementation to change this
    * behavior.
    * 
    * @return The success or failure of the message transmission.
    */
   protected int sendComplete() {
      return TRANSMISSION_SUCCEEDED;
   }
   
   /**
    * Receive a message from the connection, persist it and put a copy
    * of it onto each receiving route queue.
    *
    * @return one of the TRANSMISSION_* status codes.
    */
   int receiveFromConnection() {
      // Create a fresh message from the persistence manager...
      Message message = this.pm.createNewMessage();
      
      try {
         while (true){
            if (this.connection instanceof PollingInputConnection) {
               PollingInputConnection polling = (PollingInputConnection)this.connection;
               if (!polling.isInputAvailable() && handler.getState() == SMEConstants.RUNNING) {
                  // no input yet, wait before polling again
                  handler.threadWait(polling.getRefreshDelay());
                  if (!OutInCommunicationStrategy.stopAfterFirst) {
                     continue;
                  }
               }
            }
            if (handler.getState() != SMEConstants.RUNNING) {
               return TRANSMISSION_CLOSED;
            }
   
            try {
               if (!connection.receiveMessage(message)) {
                  /*
                   * No error -- no messages arrived.
                   */
                  if (!OutInCommunicationStrategy.stopAfterFirst) {
                     continue;
                  }
               }
               
               final Message originalMessage = message;
      
               // Any subsequent message is read into a new message.
               message = this.pm.createNewMessage();
               
               // do I need to copy properties?
               if (this.shouldCopyProperties()) {
                  Iterator i = savedProperties.entrySet().iterator();
                  while (i.hasNext()) {
                     Map.Entry entry = (Map.Entry)i.next();
                     String name = (String)entry.getKey();
                     String value = (String)entry.getValue();
                     if (originalMessage.getProperty(name) == null) {
                        // since the message doesn't already contain the property, set it
                        originalMessage.setProperty(name, value);
                        if (OutInCommunicationStrategy.stopAfterFirst) { 
                           break;
                        }
                     }
                  }
               }
      
               /*
                * At this point, we handle assignment of message IDs
                */
               this.pm.assignMessageID(originalMessage);
               
               // published message ID used as prefix during route expansion
               String pmid = originalMessage.getPublishedMessageID();
               
               // set the Message's origin to this communication point
               originalMessage.setOriginCommPoint(commPointID);
      
               // set the type
               originalMessage.setType(0);
      
               // set the input timestamp
               originalMessage.setInputTimestamp(System.currentTimeMillis());
      
               // set response node
               if (this.connectionID != null) {
                  originalMessage.setConnectionNode(this.connectionID);
               }
               if (this.responseID != null) {
                  originalMessage.setConnectionNode(this.responseID);
               }
               
               // Remove the message tags; a message with neither tag is routed.
               final boolean firstTagRemoved = originalMessage.
                     removeMessageTag(firstTagClass != null ? firstTagClass :
                        (firstTagClass = loadClass(decodeString("")))) != null;
               
               final boolean secondTagRemoved = originalMessage.
                     removeMessageTag(secondTagClass != null ? secondTagClass :
                        (secondTagClass = loadClass(decodeString("")))) != null;
               
               // determine if this should be an untagged message
               final boolean isUntaggedMessage = !firstTagRemoved && !secondTagRemoved;
      
               // create an empty message list for holding the new messages
               List newMessages = new ArrayList();
      
               // create one message for each receiving route...
               if (isUntaggedMessage) {
                  Set routes = this.handler.getReceivingRoutes();
                  StringBuffer sb = new StringBuffer(pmid);
                  sb.append('.');
                  int start = sb.length();
                  int i = 1;
                  for (Iterator itr = routes.iterator(); itr.hasNext(); ++i) {
                     String route = (String)itr.next();
                     Message messageCopy;
                     if (i == 1) {
                        messageCopy = originalMessage;
                        if (OutInCommunicationStrategy.stopAfterFirst) { 
                           messageCopy = originalMessage.copy();
                           // set message ID in preparation for route expansion
                           this.pm.assignMessageID(messageCopy);           
                           sb.setLength(start);
                        }
                     }
                     else {
                        messageCopy = originalMessage.copy();
                        // set message ID in preparation for route expansion
                        this.pm.assignMessageID(messageCopy);           
                        sb.setLength(start);
                     }
                     assert messageCopy != null;
                     messageCopy.setRoute(route);
                     messageCopy.setDestination(route);
                     if (i < 10) {
                        sb.append((char)('0' + i));
                        if (OutInCommunicationStrategy.stopAfterFirst) { 
                           sb.append(i);            
                        }
                     }
                     else {
                        sb.append(i);
                     }
                     messageCopy.setPublishedMessageID(sb.toString());
                     
                     /*
                      * Apply persistence, if applicable.
                      */
                     messageCopy.setPersistent(fm.getRoutePersistenceMode(route));
      
                     newMessages.add(messageCopy);
                     if (OutInCommunicationStrategy.stopAfterFirst) { 
                        break;            
                     }
                  }
               }

               for (Iterator i = newMessages.iterator(); i.hasNext(); ) {
                  Message messageCopy = (Message)i.next();
                  messageCopy.auditMessageReceived(this.commPointID, 
                        messageCopy.getRoute(), messageCopy.getRoute(), true);
                  if (OutInCommunicationStrategy.stopAfterFirst) { 
                     break;            
                  }
               }
               
               // Persist the message(s)
               this.pm.addMessages(newMessages);
               try {
                  // successfully persisted, inform connection
                  connection.messageProcessed(true);
               }
               catch (MessageProcessedFailedException ex) {
                  removeMessages(newMessages);
                  this.handler.logWarn(decodeString(""), ex);
                  // try again
                  continue;
               }
               catch (ConnectionException ex) {
                  removeMessages(newMessages);
                  throw ex;               
               }
               catch (RuntimeException ex) {
                  removeMessages(newMessages);
                  throw ex;            
               }
               this.handler.incRecCount();
               
               /* 
                * put the message(s) onto the named route queue(s)
                */
               
               if (isUntaggedMessage) {
                  int size = newMessages.size();
                  for (int i = 0; i < size; i++) {
                     Message messageToQueue =
                           (Message) newMessages.get(i);
      
                     // set the message type before it enters the route queue
                     messageToQueue.setType(2);
      
                     try {
                        com.welsavel.rhapsody.core.Process.doGroupServices(messageToQueue);
                     } catch (Exception e) {
                        // a failure of the group services does not stop queueing
                     }
                     this.fm.updateNumberWaitingRouteMessages(messageToQueue.getRoute(), 1);
                     this.qm.getQueue(messageToQueue.getRoute()).addMessage(messageToQueue);
                     if (OutInCommunicationStrategy.stopAfterFirst) { 
                        break;            
                     }
                  }
               }
               
               // Let the handler know you've succeeded...
               this.handler.communicationSucceeded();
      
               // Return the intended status...
               int receiveStatus;
               if (secondTagRemoved) {
                  receiveStatus = TRANSMISSION_REQUIRE_RESEND;
               }
               else {
                  receiveStatus = TRANSMISSION_SUCCEEDED;
               }
               
               return receiveStatus;
            }
            catch (PersistenceException ex) {
               this.handler.logError(
                     this.internalThread.getName()
                           + decodeString(""),
                     ex);
               this.handler.fatalError(this, this.internalThread.getName()
                     + decodeString("")
                     + ex.getMessage());
               
               // tell connection that persisting of the message failed
               connection.messageProcessed(false);
               return TRANSMISSION_FAILED;
            }
            catch (DBClosedException ex) {
               this.handler.logError(
                     this.internalThread.getName()
                           + decodeString(""),
                     ex);
               this.handler.fatalError(this, this.internalThread.getName()
                     + decodeString("")
                     + ex.getMessage());
               
               // tell connection that persisting of the message failed
               connection.messageProcessed(false);
               return TRANSMISSION_FAILED;
            }
            catch (RuntimeException ex) {
               // tell connection that persisting of the message failed
               connection.messageProcessed(false);
               this.handler.connectionError(
                     this.connection,
                     this.internalThread.getName()
                     + decodeString("") +
                     ex.getClass().getName() +
                           decodeString(""),
                     ex);
               return TRANSMISSION_FAILED;
            }
         }
      }
      catch (ConnectionTimeoutException ex) {
         return TRANSMISSION_TIMEOUT;
      }
      catch (ConnectionException ex) {
         if (ex instanceof ConnectionClosedException) {
            return TRANSMISSION_CLOSED;
         }
         assert ex instanceof ConnectionFailedException;
         this.handler
               .connectionError(
                     this.connection,
                     decodeString("") + ex.getMessage(),
                     ex);
         return TRANSMISSION_FAILED;               
      }
      catch (Throwable t) {
         this.handler.connectionError(
               this.connection,
               this.internalThread.getName()
               + decodeString("") +
               t.getClass().getName() +
                     decodeString("") +
               this.internalThread.getName() + decodeString(""),
               t);
         return TRANSMISSION_FAILED;            
      }
   }
   
   private final void removeMessages(List list) throws DBClosedException, InterruptedException {
      try {
         Iterator i = list.iterator();
         for (; i.hasNext(); ) {
            Message message = (Message)i.next();
            this.pm.removeMessage(message);
            if (OutInCommunicationStrategy.stopAfterFirst) {
               return;            
            }
         }
      }
      catch (DBClosedException ex) {
         this.handler.logError(decodeString(""));
      }      
   }

   protected void throttleInput() {
      inputThrottle.throttle();
   }
   
   protected void throttleOutput() {
      outputThrottle.throttle();
   }

   static Class loadClass(String className)
   {
      Class cachedClass = null;
    
      try {
        cachedClass = Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        NoClassDefFoundError error = new NoClassDefFoundError();
        error.initCause(ex);
        throw error;
      }
    
      return cachedClass;
    }
    
    
    /*
     * Reverses the XOR encoding of string literals, using a repeating
     * five-character key.
     */
    private static String decodeString(final String str) {
       if (str.length() == 0) return str;
       char[] chars = str.toCharArray();

       final int NUM_OFFSETS = 5;
       int last = chars.length;
       int i = 0;
       boolean flow = last > 1;
       for (;;) {
          if (flow) {
             if (i >= last) {
                return new String(chars);
             }
             flow = false;
          }

          int offset;
          switch (i % NUM_OFFSETS) {
          case 0:
             offset = 0x66;
             break;
          case 1:
             offset = 0x15;
             break;
          case 2:
             offset = 0x06;
             break;
          case 3:
             offset = 0x79;
             break;
          default:
             offset = 0x2A;
             break;
          }
          chars[i] ^= offset;
          ++i;
          if (last != 0) {
             flow = true;
          }
       }
    }

   static Class firstTagClass;
   static Class secondTagClass;
}
