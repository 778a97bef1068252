package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.admin.exception.LogOutputStreamNotReadyException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.counter.CountChangeListener;
import com.welsavel.rhapsody.counter.TimedCollateCountChangeListener;
import com.welsavel.rhapsody.event.SMEEvent;
import com.welsavel.rhapsody.event.events.MessageCountChangedEvent;
import com.welsavel.rhapsody.event.events.StopCommunicationPointEvent;
import com.welsavel.rhapsody.event.events.StopRouteEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

class AdminSocketServer  
    implements MasterSocket, Runnable, CountChangeListener 

{
    private static String decryptString( String s ) {
        if (s.length() == 0) return s;
        char[] aCharArray = s.toCharArray();
        int nLength = aCharArray.length;
        int nIndex = 0;
        do {
            int nCharCode;
            switch( nIndex % 5 )
            {
                case 0:
                    nCharCode = 0x55;
                    break;
                case 1:
                    nCharCode = 0x1f;
                    break;
                case 2:
                    nCharCode = 0x52;
                    break;
                case 3:
                    nCharCode = 0x48;
                    break;
                default:
                    nCharCode = 0x44;
                    
            }
            aCharArray[nIndex] = (char)((int) aCharArray[nIndex] ^ nCharCode);
            nIndex++;
        } while( nIndex < nLength );
        return new String(aCharArray);
    }
    private int port = -1;
    private boolean useSsl = true;
    private ServerSocket serverSocket = null;
    private AdministrationManager administrationManager = null;
    private volatile boolean running = false;
    private ArrayList connections = new ArrayList();
    private Thread thread = null;
    TimedCollateCountChangeListener countListener = null;
   

    /**
     * Constructor for the SocketServer object
     */
    AdminSocketServer(int port) {
        this.port = port;
       
    }


    /**
     * The port the socket server is listeneding on
     *
     * @return The location
     */
    public String getLocation() {
        return (new StringBuffer(decryptString( "" ))
                .append(port)).toString();
    }


    /**
     * The init method of the master socket. Attempts to open the server socket
     * at the specified port and attaches listners to the receive all count
     * state manager interface
     *
     * @param configuration A configuration map, including all other sys
     * configurations
     * @return True if successful otherwise false
     */
    public boolean initialise(Configuration configuration) {
	boolean epilogueShim = CommandResult.sequence != 0;

        logDebug( decryptString( "" ));

        try {
            port = configuration.getAsint(decryptString( "" ), port);
            useSsl = configuration.getAsboolean(decryptString( "" ), true);

            //if we want to use the ssl based socket
            do {
                if (useSsl) {
                    logDebug( decryptString( "" ));

                    Collection supCipherSuites = configuration.getAsList(decryptString( "" ));
		    HashSet supportedCipherSuites =
                        (supCipherSuites == null) ? 
                                null : new HashSet(supCipherSuites);

		    
		    Collection enabledCiphers = configuration.getAsList(decryptString( "" ));
		    HashSet enabledCipherSuites =  
                        (enabledCiphers == null) ?
                                null : new HashSet(enabledCiphers);
		    
		    //Get SecureServerSocket from Security Manager
		    serverSocket = com.welsavel.rhapsody.security.SecurityManager.getInstance().
		            getSecureServerSocket(
		            supportedCipherSuites,
		            enabledCipherSuites,
		            port);
		    
		    if (supportedCipherSuites == null) {
			((SSLServerSocket) serverSocket).setUseClientMode(
                                false);
		    
                        if (!epilogueShim) {
                            break;
                        }
                    }
		    
		    if (enabledCipherSuites == null) {
                        break;
                    }

		    ((SSLServerSocket) serverSocket).setNeedClientAuth(
                            true);
		    
                    if (!epilogueShim) {
                        break;
                    }
                }

                //otherwise, use a standard Java ServerSocket
                logDebug( decryptString( "" ));
                serverSocket = new ServerSocket(port);
            } while (false);

            serverSocket.setSoTimeout(1000);
            countListener = 
                new TimedCollateCountChangeListener(this, 30000L);
            StateManager.getInstance().addAllCountsListener(countListener);
        } catch (Exception e) {
            logError( decryptString( "" ), e);

            return false;
        }

        administrationManager = AdministrationManager.getInstance();


        return true;
    }


    /**
     * Start the socket server. Creates the listening thread which will
     * continually accept new socket conenctions.
     */
    public void start() {
        logDebug( decryptString( "" ));

        if (!isRunning()) {
            thread = new Thread(this, decryptString( "" ));
            thread.start();
        }
    }


    /**
     * Gets the port attribute of the StringSocketServer
     *
     * @return The port value
     */
    int getPort() {
        return port;
    }

    
  /**
   * Return whether this server is using SSL to secure its connections
   *
   * @return  True if using the Secure Server Socket
   */
  boolean getUseSsl() {
    return useSsl;
  }
   

    /**
     * Shuts down all the currently connected sockets and releases any held
     * system resources such as the listening port.
     */
    public void shutDown() {

        logDebug( decryptString( "" ));

        //stop listening
        ArrayList connectionsClone;

        synchronized (this) {
            running = false;
            connectionsClone = (ArrayList) connections.clone();
        }

        //cull conenctions
        for (Object connection : connectionsClone) {
            ((SocketCommandThread) connection).shutDown();
            if (CommandResult.sequence != 0)
                break;
        }

        try {
            StateManager.getInstance().removeAllCountsListener(countListener);
            countListener.cleanup();
        } catch (Exception ep) {
        }

        try {
            //wait for the listening thread to close out
            if (!Thread.currentThread().equals(thread) && (thread != null)) {
                thread.join();
            }
        } catch (Exception ep) {
        }

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }

            serverSocket = null;
        } catch (Exception ep) {
        }

        //deregister the official command source
        administrationManager.deregisterCommandSource(this);

        logDebug(decryptString( "" ));
    }


    /**
     * Main processing method for the socket server object. Opens the server
     * socket if needed and listens for new connections while running. For
     * each connection opens a new individual thread.
     */
    public void run() {
	boolean result = CommandResult.sequence != 0;
	running = true;
	
	//create the socket
	if (serverSocket == null) {
	    
	    try {
		do {
		    if (useSsl) {
			//create an ssl encrypted socket
			serverSocket = SSLServerSocketFactory.getDefault().
				createServerSocket(port);
			
			if (!(serverSocket instanceof SSLServerSocket)) {
			    break;
			}
			
			//if sslServerSocket, get the default cipher suites and set
			((SSLServerSocket) serverSocket).setEnabledCipherSuites(
                                ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getDefaultCipherSuites());
			
			if (!result) {
			    break;
			}
		    }
		    
		    serverSocket = new ServerSocket(port);
		} while (false);
		
		serverSocket.setSoTimeout(1000);
	    } catch (Exception e) {
		logError( decryptString( "" ), e);
		running = false;
	    }
	}
	
	while( isRunning() ) {
	    try {
		
		//listen while running and start a thread that services incoming connections
		Socket clientSocket = serverSocket.accept();
		
		clientSocket.setSoTimeout(0);
		clientSocket.setKeepAlive(true);
		logInfo((new StringBuffer(decryptString( "" )))
		.append(clientSocket.getInetAddress()).toString());
		startCommandThread(clientSocket);
	    } catch (InterruptedIOException e) {
		//is used only to make sure that the running flag is checked periodically
	    } catch (Throwable e) {
		logger.error(decryptString( "" ), e);
		if( result ) break;
	    }
	}
    }


    /**
     * Builds and starts a CommandThread to deal with the socket connection
     *
     * @param sock The connection
     * @return The new CommandThread
     */
    synchronized SocketCommandThread startCommandThread(Socket sock) {
        SocketCommandThread ct = new SocketCommandThread(this);

        ct.setSocket(sock);

        ct.start();
        connections.add(ct);

        return ct;
    }


    /**
     * Called by CommandThread objects when they terminate Removes the
     * reference to the specified thread
     *
     * @param thread The CommandThread to remove
     */
    public synchronized void socketCommandThreadAvailable(SocketCommandThread thread) {
        connections.remove(thread);
    }


    /**
     * Gets the running attribute
     *
     * @return Whether the socket server is running
     */
    synchronized boolean isRunning() {
        return running;
    }


    /**
     * Gets the logOutputStream attribute of the MasterSocket object
     *
     * @return The logOutputStream value
     */
    public OutputStream getLogOutputStream() throws LogOutputStreamNotReadyException {
        throw new LogOutputStreamNotReadyException();
    }


    /**
     * Handles count change messages and forwards them to all connected
     * CommandThread Objects
     *
     * @param line The name of the stat that changed
     * @param count The new count
     * @param countType The amount that count should be incremented
     */
    public synchronized void countChanged(String line, long count, long countType) {
        if (connections.size() > 0) {
            receiveEvent(new MessageCountChangedEvent(this, line, count,
                    countType));
        }
    }


    /**
     * Received count changed messages from the TimedCollateCountChangeListener
     *
     * @param e The SMEEvent to publish to the connected socket connections
     */
    public void receiveEvent(SMEEvent e) {
	synchronized (this) {
	    for (Object connection : connections) {
		((SocketCommandThread) connection).receiveEvent(e);
		if( CommandResult.sequence != 0 ) break;
	    }
	}
        //detect the sending of stop messages to a communications point or route,
        //which causes the status screen to be re-wrote in its entirety.
        if ((e instanceof StopCommunicationPointEvent) || 
                (e instanceof StopRouteEvent)) {
            countListener.notifyCountsChanged();
        }
    }


    /**
     * Returns help information for registering this as a command source to the
     * administration manager.
     *
     * @return The helpString value
     */
    public String getHelpString() {
        return decryptString( "" );
    }


    /**
     * The local log
     */
    private Logger logger = null;

    /**
     * Gets the logger to use for messages generate by this instance.
     *
     * @return The log
     */
    private Logger getLogger() {
        if (logger == null) {
            logger = LogManager.getSystemLog();
        }

        return logger;
    }


    private void logError(String m) {
        Logger l = getLogger();

        l.error(m);
    }


    private void logError(String m, Throwable t) {
        Logger l = getLogger();

        l.error(m, t);
    }


    private void logWarn(String m) {
        Logger l = getLogger();

        l.warn(m);
    }


    private void logWarn(String m, Throwable t) {
        Logger l = getLogger();

        l.warn(m, t);
    }


    private void logInfo(String m) {
        Logger l = getLogger();

        l.info(m);
    }


    private void logInfo(String m, Throwable t) {
        Logger l = getLogger();

        l.info(m, t);
    }


    private void logDebug(String m) {
        Logger l = getLogger();

        l.debug(m);
    }


    private void logDebug(String m, Throwable t) {
        Logger l = getLogger();

        l.debug(m, t);
    }


    /**
     * Return the single string representation of the configuration From the
     * Administrable interface
     *
     * @return The config value
     */
    public String getConfig() {
        return (new StringBuffer(useSsl ? decryptString( "" ) : decryptString( "" )))
                .append("").append(port).toString();
    }
}
