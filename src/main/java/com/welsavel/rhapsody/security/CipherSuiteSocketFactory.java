/*
 * Wraps an SSLSocketFactory so that every socket it creates comes back with its enabled cipher
 * suites set to the delegate's defaults. All five createSocket overloads forward their arguments
 * to the delegate and pass the result through applyCipherSuites. The suite queries simply forward,
 * which keeps the reported defaults equal to what is enabled.
 */
package com.welsavel.rhapsody.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A wrapper for SSLSocketFactories that enables the default cipher suites
 * on created sockets.
 */
class CipherSuiteSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    CipherSuiteSocketFactory(SSLSocketFactory factory) {
        this.delegate = factory;
    }

    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites() ;
    }

    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers a TLS socket over an already connected socket. The suites are applied to the returned
     * layered socket, not to the one passed in.
     */
    public Socket createSocket(Socket socket, String str, int x, boolean y) throws IOException {
        return applyCipherSuites(delegate.createSocket(socket, str, x, y));
    }

    public Socket createSocket(InetAddress i, int x, InetAddress i2, int y)
            throws IOException {
        return applyCipherSuites(delegate.createSocket(i, x, i2, y));
    }

    public Socket createSocket(String str, int x)
            throws IOException, UnknownHostException {
        return applyCipherSuites(delegate.createSocket(str, x));
    }

    public Socket createSocket(String str, int x, InetAddress i, int y)
            throws IOException, UnknownHostException {
        return applyCipherSuites(delegate.createSocket(str, x, i, y));
    }

    public Socket createSocket(InetAddress i, int x) throws IOException {
        return applyCipherSuites(delegate.createSocket(i, x));
    }

    /**
     * A result that is not an SSLSocket is returned without change.
     */
    private Socket applyCipherSuites(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledCipherSuites(delegate.getDefaultCipherSuites());
        }
        return socket;
    }
}
