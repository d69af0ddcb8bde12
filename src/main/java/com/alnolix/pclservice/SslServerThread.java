/*
 * Runs a TLS server on the SSL port that accepts one client at a time and relays the bytes it
 * reads from that client to a SslToIpBridgeThread bound to the TCP port. run() repeats a cycle:
 * initSslContext builds the server socket factory from a PKCS12 key store and an optional trust
 * store, createSslServerSocket binds the listening socket with retries, and an accept loop serves
 * each client until an error forces the socket to be closed and the cycle to restart. notifySSL
 * tracks whether certificates loaded and whether the last handshake succeeded, and broadcasts an
 * intent only when their combined value changes. The volatile m_socketRunning flag is shared by
 * every loop, and clearing it through setSocketRunning also interrupts the thread so that pending
 * sleeps end early.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

class SslServerThread extends Thread
{
          
    /**
     * States passed to notifySSL; only INVALID_LOAD, HANDSHAKE_INVALID, TO_CONNECT and CONNECTED
     * change a flag, while CERT_TO_LOAD falls to the default branch and leaves both flags as they
     * are.
     */
    public static enum SslState
    {
        /** Certificates still to be loaded */
        CERT_TO_LOAD,
        /** Invalid state to load certificates */
        INVALID_LOAD,
        /** State before SSL is ready for a connection */
        TO_CONNECT,
        /** Invalid state during HandShake */
        HANDSHAKE_INVALID,
        /** Connected state where SSL connection is established and Handshake is done */
        CONNECTED
    }
    /**
     * Set false by HANDSHAKE_INVALID and true by CONNECTED; the broadcast SSL_STATE is this flag
     * ANDed with mSslLoadValid.
     */
    private boolean mSslHandShakeValid = false;
    /**
     * Set true by TO_CONNECT after a successful initSslContext and false by INVALID_LOAD.
     */
    private boolean mSslLoadValid = false;
    private static final String TAG = "PCLSERVICELIB_2.13.00";
    int m_sslPort;
    SSLServerSocket m_sslServerSocket = null;
    SSLSocket m_sslSocket = null;
    public DataOutputStream m_os;
    public DataInputStream m_is;
    /**
     * Volatile so that a change made from another thread through setSocketRunning is seen by the
     * run, accept and retry loops here, which all test it as their condition.
     */
    private volatile Boolean m_socketRunning = true;
    private int m_tcpPort;
    private SSLServerSocketFactory m_factory;
    /**
     * Describes the PKCS12 key store either by a file path or by a package and file name, plus its
     * password.
     */
    private SslObject m_sslKeyStore;  //token
    /**
     * When non-null, the server requires client certificates and checks them against this store.
     */
    private SslObject m_sslTrustStore;    
    private boolean m_mutualAuthentication;
    
    Context m_context;
    
    /**
     * No I/O happens here; the factory stays null until run() calls initSslContext, so the sockets
     * can only be created after that call succeeds.
     */
    public SslServerThread (Context context, SslObject pclToken, int sslPort, int tcpPort, SslObject pclTrustToken)
    {
        m_context = context;
        m_sslKeyStore = pclToken;
        m_sslTrustStore = pclTrustToken;
        
        if (pclTrustToken != null)    
        {
            //mutual authentication
            PclService.PclLog.d(TAG,"Mutual Authentification required");
            m_mutualAuthentication = true;
        }
        else
            m_mutualAuthentication = false;        
                
        m_factory = null;
        
        m_sslPort = sslPort;
        m_tcpPort = tcpPort;        
    }
    
    public Boolean getSocketRunning()
    {
        return m_socketRunning;
    }
    
    /**
     * Passing false interrupts this thread, which cuts short any sleep; blocked accept and read
     * calls return within their 1 s and 5 s timeouts, after which the loops see the flag.
     */
    public void setSocketRunning(Boolean _socketRunning)
    {
        m_socketRunning = _socketRunning;
        if(!m_socketRunning)
        {
            interrupt();
        }
    }
    
    /**
     * Builds a TLS context from the key store and optional trust store and stores its server
     * socket factory in m_factory. Returns false on any exception and sends INVALID_LOAD for
     * missing files, store errors and out-of-range certificate dates; on success it sends
     * TO_CONNECT and returns true.
     */
    private boolean initSslContext ()
    {
        try
        {                                        
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream fis=null;
			try
        	{
	            // finds the keyStore
	        	String path = this.m_sslKeyStore.getPath();
	            // A non-null path is opened as a plain file; otherwise the store is read from the
	            // private files of the named package through a package context.
	            if (null != path)
	            {       
	                fis = new FileInputStream(path);                
	            }
	            else
	            {
		            Context ctx = this.m_context.createPackageContext(this.m_sslKeyStore.getPackage(), 0);                
		            fis = ctx.openFileInput(this.m_sslKeyStore.getName()); 
	            }		    
		        // The same password unlocks both the store and the private keys inside it.
		        ks.load(fis, this.m_sslKeyStore.getPassword().toCharArray());
		        kmf.init(ks, this.m_sslKeyStore.getPassword().toCharArray());
		        
		        Enumeration<String> aliases = ks.aliases();
		        // The do-while calls nextElement before it tests hasMoreElements, so an empty
		        // store throws NoSuchElementException, which reaches the generic catch and fails
		        // without sending INVALID_LOAD. Each certificate must be within its validity dates
		        // or the whole load fails.
		        do 
		        {
		            X509Certificate certifs = (X509Certificate) ks.getCertificate(aliases.nextElement());
		            certifs.checkValidity();
		        } while (aliases.hasMoreElements());
		    }
		    catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException | CertificateExpiredException | NullPointerException ex)
		    {
		        // The wrapped exception propagates to the outer catch, which logs it and makes
		        // initSslContext return false.
		        notifySSL(SslState.INVALID_LOAD);
		        throw new Exception(ex);
		    }
		    catch (Exception ex)
		    {
		        throw new Exception(ex);
		    }
		    finally
		    {
		    	// Close input stream
		    	try
		    	{
		    		// The finally block closes the store file whether or not loading succeeded.
		    		if(fis != null)
		    			fis.close();
		    	}
		    	catch (IOException e)
				{
					e.printStackTrace();
				}			
		    }
            // A null array makes SSLContext.init fall back to the default trust managers, which is
            // the case when no trust store was given.
            final X509TrustManager[] tms;
            if (this.m_sslTrustStore != null)
            {
            	FileInputStream fisTrust = null;
        		try
    			{
	            
		            // finds the truststore
		        	String path = this.m_sslTrustStore.getPath();
		            if (null != path)
		            {       
		            	fisTrust = new FileInputStream(path);                
		            }
		            else
		            {
			            Context ctx = this.m_context.createPackageContext(this.m_sslTrustStore.getPackage(), 0);     
			            fisTrust = ctx.openFileInput(this.m_sslTrustStore.getName()); 			            
		            }		            
		            // The trust manager receives the open stream, which the finally block below
		            // closes right after this construction.
		            tms = new X509TrustManager[] {new PCLTrustManager(fisTrust)};		             
		        }
		        catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException | CertificateExpiredException | NullPointerException | NoSuchAlgorithmException ex)
		        {
		            notifySSL(SslState.INVALID_LOAD);		                    
		            throw new Exception(ex);
		        }
		        catch (Exception ex)
		        {
		            throw new Exception(ex);
		        }
                finally
                {
                	try
            		{
                		if(fisTrust != null)
                			fisTrust.close();
                	}
            		catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                tms = null;
            }
            
            KeyManager[] km = kmf.getKeyManagers();
            // A fresh SecureRandom seeds the context; after init the factory is taken from it, so
            // every run cycle gets a new factory.
            sslContext.init(km, tms, new SecureRandom());
	    	this.m_factory = sslContext.getServerSocketFactory();
            
        }
        catch (Exception e)
        {
            PclService.PclLog.w(TAG,getClass().getName()+String.format("(%d) initSslContext Exception: ",this.m_sslPort)+Log.getStackTraceString(e));
            return false;
        }
        
        notifySSL(SslState.TO_CONNECT);
        return true ;
        
    }

    /**
     * Works on local copies of both flags, compares their AND before and after the change, and
     * broadcasts only when it flips. Example: load valid and handshake invalid, then CONNECTED
     * makes both true and SSL_STATE=true is sent; a second CONNECTED sends nothing because the AND
     * stays true.
     */
    public void notifySSL(SslState sslState)
    {
        boolean sslLoadValid = mSslLoadValid;
        boolean sslHandShakeValid = mSslHandShakeValid;
        PclService.PclLog.w(TAG,getClass().getName()+String.format("(%d) notifySSL %s",this.m_sslPort,sslState.toString()));
        
        // Broadcast new HandShake state
        Intent i = new Intent();
        i.setAction("com.alnolix.pclservice.intent.action.SSL_NOTIFY");
        
        switch (sslState)
        {               
            case INVALID_LOAD:
                sslLoadValid = false;                
                break;                    
            case HANDSHAKE_INVALID:
                sslHandShakeValid = false;                
                break;    
            case TO_CONNECT:
                sslLoadValid = true;                
                break;    
            case CONNECTED:
                sslHandShakeValid = true;
                break;
            default:                
                break;                
        }
        boolean oldState = mSslLoadValid && mSslHandShakeValid;
        boolean newState = sslLoadValid && sslHandShakeValid;
        
        if (newState != oldState)
        {
            i.putExtra("SSL_STATE", newState);       
            this.m_context.sendBroadcast(i);
        }
        mSslLoadValid = sslLoadValid;
        mSslHandShakeValid = sslHandShakeValid;
    }
    
    /**
     * Retries binding once per second while the running flag stays set and returns true on the
     * first success. A BindException leads to another try, any other exception cleans up and
     * returns false, and a cleared flag returns false, which in each case ends run().
     */
    private boolean createSslServerSocket ()
    {
        while (m_socketRunning)
        {    
            PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) CREATE sslServerSocket",this.m_sslPort));
            try
            {
                this.m_sslServerSocket = (SSLServerSocket)m_factory.createServerSocket();                
                // Only these three protocol names are enabled on the listening socket.
                this.m_sslServerSocket.setEnabledProtocols(new String[] {"TLSv1","TLSv1.1","TLSv1.2"});
                this.m_sslServerSocket.setNeedClientAuth(this.m_mutualAuthentication);       
                // Reuse must be set before bind to take effect, letting the port rebind while
                // earlier connections are still closing.
                this.m_sslServerSocket.setReuseAddress(true);    
                // accept() returns with SocketTimeoutException after 1 s, so the accept loop can
                // check the running flag at least once per second.
                this.m_sslServerSocket.setSoTimeout(1000);
                this.m_sslServerSocket.bind(new InetSocketAddress(this.m_sslPort));                                
                return true;
            }
            catch (BindException be)
            {
                PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) createSslServerSocket BindException: ",this.m_sslPort)+Log.getStackTraceString(be));
            }
            catch (Exception e)
            {
                PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) createSslServerSocket Exception: ",this.m_sslPort)+Log.getStackTraceString(e));
                clean();
                return false;
            }
            
            // Port could not be bound, close and wait before new try
            try
            {
                // The failed socket is closed so that the next attempt creates a new one instead
                // of binding the same object again.
                if (null != m_sslServerSocket)
                {
                    m_sslServerSocket.close();
                }
            }
            catch (IOException ioe)
            {                
               PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) IOException: ",this.m_sslPort)+Log.getStackTraceString(ioe));
            }
            try
            {
                // An interrupt only logs here; the while condition then decides whether to retry.
                sleep(1000);
            }
            catch (InterruptedException ie)
            {
                PclService.PclLog.i(TAG, ie.getMessage());
            }
        }
        //The While loop have been interrupted
        PclService.PclLog.w(TAG,getClass().getName()+String.format("(%d) createSslServerSocket aborted",this.m_sslPort));
        return false;        
    }
    
    /**
     * Closes only the current client socket; the listening socket stays open so the accept loop
     * can continue.
     */
    private void closeSocket()
    {
        try
        {
            if (null != m_sslSocket)
            {                    
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) CLOSE sslSocket",this.m_sslPort));
                m_sslSocket.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) IOException: ",this.m_sslPort)+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Each stream is closed in its own try so that a failure on the output stream still lets the
     * input stream be closed.
     */
    private void closeStreams()
    {
        // close the streams
        try
        {
            if (null != m_os)
            {
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) CLOSE os",this.m_sslPort));
                m_os.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) IOException: ",this.m_sslPort)+Log.getStackTraceString(e));
        }
        
        try
        {
            if (null != m_is)
            {    
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) CLOSE is",this.m_sslPort));
                m_is.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) IOException",this.m_sslPort)+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Closes in order the streams, the client socket and the listening socket, leaving nothing
     * bound before the next cycle.
     */
    private void clean()
    {
        // close the streams
        closeStreams();
                        
        // close the socket
        closeSocket();
        
        // close the serverSocket
        try
        {
            if (null != m_sslServerSocket)
            {
        
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) CLOSE sslServerSocket",this.m_sslPort));
                m_sslServerSocket.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) IOException",this.m_sslPort)+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Each outer pass rebuilds the TLS context and the listening socket, then serves clients until
     * an accept or handshake error, or a stop request, sends it to clean() and a 500 ms pause. A
     * failed context or bind ends the thread at once.
     */
    public void run()
    {        
        PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) START THREAD",this.m_sslPort));

        while (m_socketRunning)        
        {
            if (!initSslContext()) return;
            
            if (!createSslServerSocket()) return;    
            
            // Set by an accept failure or a handshake failure; it is checked at the top of the
            // next pass so that the whole context and socket are rebuilt, which also reloads the
            // certificates.
            boolean errorOccured = false;            
            while (m_socketRunning)
            {                
                if (errorOccured)
                {
                    // Error handling
                    break;           
                }
                try
                {
                    // Only one client is served at a time; accept is not called again until the
                    // relay loop for this client ends.
                    m_sslSocket = (SSLSocket)m_sslServerSocket.accept();                        
                }
                catch ( SocketTimeoutException ste)
                {
                    //Just continue the while loop                        
                    continue;
                }
                catch (Exception e)
                {
                    PclService.PclLog.w(TAG,getClass().getName()+String.format("(%d) Exception: ",this.m_sslPort)+Log.getStackTraceString(e));                        
                    //raise up error management
                    errorOccured = true;
                    continue;
                }
                
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) ACCEPTED",this.m_sslPort));                           
    
                try
                {      
                    // The 5 s read timeout makes m_is.read return periodically so the relay loop
                    // can notice a stop request or a dead bridge thread.
                    m_sslSocket.setSoTimeout(5000); //SoTimeout to 5 sec or else SSock.read will block
                    this.m_os = new DataOutputStream(m_sslSocket.getOutputStream());           
                    this.m_is = new DataInputStream(m_sslSocket.getInputStream());                            
                }
                catch (SSLHandshakeException e)
                {
                    PclService.PclLog.w(TAG,getClass().getName()+String.format("(%d) Exception: ",this.m_sslPort)+Log.getStackTraceString(e));
                    // A handshake failure clears the handshake flag, drops this client and forces
                    // a full rebuild, whereas the generic catch below drops the client and keeps
                    // the same listening socket.
                    notifySSL(SslState.HANDSHAKE_INVALID);
                                         
                    // Ensure flush out com streams
                    closeStreams();
                    
                    // Ensure flush out com socket
                    closeSocket();
                    
                    try
                    {
                        sleep(1000);
                    }
                    catch (InterruptedException eie)
                    {
                        Log.i(TAG,getClass().getName()+String.format("(%d) Exception",this.m_sslPort),eie);
                    }
                    
                    //raise up error management
                    errorOccured = true;
                    continue;
                }
                catch (Exception e)
                {
                    // Any other failure while setting up the streams drops only this client,
                    // pauses one second, and goes back to accept without a rebuild.
                    PclService.PclLog.i(TAG,getClass().getName()+String.format("(%d) Exception: ",this.m_sslPort)+Log.getStackTraceString(e));                       
                    
                    // Ensure flush out com streams
                    closeStreams();                        
                    // Ensure flush out com socket
                    closeSocket();
                    
                    try
                    {
                        sleep(1000);
                    }
                    catch (InterruptedException eie)
                    {
                        Log.w(TAG,getClass().getName()+String.format("(%d) Exception",this.m_sslPort),eie);
                    }
                    
                    continue;
                }

                // Marks the handshake as good, which together with a loaded context sends
                // SSL_STATE=true the first time.
                if (null != m_sslSocket) notifySSL(SslState.CONNECTED);
                
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) START BRIDGE on port %d",this.m_sslPort, this.m_tcpPort));                                    
                // One bridge thread is started per accepted client and receives this thread as a
                // reference.
                SslToIpBridgeThread tcpThread = new SslToIpBridgeThread(this.m_tcpPort,this);
                tcpThread.start();

                // Relays until a stop is requested or the bridge thread ends; any read or write
                // error leaves through the catch below.
                while (m_socketRunning && null != m_sslSocket && tcpThread.isAlive())
                {            
                    int len = 0;
                    // Each read takes up to 1024 bytes; with len=300 only d[0..299] is written to
                    // the bridge.
                    byte[] d = new byte[1024];
                    
                    try
                    {                                              
                        len = m_is.read(d);    
                        // A negative length means the client closed the stream, so an exception is
                        // thrown to reach the same teardown as an I/O error.
                        if (len < 0)
                        {
                            PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) READ len=%d",this.m_sslPort, len));
                            throw new Exception(); 
                        }
                        else if (tcpThread.m_os != null && len > 0)
                        {
                            // Bytes read while the bridge has no output stream yet are discarded.
                            tcpThread.m_os.write(d,0,len);
                        }
                    }
                    catch (SocketTimeoutException ste)
                    {
                        //just continue the loop without considering having an error   
                        continue;
                    }
                    catch (Exception e)
                    {
                        // An exception occurred, finish communication
                        PclService.PclLog.i(TAG,getClass().getName()+String.format("(%d) Exception: ",this.m_sslPort)+Log.getStackTraceString(e));
                        
                        try
                        {
                            // The bridge's input stream is closed and the bridge thread
                            // interrupted so that it stops along with the SSL side.
                            if (null != tcpThread.m_is) tcpThread.m_is.close();
                        }
                        catch (Exception te)
                        {
                            PclService.PclLog.e(TAG,getClass().getName()+String.format("(%d) Exception: ",this.m_sslPort)+Log.getStackTraceString(te));
                        }
                        
                        PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) INTERRUPT bridgeThread",this.m_sslPort));                                    
                        tcpThread.interrupt();                                                 
                        // Ensure flush out com streams
                        closeStreams();                        
                        // Ensure flush out com socket
                        closeSocket();
                        
                        // Leaving the relay loop returns to the accept loop, where the next client
                        // can be accepted on the same listening socket.
                        break ;
                    }                                                            
                }           
                
                // Also reached when the bridge thread ends first or a stop is requested.
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) STOP BRIDGE",this.m_sslPort));
            }            
            // Reached after an error or a stop, and it closes everything before the pause and the
            // next rebuild.
            clean();
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                
                PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) %s",this.m_sslPort, e.getMessage()));
                // Restores the interrupt status; the outer while condition alone decides whether
                // another cycle starts.
                interrupt();
            }
        }
        PclService.PclLog.d(TAG,getClass().getName()+String.format("(%d) STOP THREAD",this.m_sslPort));
    }    
}
