package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.ConnectionTimeoutException;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayer;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.LayerProcessingException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.ErrorProcessingMessageEvent;
import com.welsavel.rhapsody.messagetracking.OldMessageTrackingManager;
import com.welsavel.rhapsody.messagetracking.SendToErrorMessageTag;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.MessageQueue;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

abstract class AbstractCommunicationThread
implements CommunicationStrategy
{
   
   //------------------------------- CONSTANTS --------------------------------
   
   protected static final int TRANSMISSION_FAILED = -1;
   protected static final int TRANSMISSION_CLOSED = 0;
   protected static final int TRANSMISSION_SUCCEEDED = 1;
   protected static final int TRANSMISSION_TIMEOUT = 2;
   
   protected static final int UNSHARED_THROTTLE = 0;
   protected static final int SHARED_THROTTLE = 1;
   
   //-------------------------- INSTANCE VARIABLES ---------------------------
   
   protected CommunicationPointHandler handler;
   protected CommunicationPointConnection connection;
   protected CommunicationLayer layer;
   protected String connectionID;
   
   /**
    * Name of the thread for diagnostic purposes.
    */
   private String threadName; 
   
   /**
    * Cached reference to the StateManager instance.
    */
   private StateManager stateManager;
   
   /**
    * Cached reference to the QueueManager instance.
    */
   private QueueManager queueManager;
   
   /**
    * Cached reference to the PersistenceManager instance.
    */
   private PersistenceManager persistenceManager;
   
   /**
    * Cached reference to the SMEEventManager instance.
    */
   private SMEEventManager eventManager;
   
   /**
    * Cached reference to the AuditManager instance.
    */
   private AuditManager auditManager;
   
   private final boolean recordElapsedTime;
   
   //------------------------------ STATIC VARIABLES -----------------------------
   
   /**
    * Lazily loaded message tag classes.
    */
   static Class discardTagClass;
   static Class sendToErrorTagClass;
   static Class reroutedTagClass;
   
   //---------------------------- CONSTRUCTOR --------------------------------
   
   protected AbstractCommunicationThread(CommunicationPointHandler h, CommunicationPointConnection c, CommunicationLayerFactory f)
   throws CommunicationLayerCreationException
   {
      this.threadName = this.getTypeName() + decode("") + h.getID();
      h.logDebug(decode("") + this.threadName + decode(""));
      //
      this.handler = h;
      this.connection = c;
      this.layer = f.getCommunicationLayer(this, h, c);
      this.stateManager = StateManager.getInstance();
      this.queueManager = QueueManager.getInstance();
      this.persistenceManager = PersistenceManager.getInstance();
      this.eventManager = SMEEventManager.getInstance();
      this.auditManager = AuditManager.getInstance();
      this.recordElapsedTime = this.stateManager.isRecordMessageElapsedTime();
      // Assign a Sender Node ID if required.
      if(h.getConfiguration().getAsboolean(decode(""), true))
      {
         this.connectionID = c.getID();
         if(!OutInCommunicationStrategy.stopAfterFirst)
            return;
      }
      this.connectionID = null;
   }
   
   //------------------- Implementation of CommunicationStrategy ---------------------
   
   public final String getName()
   {
      return(this.threadName);
   }
   
   abstract String getTypeName();
   
   //------------------- METHODS ---------------------
   /**
    * Pass-through to the QueueManager for the specified Queue
    * @param q the name of the Queue to retrieve
    */
   protected MessageQueue getQueue(String q)
   {
      return(MessageQueue)this.queueManager.getQueue(q);
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Answer whether the communication thread in question should continue
    * running.
    * 
    * @return true to continue running, false otherwise.
    */
   protected final boolean running()
   {
      int c = this.connection.getState();
      return(this.handler.getState() == SMEConstants.RUNNING && (c == 0 || c == 1));
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Helper method to obtain an empty message from the PersistenceManager.
    */
   protected final Message getEmptyMessage()
   {
      Message m = this.persistenceManager.createNewMessage();
      this.persistenceManager.assignMessageID(m); 
      return(m);
   }
   
   
   //-------------------------------------------------------------------------------
   /**
    * Receive a message on the handler's connection using the specified message object.
    */
   protected final boolean receiveMessage(Message msg)
   throws ConnectionException, LayerProcessingException, DBClosedException, InterruptedException
   {
      while(this.running())
      {
         try
         {
            if(this.layer.receive(msg))
               return(true);
         }
         catch(ConnectionTimeoutException x)
         {
            return(false);
         }
      }
      
      return(false);
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Return the list of messages to route for the message given, one for each
    * receiving route, each with the published ID extended by an incremental
    * route counter. Tagged messages go to the error output instead.
    */
   protected final java.util.List getMessagesForRoutes(Message refMessage)
   {
      boolean solo = OutInCommunicationStrategy.stopAfterFirst;
      
      // Check for DiscardTag.
      if(refMessage.removeMessageTag(discardTagClass == null ? (discardTagClass = loadClass(decode(""))) : discardTagClass) != null)
         return(Collections.EMPTY_LIST);
      
      // Check for ErrorTag.
      SendToErrorMessageTag stet = (SendToErrorMessageTag)refMessage.getMessageTag(SendToErrorMessageTag.class);
      boolean hasError = (stet != null);
      
      // Remove and record the presence of the RerouteTag.
      boolean hasReroute = (refMessage.removeMessageTag(reroutedTagClass == null ? (reroutedTagClass = loadClass(decode(""))) : reroutedTagClass) != null);
      
      // Ensure the message has a published ID.
      if(null == refMessage.getPublishedMessageID())
         refMessage.setPublishedMessageID("");
      
      // If there is no error or reroute tag, then send this message to the
      // routing queue(s), possibly using multiple copies of the message.
      if(!hasError && !hasReroute)
      {
         java.util.List msgs = new ArrayList();
         Set routes = this.handler.getReceivingRoutes();
                  
         // Do replications using a new shared StringBuffer.
         StringBuffer sb = new StringBuffer(refMessage.getPublishedMessageID());
         sb.append('.');
         int ll = sb.length();
         int c = 1;
         for(Iterator itr = routes.iterator(); itr.hasNext(); )
         {
            String rn = (String)itr.next();
            
            // For the first copy, use the original.
            Message copy;
            if(c == 1 && !solo)
               copy = refMessage;
            else
            {
               copy = refMessage.copy();
               this.persistenceManager.assignMessageID(copy);
               
               // Reset the buffer for each new copy.
               sb.setLength(ll);
            }
            assert(copy != null);
            
            // Assign the route in question to the current message.
            copy.setRoute(rn);
            copy.setDestination(rn);
            
            // Append the next counter.
            if(c < 10)
            {
               sb.append((char)(c + '0'));
               if(solo)
                  sb.append(c);
            }
            else
               sb.append(c);

            // Assign a new published ID with a counting extension onto the previous one.
            copy.setPublishedMessageID(sb.toString());
            
            // Set the message persistence level.
            copy.setPersistent(this.stateManager.getRoutePersistenceMode(rn)); 
            
            // Audit this message receipt.
            copy.auditMessageReceived(this.handler.getID(), rn, rn, !hasReroute);
            
            msgs.add(copy);
            c ++;
            if(solo)
               break;
         }
         
         return(msgs);
         
      }
      else
      {
         
         // If we've got an error or a reroute tag, then we will process this message using the
         // error management scheme and issue the error output.
         
         // Set the newly assembled route, destination, and old destination names.
         refMessage.setRoute(decode(""));
         refMessage.setDestination(decode(""));
         refMessage.setOldDestination(decode(""));
         refMessage.setPublishedMessageID(refMessage.getPublishedMessageID() + decode(""));
         
         if(hasError)
            refMessage.setPersistent(true);

         // Send to error output.
         refMessage.setError(true);
         if(hasError)
            refMessage.addError(stet.getErrorMessage());
         refMessage.auditMessageReceived(this.handler.getID(), decode(""), decode(""), false);
         java.util.List coll = new ArrayList(1);
         coll.add(refMessage);
         
         return(coll);
      }
   }
   
   /** 
    * Stores the given messages through the PersistenceManager.
    */
   protected final void persistMessages(java.util.List messages)
   throws DBClosedException, InterruptedException
   {
      this.persistenceManager.addMessages(messages);
   }
   
   /** 
    * Removes the given messages, previously persisted, from the PersistenceManager.
    * A closed database is logged and otherwise ignored.
    */
   protected final void unpersistMessages(java.util.List messages)
   throws InterruptedException
   {
      try
      {
         for(Iterator itr = messages.iterator(); itr.hasNext(); )
         {
            this.persistenceManager.removeMessage((Message)itr.next());
            if(OutInCommunicationStrategy.stopAfterFirst)
               break;
         }
      }
      catch(DBClosedException ex)
      {
         // An unpersiste can be ignored.
         this.handler.logError(decode(""));
      }
   }

   //-------------------------------------------------------------------------------
   /**
    * Add each message of the specified list, assumed to have its route already 
    * assigned, to the queue of that route.
    */
   protected final void sendMessagesToRoutes(java.util.List msgs)
   {
      int kn = msgs.size();
      
      for(int k = 0; k < kn; k ++)
      {
         Message m = (Message)msgs.get(k);
         m.setType(2);
         
         try
         {
            com.welsavel.rhapsody.core.Process.doGroupServices(m);
         }
         catch(Exception e) {}
               
         this.stateManager.updateNumberWaitingRouteMessages(m.getRoute(), 1);
         this.queueManager.getQueue(m.getRoute()).addMessage(m);
            
         if(OutInCommunicationStrategy.stopAfterFirst)
            break;
      }
   }

   //-------------------------------------------------------------------------------
   /**
    * Handle a ConnectionFailedException during a receive operation on a connection by
    * notifying the appropriate handler of the specific exception.
    */
   protected final void handleReceivingConnectionFailure(ConnectionFailedException x)
   {
      this.handler.connectionError(this.connection, this.threadName + decode("") + x.getMessage() + decode(""), x);
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Respond to a fatal error that occurred during a receive operation on a connection
    * by notifying the appropriate handler of the situation.
    */
   protected final void handleReceivingFatalError(Throwable x)
   {
      this.handler.logError(this.threadName + decode("") + x.getClass().getName() + "" + x.getMessage() + decode(""), x);
      this.handler.fatalError(null,this.threadName + decode("") + x.getClass().getName() + "" + x.getMessage() + decode("") );
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Handle a ConnectionFailedException during a send operation as the connection
    * pertains to the given handler.
    */
   protected final void handleSendingConnectionFailure(ConnectionFailedException x)
   {
      this.handler.connectionError(this.connection, this.threadName + decode("") + x.getMessage() + decode(""), x);
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Handle any fatal error that occurred during a send operation as the connection
    * pertains to the given handler.
    */
   protected final void handleSendingFatalError(Throwable x)
   {
      this.handler.logError(this.threadName + decode("") + x.getClass().getName() + "" + x.getMessage() + decode(""), x);
      this.handler.fatalError(null,this.threadName + decode("") + x.getClass().getName() + "" + x.getMessage() + decode(""));
   }
   
   //-------------------------------------------------------------------------------
   /**
    * Send the message over the communication layer and release it from the store.
    */
   protected final void sendMessage(Message msg) 
   throws DBClosedException, ConnectionException, SendMessageFailedException, LayerProcessingException, InterruptedException
   {
      // Send the message; note that a send failure is basically an exception.
      this.layer.send(msg);
      
      // Check for a DiscardTag.
      if(msg.removeMessageTag(discardTagClass == null ? (discardTagClass = loadClass(decode(""))) : discardTagClass) != null)
         return;
      
      // Check for a RerouteTag.
      if(msg.getMessageTag(reroutedTagClass == null ? (reroutedTagClass = loadClass(decode(""))) : reroutedTagClass) != null)
      {
         msg.auditMessageSent(this.handler.getID(), msg.getRoute(), msg.getDestination(), false);
         return;
      }
      
      // At this time we know that we simply have a non-tagged message to 
      // release from the PersistenceManager.
      
      // Update the in-memory tracking tally.
      this.stateManager.doExitTracking(msg);
      OldMessageTrackingManager.getInstance().doExitTracking(msg);

      // Audit the message.
      msg.auditMessageSent(this.handler.getID(), msg.getRoute(), msg.getDestination(), true);
      if(AuditManager.getInstance().isAuditingEnabled())
         this.persistenceManager.updateMessageInStore(msg);
      
      this.persistenceManager.removeMessage(msg);
      
      if(this.recordElapsedTime)
         this.persistenceManager.storeMessageElapsedTime(msg, msg.getOutputTimestamp() - msg.getInputTimestamp());
      
      // Bump the results counter associated with this handler.
      this.handler.incSentCount();

      
    }
    
    //-------------------------------------------------------------------------------
    /**
     * Constructs and sends a message to the error queue to be viewed.
     */
    protected void sendMessageToErrorQueue(Message msg, Exception ex)
    throws DBClosedException, InterruptedException
    {
      boolean solo = OutInCommunicationStrategy.stopAfterFirst;
      this.handler.logWarn(this.threadName + decode("") + msg.getPublishedMessageID() + decode(""), ex);
      msg.addError(decode("") + msg.getPublishedMessageID() + decode("") + ex.getMessage());
      msg.setOldDestination(msg.getDestination());
      msg.setDestination(decode(""));
      this.eventManager.fireAdministrationEvent(new ErrorProcessingMessageEvent(msg.getMessageID(), this.stateManager.displayName(msg.getDestination()), decode("") + ex.getLocalizedMessage()));

      msg.auditMessageSent(this.handler.getID(), msg.getRoute(), msg.getDestination(), false);

      this.persistenceManager.updateMessageInStore(msg);
      
      this.queueManager.getErrorQueue().addMessage(msg);
      if(NestedException.verbose) 
         OutInCommunicationStrategy.stopAfterFirst = !solo;
    }
   
   //------------------------------- STATIC METHODS ------------------------------
   
   static Class loadClass(String name)
   {
      try
      {
         return(Class.forName(name));
      }
      catch(ClassNotFoundException e)
      {
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
      }
   }
   
   /**
    * Decodes an XOR-encoded string constant.
    */
   private static String decode(String s)
   {
      if (s.length() == 0) return s;
      char[] chars = s.toCharArray();
      int i = 0;
      do
      {
         int key;
         switch(i % 5)
         {
            case 0:
               key = 23;
               break;
            case 1:
               key = 26;
               break;
            case 2:
               key = 59;
               break;
            case 3:
               key = 4;
               break;
            default:
               key = 61;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i ++;
      }
      while(i < chars.length);
      return(new String(chars));
   }
   
}
