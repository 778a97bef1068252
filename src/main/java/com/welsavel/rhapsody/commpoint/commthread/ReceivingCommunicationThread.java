package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.MessageProcessedFailedException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.Throttle;

/**
 * This class is used internally to the CommunicationPointHandler class.
 * <br>
 * It receives messages from the connection, persists them and places them
 * on the queues of the handler's receiving routes.
 */
class ReceivingCommunicationThread 
extends AbstractCommunicationThread
{
   /**
    * An instance of the Throttle class, used to throttle the receiving of input.
    */
   private final Throttle throttle;
   
   /**
    * Constructor.
    */
   public ReceivingCommunicationThread(CommunicationPointHandler h, CommunicationPointConnection c, CommunicationLayerFactory f)
   throws CommunicationLayerCreationException
   {
      super(h,c,f);
      
      Configuration cfg =  h.getConfiguration();
      int max = cfg.getAsInt(decode(""), -1);
      int sleep = cfg.getAsInt(decode(""), 0);
      boolean sharedInputThrottle = (cfg.getAsInt(decode(""), UNSHARED_THROTTLE) == SHARED_THROTTLE);
      this.throttle = (sharedInputThrottle ? (h.getSharedInputThrottle(h, max, sleep)) : (new Throttle(max, sleep, true)));
   }
   
   //---------------------- ACCESSORS ---------------------
   
   /**
    * Accessor for the throttle instance owned by this instance.
    */
   protected Throttle getThrottle()
   {
      return(this.throttle);
   }
   
   public String getTypeName()
   {
      return(decode(""));
   }
   
   public void cleanup()
   {
   }
   
   //---------------------- IMPLEMENTATIONS OF RUNNABLE ---------------------
   
   /*
    * CommunicationThread method, performing internal execution.
    * <br>
    * Receives messages while the handler and connection are running, persists
    * them and hands them to the routing queues.
    */
   public void run()
   {
      boolean solo = OutInCommunicationStrategy.stopAfterFirst;
      Message msg = getEmptyMessage();
      
      try
      {
         while(running())
         {
            if(receiveMessage(msg))
            {
               Message srcMsg = msg;
               msg = getEmptyMessage();
               
               // Check the various tag keys, which affect how the message is processed below.
               boolean hasSuppressTag = (srcMsg.getMessageTag(suppressTagClass == null ? (suppressTagClass = loadClass(decode(""))) : suppressTagClass) != null);
               boolean hasRerouteTag = (srcMsg.getMessageTag(rerouteTagClass == null ? (rerouteTagClass = loadClass(decode(""))) : rerouteTagClass) != null);
               boolean hasSkipTag = (srcMsg.getMessageTag(skipTagClass == null ? (skipTagClass = loadClass(decode(""))) : skipTagClass) != null);
               
               // Mark the message with our sending node designation if one is configured.
               if(null != this.connectionID)
                  srcMsg.setConnectionNode(this.connectionID);

               // Fetch the list of messages to be processed.
               java.util.List messages = this.getMessagesForRoutes(srcMsg);
               try
               {
                  // Persist the message(s) into the PersistenceManager.
                  this.persistMessages(messages);
               }
               catch(Throwable ex)
               {
                  // Report the failed processing to the connection and pass the error on.
                  this.connection.messageProcessed(false);
                  throw ex;
               }
               
               //	Communicate receiving completion with the sending end via the connection.
               try
               {
                  this.connection.messageProcessed(true);
               }
               catch(MessageProcessedFailedException ex)
               {
                  // Remove the messages we just persisted above and go on with the next message.
                  this.unpersistMessages(messages);
                  continue;
               }
               catch(Throwable ex)
               {
                  this.unpersistMessages(messages);
                  throw ex;
               }
               
               // Bump the results counter associated with this handler.
               this.handler.incRecCount();
               
               // Messages with a suppress or skip tag are not routed.
               if(hasSuppressTag || hasSkipTag)
               {
                  // Do nothing.
               }
               else
               {
                  if(hasRerouteTag)
                  {
                     // Route the message to the error queue.
                     this.routeToErrorQueue(srcMsg);
                     if(solo)
                        this.sendMessagesToRoutes(messages);
                  }
                  else
                  {      
                     // Send the list of messages.
                     this.sendMessagesToRoutes(messages);
                  }
               }
               
               // Ensure we take the connection out of the SEARCHING state.
               this.handler.communicationSucceeded();
               
               // Throttle the inbound traffic on this communication point.
               this.throttle.throttle();
               
               if(solo)
                  break;
            }
         }
      }
      catch(ConnectionFailedException x)
      {
         // Handle the failure.
         this.handleReceivingConnectionFailure(x);
      }
      catch(ConnectionClosedException x)
      {
         // We do nothing here.  This exception should not be logged in
         // the case of any normal shutdown or break.
      }
      catch(Throwable x)
      {
         // Respond here to a condition where normal processing cannot continue.
         this.handleReceivingFatalError(x);
      }
    }
   
    //-------------------------------------------------------------------------------
    private void routeToErrorQueue(Message msg)
    {
       QueueManager.getInstance().getErrorQueue().addMessage(msg);
       msg.auditMessageReRouted(this.handler.getID(), msg.getRoute(), decode(""), true);
    }
   
   //------------------------------ STATIC VARIABLES -----------------------------
   
   static Class suppressTagClass, rerouteTagClass, skipTagClass;
   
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
               key = 21;
               break;
            case 1:
               key = 91;
               break;
            case 2:
               key = 35;
               break;
            case 3:
               key = 57;
               break;
            default:
               key = 4;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i ++;
      }
      while(i < chars.length);
      return(new String(chars));
   }

}
