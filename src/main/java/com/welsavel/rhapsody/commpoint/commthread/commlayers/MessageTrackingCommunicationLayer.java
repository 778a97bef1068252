package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.messagetracking.MessageTrackingException;
import com.welsavel.rhapsody.messagetracking.RegisteredForAutomaticResendTag;
import com.welsavel.rhapsody.messagetracking.RegisteredForMessageTrackingTag;
import com.welsavel.rhapsody.messagetracking.SendToErrorMessageTag;
import com.welsavel.rhapsody.messagetracking.TrackingController;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.NestedException;

/**
 * A CommunicationLayer that adds message tracking to a wrapped
 * CommunicationLayer through a TrackingController. The layer itself provides
 * no processing of the messages it transfers.
 */
public class MessageTrackingCommunicationLayer implements CommunicationLayer
{
  
    private final String handlerId;
    
    private final TrackingController controller;
    
    private final CommunicationLayer wrappedLayer;
    
    public MessageTrackingCommunicationLayer(final String handlerId,
             final TrackingController controller,
             final CommunicationLayer wrappedLayer)
    {
        this.handlerId = handlerId;
        this.controller = controller;
        this.wrappedLayer = wrappedLayer;
    }
    
    /**
    * Registers the message with the tracking controller unless it is a
    * resend, sends it through the wrapped layer and records the send for
    * tracked messages.
    */
    public void send(Message toSend)
            throws ConnectionException,
                   SendMessageFailedException, 
                   LayerProcessingException, 
                   InterruptedException
    {
        final int __suppressionFlag = CommunicationLayerException.suppressionFlag;
       
        try
        {
            /* Check if this is a resend. If it is, then there is no need to 
             * register this message.
             */
            final RegisteredForAutomaticResendTag resendTag = (RegisteredForAutomaticResendTag)toSend.getMessageTag(RegisteredForAutomaticResendTag.class);
            Long lastTrackingId;
            tracking:
            {
                if(resendTag == null)
                {
                    // Only register the message if it's not a resend
                    controller.registerMessage(toSend);
                    
                    /* Check to see if we are a message that indicates we should
                     * send to the configured error endpoint. If so, then we don't
                     * send this; we just indicate it failed.
                     */
                    SendToErrorMessageTag etag = (SendToErrorMessageTag)toSend.removeMessageTag(SendToErrorMessageTag.class);
                    if(etag != null)
                    {
                        throw new SendMessageFailedException(etag.getErrorMessage());    
                    }

                    // Skip the send if the message carries this tag
                    if(toSend.getMessageTag(skipSendTagClass == null ? (skipSendTagClass = loadClass(decodeString(""))) : skipSendTagClass) != null)
                    {
                        return;
                    }

                    // Skip the send if this tag could be removed from the message
                    if(toSend.removeMessageTag(skipRemoveTagClass == null ? (skipRemoveTagClass = loadClass(decodeString(""))) : skipRemoveTagClass) != null)
                    {
                        return;
                    }

                    /* Check if we registered the message for tracking. If we did, then
                     * the message will have the appropriate registration tag
                     */
                    final RegisteredForMessageTrackingTag trackingTag = (RegisteredForMessageTrackingTag)toSend.removeMessageTag(RegisteredForMessageTrackingTag.class);
                    if(trackingTag != null)
                    {
                        lastTrackingId = new Long(trackingTag.getTrackingId());
                        if(__suppressionFlag == 0)
                        {
                            break tracking;
                        }
                        NestedException.toggleFlag = !NestedException.toggleFlag;
                    }
                    lastTrackingId = null;
                    if(__suppressionFlag == 0)
                    {
                        break tracking;
                    }
                }
                lastTrackingId = new Long(resendTag.getTrackingId());
            }

            /* Send through the wrapped layer. On a connection failure the
             * message read is finished and the exception is rethrown.
             */
            try
            {
                wrappedLayer.send(toSend);
            }
            catch(ConnectionException ce)
            {
                toSend.finishRead();
                throw ce;
            }
            
           /* If we get here, then we successfully sent the message. Record
            * the send with the controller. lastTrackingId is null if the
            * message is not tracked.
            */
            if(lastTrackingId != null)
            {
                controller.registerMessageSent(lastTrackingId, toSend, handlerId);
            }
        }
        catch(MessageTrackingException mte)
        {
            throw new LayerProcessingException(getName(), decodeString(""), mte);
        }
        finally
        {
           // Make sure the resend tag is removed
            if(toSend != null)
            {
                toSend.removeMessageTag(RegisteredForAutomaticResendTag.class);
            }
        }           
    }

    /**
    * Delegates the receive to the wrapped layer. If a message was received,
    * the controller processes it as a response and a message carrying the
    * send-to-error tag is flagged as an error. Otherwise, we return
    * immediately.
    */
    public boolean receive(Message received)
            throws ConnectionException, 
                   InterruptedException,
                   LayerProcessingException
    {
        try
        {
            boolean returnValue = wrappedLayer.receive(received);
            if(returnValue == false)
            {
                return false;
            }
            controller.processResponse(received); 
            if(received.getMessageTag(SendToErrorMessageTag.class) != null)
            {
                received.setError(true);    
            }      
            return true;
        }
        catch(MessageTrackingException mte)
        {
            throw new LayerProcessingException(getName(), decodeString(""), mte);
        }
    }

    public String getName()
    {
        return decodeString("");
    }
    
    static Class automaticResendTagClass;
    static Class sendToErrorTagClass;
    static Class skipSendTagClass;
    static Class skipRemoveTagClass;
    static Class trackingTagClass;
    static Class loadClass(String className)
     {
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e)
        { 
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); 
        }
    }

    // XOR-decodes a string constant
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        for(int j = 0; j < c.length; j++)
        {
            int key;
            switch(j % 5)
            {
                case 0: key = 88; break;
                case 1: key = 92; break;
                case 2: key = 95; break;
                case 3: key = 98; break;
                default: key = 19; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        return new String(c);
    }
}
