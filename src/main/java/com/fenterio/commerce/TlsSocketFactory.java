/*
 * Builds one SSL context when constructed and hands every socket request to that context's
 * factory, so all sockets it makes share the trust settings fixed at construction. The trust
 * manager is picked once from the default TrustManagerFactory, fed either the default store or,
 * for internal servers, the user CA store; trustManager() returns that same instance so a caller
 * can pair it with this factory.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS socket factory for the gateway connections, certificates checked against the platform
 * trust anchors. For internal servers the device's user-installed CAs
 * (the "AndroidCAStore" key store, where the platform has one) are trusted as well. Nothing is
 * connected while it is built.
 */
class TlsSocketFactory extends SSLSocketFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TlsSocketFactory.class);
    /**
     * Wraps the slf4j logger; used only when the user CA store cannot be loaded.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(LOGGER);

    private static final String USER_CA_STORE = "AndroidCAStore";

    /**
     * Built once in the constructor and never replaced; every overridden method forwards to it.
     */
    private final SSLSocketFactory delegate;
    private final X509TrustManager trustManager;

    public TlsSocketFactory(boolean internalServer) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use its default trust store, and loadUserCaStore also
        // returns null on failure, so an internal server on a platform without the user store gets
        // the same trust as an external one.
        trustManagerFactory.init(internalServer ? loadUserCaStore() : null);
        this.trustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null random source selects the
        // default one.
        sslContext.init(null, new TrustManager[] { this.trustManager }, null);
        this.delegate = sslContext.getSocketFactory();
    }

    public X509TrustManager trustManager() {
        return this.trustManager;
    }

    private static KeyStore loadUserCaStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(USER_CA_STORE);
            // A key store must be loaded before use; this one gets no input stream and no
            // password.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            // No such store on this platform: the default trust anchors are used.
            commerceLogger.debug("user CA store not available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The first X509 trust manager in the array is used; with none, the KeyStoreException makes
     * the constructor fail.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) throws KeyStoreException {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("no X509 trust manager");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; with autoClose, closing the TLS socket closes
     * the given one too.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.delegate.createSocket(socket, host, port, autoClose);
    }

    /**
     * Returns an unconnected socket, to be connected by the caller.
     */
    @Override
    public Socket createSocket() throws IOException {
        return this.delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.delegate.createSocket(host, port);
    }

    /**
     * Like the other overloads, passes address, port and local binding through unchanged.
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.delegate.createSocket(address, port, localAddress, localPort);
    }
}
