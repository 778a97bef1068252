/*
 * Builds the layer stack for one strategy thread, with a transport layer over the connection at
 * the bottom. When the handler has a tracking scheme, the factory also requires tracking
 * persistence. It then builds a resender, timeout and resend-delay registrars and a tracking
 * controller, using OutIn-specific variants for an OutInCommunicationStrategy. It registers the
 * registrars with the TrackingEnvironmentManager singleton and the controller with the injected
 * registrar, all under the handler's ID. Finally it wraps the transport layer in a
 * MessageTrackingCommunicationLayer.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.commthread.CommunicationStrategy;
import com.welsavel.rhapsody.commpoint.commthread.OutInCommunicationStrategy;
import com.welsavel.rhapsody.messagetracking.DefaultTrackingResendDelayRegistrar;
import com.welsavel.rhapsody.messagetracking.DefaultTrackingResponseTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.MessageTrackingController;
import com.welsavel.rhapsody.messagetracking.OutInMessageTrackingController;
import com.welsavel.rhapsody.messagetracking.OutInTrackingResendDelayRegistrar;
import com.welsavel.rhapsody.messagetracking.OutInTrackingResponseTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingController;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingEnvironmentManager;
import com.welsavel.rhapsody.messagetracking.TrackingEventBroadcaster;
import com.welsavel.rhapsody.messagetracking.TrackingPersistence;
import com.welsavel.rhapsody.messagetracking.TrackingResendDelayTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingResponseTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingScheme;

/**
 * Default communication layer factory. A transport layer is always created.
 * If the handler supplies a tracking scheme, the transport layer is wrapped
 * in a message tracking layer.
 */
public class DefaultCommunicationLayerFactory implements CommunicationLayerFactory
{
    /**
     * Receives each tracking controller this factory builds, keyed by the handler's ID.
     */
    private final TrackingControllerRegistrar registrar;
    
    public DefaultCommunicationLayerFactory(final TrackingControllerRegistrar r)
    {
        registrar = r;
    }
    
    /**
    * Create the communications stack for this strategy thread and handler
    */
    public CommunicationLayer getCommunicationLayer(final CommunicationStrategy strategy,
                                                     final CommunicationPointHandler handler,
                                                     final CommunicationPointConnection commPointConn)
                                                        throws CommunicationLayerCreationException
    {
        TransportCommunicationLayer transportLayer;
        
        // The transport layer is built first in every case; it is either returned as is or becomes
        // the wrapped bottom of the tracking stack.
        transportLayer = new TransportCommunicationLayer(commPointConn, handler);
        
        /* Check if we are doing any tracking. This is determined by
         * the tracking scheme supplied by the handler. If there
         * is no scheme, then we just return
         */
        final TrackingScheme trackingScheme = handler.getTrackingScheme();
        // No tracking scheme means no tracking: the bare transport layer is returned and nothing
        // is registered.
        if(trackingScheme == null)
        {
            return transportLayer;
        }
        
       /* If we get to this point, we are doing tracking. So,  
        * we need to create the tracking layer
        */
        final TrackingPersistence persistence = handler.getTrackingPersistence();
        // A scheme without persistence aborts creation with a CommunicationLayerCreationException
        // rather than returning an untracked layer.
        if(persistence == null)
        {
            throw new CommunicationLayerCreationException(decodeString(""),
             decodeString(""));
        }

        // The resender is given this factory and handed to whichever tracking controller is built
        // below.
        final PersistenceMessageResender resender = new PersistenceMessageResender(this);
        TrackingResponseTimeoutListenerRegistrar timeoutRegistrar;
        TrackingController trackingController;
        
        TrackingResendDelayTimeoutListenerRegistrar delayRegistrar;
        
        // The label lets the OutIn branch skip the default setup with break; if that branch ends
        // without breaking, the default assignments that follow replace the OutIn registrars and
        // controller.
        setup:
        {
            // OutIn strategies get their own registrars and tracking controller
            if(strategy instanceof OutInCommunicationStrategy)
            {
                // The same broadcaster instance goes to both the OutIn timeout registrar and the
                // OutIn controller.
                final TrackingEventBroadcaster trackingEventBroadcaster = handler.getTrackingEventBroadcaster();
                timeoutRegistrar = new OutInTrackingResponseTimeoutListenerRegistrar(trackingEventBroadcaster, (OutInCommunicationStrategy)strategy);
                delayRegistrar = new OutInTrackingResendDelayRegistrar((OutInCommunicationStrategy)strategy);

                // Create tracking controller 
                trackingController = new OutInMessageTrackingController(handler.getID(), 
                                                                        trackingScheme, 
                                                                        persistence, 
                                                                        trackingEventBroadcaster,
                                                                        timeoutRegistrar,
                                                                        delayRegistrar,
                                                                        resender,
                                                                        (OutInCommunicationStrategy)strategy);
                // With the flag at 0 the OutIn objects are kept; any other value falls through to
                // the default setup.
                if(CommunicationLayerException.suppressionFlag == 0)
                {
                    break setup;
                }
            }
            // Default path for other strategies; this controller also takes the handler's tracking
            // state update synchronizer, which the OutIn controller is not given.
            timeoutRegistrar = new DefaultTrackingResponseTimeoutListenerRegistrar(handler.getTrackingEventBroadcaster());
            delayRegistrar = new DefaultTrackingResendDelayRegistrar();
            // Create tracking controller 
            trackingController = new MessageTrackingController(trackingScheme,
                                                                persistence, 
                                                                handler.getTrackingStateUpdateSynchronizer(),
                                                                handler.getTrackingEventBroadcaster(),
                                                                timeoutRegistrar,
                                                                delayRegistrar,
                                                                resender);
        }
        
        // Register with the tracking environment manager
        final TrackingEnvironmentManager trackingEnvMgr = TrackingEnvironmentManager.getInstance();
        // Both registrars are keyed by the handler's ID, the same key the controller is registered
        // under next.
        trackingEnvMgr.addTrackingResponseTimeoutListenerRegistrar(handler.getID(), timeoutRegistrar);
        trackingEnvMgr.addTrackingResendDelayTimeoutListenerRegistrar(handler.getID(), delayRegistrar);
        
        // Register the tracking controller with the registry
        registrar.register(handler.getID(), trackingController);
        
        // Sends pass through the controller before the transport layer, and received messages
        // reach the controller after the transport layer returns them.
        final CommunicationLayer trackingLayer = new MessageTrackingCommunicationLayer(handler.getID(),
                                                                                  trackingController,
                                                                                  transportLayer);
        
        return trackingLayer;
    }
    
    // XOR-decodes a string constant
    private static String decodeString(String s)
    {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so index
        // 7 uses the case-2 key of 100. XOR is its own inverse, so applying this twice returns the
        // input.
        char[] c = s.toCharArray();
        for(int j = 0; j < c.length; j++)
        {
            int key;
            switch(j % 5)
            {
                case 0: key = 62; break;
                case 1: key = 115; break;
                case 2: key = 100; break;
                case 3: key = 94; break;
                default: key = 71; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        return new String(c);
    }
}
