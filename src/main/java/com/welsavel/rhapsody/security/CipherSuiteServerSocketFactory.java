/*
 * Wraps another SSLServerSocketFactory so that each server socket it creates has its enabled
 * cipher suites reset to the delegate's default list. Every createServerSocket overload forwards
 * its arguments unchanged to the delegate and passes the result through applyCipherSuites. The
 * cipher-suite queries are forwarded as well, so the defaults reported here match what gets
 * enabled.
 */
package com.welsavel.rhapsody.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A wrapper for SSLServerSocketFactories that enables the default cipher suites
 * on created server sockets.
 */
class CipherSuiteServerSocketFactory extends SSLServerSocketFactory {

    private SSLServerSocketFactory delegate;

    CipherSuiteServerSocketFactory(SSLServerSocketFactory factory) {
        this.delegate = factory;
    }

    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket(int x) throws IOException {
        return applyCipherSuites(delegate.createServerSocket(x));
    }

    public ServerSocket createServerSocket(int x, int y) throws IOException {
        return applyCipherSuites(delegate.createServerSocket(x, y));
    }

    public ServerSocket createServerSocket(int x, int y, InetAddress i) throws IOException {
        return applyCipherSuites(delegate.createServerSocket(x, y, i));
    }

    /**
     * Sockets that are not SSLServerSocket instances are returned untouched.
     */
    private ServerSocket applyCipherSuites(ServerSocket socket) {
        if (socket instanceof SSLServerSocket) {
            ((SSLServerSocket)socket).setEnabledCipherSuites(delegate.getDefaultCipherSuites());
        }
        return socket;
    }
}
