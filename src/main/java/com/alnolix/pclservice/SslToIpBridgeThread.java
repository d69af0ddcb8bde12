package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Thread that links two Ip streams corresponding one to an SSL port and the other to the unprotected port
 */
class SslToIpBridgeThread extends Thread
{
	/** Unprotected TCP port */
	private int m_port;

	/** Enclosing SSL server thread (needed to get to its SSL streams) */
	public SslServerThread m_sslServerThread;

	/** TCP input stream */
	public DataInputStream m_is;

	/** TCP output stream */
	public DataOutputStream m_os;

	/**
	 * Create an new instance of an SSL to IPbridge thread
	 * @param port Unprotected port
	 * @param p Enclosing SSL server thread
	 */
	public SslToIpBridgeThread(int port, SslServerThread p)
	{
		m_port = port;
		m_sslServerThread = p;
	}

	/**
	 * Thread's main function.
	 * 
	 * While the SSL server thread is running, connects to the unprotected
	 * local port and forwards the data read from it to the SSL server
	 * thread's m_os output stream. All streams and sockets are closed
	 * when the bridge stops.
	 */
	@Override
    public void run()
    {
		Socket s = null;

        PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) START THREAD", m_sslServerThread.m_sslPort, m_port));
        try
        {
        	// retry the connection while the SSL server thread is running
            while(true)
            {
            	// Rechecked before every attempt, so stopping the SSL server while retrying ends
            	// the loop within about one retry interval.
            	if (m_sslServerThread.getSocketRunning())
            	{
                    try
                    {                
                    	// connect to socket
                        s = new Socket(InetAddress.getLocalHost(), m_port);
                        PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) CONNECTED", m_sslServerThread.m_sslPort, m_port));

                        break;
                    } 
                    catch (IOException e)
                    {
                        PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) +
                            Log.getStackTraceString(e));
                    }
                    try {
                        // Reached only after a failed connect, since a successful one breaks out
                        // first, so retries are spaced about one second apart.
                        sleep(1000);	// wait 1s between retries
                    } catch(InterruptedException e) { }
            	}
            	else
            	{
            		// not running: s may still be null, which ends in the NullPointerException handler
            		break;
            	}
            }

            // Dereferences s, so leaving the retry loop without a connection goes straight to the
            // NullPointerException handler.
            m_is = new DataInputStream(s.getInputStream());
            m_os = new DataOutputStream(s.getOutputStream());

            PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) START BRIDGE", m_sslServerThread.m_sslPort, m_port));
            // The running flag is only rechecked after read returns, so a stop is noticed after
            // the next chunk, end of stream or stream close.
            while(m_sslServerThread.getSocketRunning() && null != s) 
            {
            	// read buffer
                byte[] b = new byte[1024];
                
                // read message
                int len = m_is.read(b);
                
                // read returns -1 at end of stream and never 0 for this 1024-byte buffer, so any
                // non-positive length means the local side closed.
                if (null != m_sslServerThread.m_os && len > 0)
                {
                    // Forwards only the bytes actually read; a 300-byte read writes b[0..299],
                    // never the stale tail of the buffer.
                    m_sslServerThread.m_os.write(b, 0, len);
                } 
                else 
                {
                	if (null == m_sslServerThread.m_os)
                	{
                		PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null", m_sslServerThread.m_sslPort, m_port));
                	}
                	else
                	{
                		PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", m_sslServerThread.m_sslPort, m_port, len));
                	}
                	// Turns end of stream or a missing SSL output stream into the IOException
                	// path, so the same finally block tears everything down.
                	throw new IOException(); 
                }
            }
            PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) STOP BRIDGE", m_sslServerThread.m_sslPort, m_port));
        } 
        catch (IOException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) +
                Log.getStackTraceString(e));
        } 
        catch (NullPointerException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) +
                Log.getStackTraceString(e));
        } 
        finally
        {
        	// Each close has its own try so one failing close does not skip the others.
        	try
        	{
        		if (m_is != null)
        		{
            		m_is.close();
        		}
        	}
        	catch (IOException e)
        	{
        		PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) +
        			Log.getStackTraceString(e));
        	}
        	try
        	{
        		if (m_os != null)
        		{
            		m_os.close();
        		}
        	}
        	catch (IOException e)
        	{
        		PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) +
        				Log.getStackTraceString(e));
        	}
        	// Close the SSL server thread's input stream and socket as well
        	try
        	{
	            // Closing the SSL thread's input stream and socket as well means the SSL side
	            // never outlives this bridge.
	            if(m_sslServerThread.m_is != null)
	                m_sslServerThread.m_is.close();
	            if(m_sslServerThread.m_sslSocket != null)
	            	m_sslServerThread.m_sslSocket.close();
        	}
            catch (Exception e)
            {
				PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) +
						Log.getStackTraceString(e));
            }			
            try
            {
            	// s is still null if no connection was ever made.
            	if (s != null)
            	{
        			s.close();    
            	}
            	PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) Socket closed", m_sslServerThread.m_sslPort, m_port));
            }
            catch (IOException e)
            {            	
				PclService.PclLog.e("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) Exception:", m_sslServerThread.m_sslPort, m_port) +
						Log.getStackTraceString(e));
            }
        }
        PclService.PclLog.d("PCLSERVICELIB_2.13.00", getClass().getName() + String.format("(%d<->%d) STOP THREAD", m_sslServerThread.m_sslPort, m_port));
    }

}
