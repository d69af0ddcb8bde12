package com.alnolix.rbasdk_android_adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one socket and one pair of streams at a time. ourDevice is chosen by Connect or
 * ConnectAsServer and then used by the connection helpers.
 */
public class BluetoothAdapter extends RBASDKAdapter {

	private BluetoothSocket socket;
	private DataOutputStream ostream;
	private DataInputStream istream;
	/**
	 * One-byte initial buffer, so GetReceivedData never returns null before the first Receive.
	 */
	private byte[] recvdData = new byte[1];
	private BluetoothDevice ourDevice;

	/**
	 * Watchdog for connect(), which has no timeout of its own. After the delay, closing the socket
	 * from this thread makes a pending connect() throw. An interrupt ends the sleep early, and the
	 * exception is swallowed.
	 */
	private class ConnectionTimeout extends Thread
	{
	    private int timeout;

	    public ConnectionTimeout(int timeout)
	    {
	      this.timeout = timeout;  
	    }

	    @Override
	    public void run()
	    {
	    	try {
	    		Thread.sleep(timeout);
	    		
	    		// A socket that has connected is left open.
	    		if(!socket.isConnected())
	    		{
					Log.e("BluetoothAdapter", "Connection timeout");
					socket.close();
				}
	    	} catch(Exception e) {
	    	}
	    }
	}

	/**
	 * Connection in client mode. Tries twice with createRfcommSocketToServiceRecord,
	 * then twice with createRfcommSocket as a fallback.
	 * @param btMACAddress - Bluetooth device name (or part of it); first paired device if empty
	 * @param Timeout in milliseconds
	 * @return RESULT_SUCCESS, RESULT_ERROR_NOT_AVAILABLE, RESULT_ERROR_NOT_PAIRED or RESULT_ERROR_IO_COMMUNICATION
	 */
	public int Connect(String btMACAddress, int Timeout)
	{
		// Default result, returned when a device was found but all four attempts failed.
		int retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
		boolean deviceFoundInList = false;

		Log.i("BluetoothAdapter", "Connecting with '" + btMACAddress + "' " + Timeout + " msec");

		// getting the adapter
		android.bluetooth.BluetoothAdapter _localBTAdapter; 
		_localBTAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
	    if(_localBTAdapter == null)
		{
		    Log.e("BluetoothAdapter", "btAdapter is null - return RESULT_ERROR_NOT_AVAILABLE");
			retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);

			return retValue;
		}

		// getting the list of paired devices
		Set<BluetoothDevice> pairedDevices = _localBTAdapter.getBondedDevices();
		Iterator<BluetoothDevice> iter = pairedDevices.iterator();		
		
		// The first device in the bonded set's iteration order that matches wins. The argument is
		// matched as a case-sensitive substring of the device name, not compared with the address.
		while(iter.hasNext())
		{
			ourDevice = iter.next();
			Log.i("BluetoothAdapter", "Available Device Name:" + ourDevice.getName());
			
			// A null or empty argument selects whatever device the bonded set yields first.
			if(btMACAddress == null || btMACAddress.length() == 0)
			{
				Log.i("BluetoothAdapter", "Try to connect to first available device " + ourDevice.getName());
				deviceFoundInList = true;

				break;
			}

			if(ourDevice.getName().contains(btMACAddress))
			{
				Log.i("BluetoothAdapter", "Found " + btMACAddress);
				deviceFoundInList = true;
				
				break;
			}
		}
		
		if(deviceFoundInList == true)
		{
			Log.i("BluetoothAdapter", "Try to connect with selected device");

			// 1st attempt using createRfcommSocketToServiceRecord
			if(this.doConnect(Timeout) == true)
			{
				retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
				
				return retValue;
			}

			// Short pause before retrying, to give a device that may be asleep time to answer.
			this.sleep();			
			Log.i("BluetoothAdapter", "Try to connect one more time. Device could be sleep");
			
			// 2nd attempt using createRfcommSocketToServiceRecord
			if(this.doConnect(Timeout) == true)
			{
				retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
				
				return retValue;
			}

			// The service-record connection failed twice, so direct channel connections are tried
			// next.
			Log.i("BluetoothAdapter", "Try to connect with fallback");

			// 1st attempt using createRfcommSocket
			if( this.doConnectWithFallback(Timeout) == true)
			{
				retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
			
				return retValue;
			}
			
			this.sleep();			
			Log.i("BluetoothAdapter", "Try to connect one more time with fallback. Device could be sleep");

			// 2nd attempt using createRfcommSocket
			if(this.doConnectWithFallback(Timeout) == true)
			{
				retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
				
				return retValue;
			}
		}
		else
		{
			Log.e("BluetoothAdapter", "Not found available devices, probably device not paired");
			retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_PAIRED);
			
			return retValue;
		}
		
		return retValue;
	}

	/** 
	 * Connection in server mode. 
	 * @param btMACAddress - Bluetooth device name (or part of it); first paired device if empty
	 * @param Timeout in milliseconds
	 * @return RESULT_SUCCESS, RESULT_ERROR_NOT_AVAILABLE, RESULT_ERROR_NOT_PAIRED or RESULT_ERROR_IO_COMMUNICATION
	 **/
	public int ConnectAsServer(String btMACAddress, int Timeout)
	{
		int retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
		boolean deviceFoundInList = false;

		Log.i("BluetoothAdapter", "Connecting as server with '" + btMACAddress + "' " + Timeout + " msec");

		// getting the adapter
		android.bluetooth.BluetoothAdapter _localBTAdapter; 
		_localBTAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
	    if(_localBTAdapter == null)
		{
		    Log.e("BluetoothAdapter", "btAdapter is null - return RESULT_ERROR_NOT_AVAILABLE");
			retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);

			return retValue;
		}

		// getting the list of paired devices
		Set<BluetoothDevice> pairedDevices = _localBTAdapter.getBondedDevices();
		Iterator<BluetoothDevice> iter = pairedDevices.iterator();		
		
		while(iter.hasNext())
		{
			ourDevice = iter.next();
			Log.i("BluetoothAdapter", "Available Device Name:" + ourDevice.getName());
			
			if(btMACAddress == null || btMACAddress.length() == 0)
			{
				Log.i("BluetoothAdapter", "Try to connect to first available device " + ourDevice.getName());
				deviceFoundInList = true;

				break;
			}

			if(ourDevice.getName().contains(btMACAddress))
			{
				Log.i("BluetoothAdapter", "Found " + ourDevice.getName());
				deviceFoundInList = true;
				
				break;
			}
		}
		
		if(deviceFoundInList == true)
		{
			Log.i("BluetoothAdapter", "Try to connect with selected device as server socket");
			
			// The paired-device count caps how many incoming connections are accepted before
			// giving up.
			if(this.doConnectWithServerSocket(Timeout, pairedDevices.size()) == true)
			{
				retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);

				return retValue;
			}
		}
		else
		{
			Log.e("BluetoothAdapter", "Not found available devices, probably device not paired");
			retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_PAIRED);
			
			return retValue;
		}
		
		return retValue;
	}

	/**
	 * Helper method to suspend the current thread for about 100ms
	 */
	private void sleep()
	{
		try {
			Thread.sleep(100); // 100 msecs
		} catch (Exception e1) {
		}	
	}
	
	/**
	 * Helper method to make the connection on the server BluetoothDevice using createRfcommSocketToServiceRecord method.
	 * @param Timeout (in milliseconds)
	 * @return true if it is connected or false in case of any error
	 */
	private boolean doConnect(int Timeout)
	{
		boolean ret;
		BluetoothSocket tmpSocket = null;
		ret = false;

		// A new watchdog per attempt, because a Thread can be started only once.
		ConnectionTimeout connectTimeout = new ConnectionTimeout (Timeout);
		
		try {
			// Standard Serial Port Profile UUID.
			tmpSocket = ourDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Stored in the field before connect() so the watchdog thread can close it.
			socket = tmpSocket;

			ostream = new DataOutputStream(tmpSocket.getOutputStream());
			istream = new DataInputStream(tmpSocket.getInputStream());

			connectTimeout.start(); 
			tmpSocket.connect();
			// Stops the watchdog's sleep so the thread ends instead of checking the socket later.
			connectTimeout.interrupt();
		
			Log.i("BluetoothAdapter", "Connected");
			ret = true;
		}
		catch ( Exception ex ) {
			connectTimeout.interrupt();
			Log.e("BluetoothAdapter", "Connect error: Exception=", ex);
			if(tmpSocket != null) {
				try {
					tmpSocket.close();
				} catch (Exception e) {
				}
			}
	    }
		
		return ret;
	}

	/**
	 * Helper method to make the connection on the server BluetoothDevice using createRfcommSocket method.
	 * @return true if it is connected or false in case of any error
	 */
	private boolean doConnectWithFallback(int Timeout)
	{
		boolean ret;
		ret = false;
		BluetoothSocket tmpSocket = null;

		ConnectionTimeout connectTimeout = new ConnectionTimeout (Timeout);
		
		try {
			// fallback through the hidden createRfcommSocket(int) method
			Class<?> clazz = ourDevice.getClass();
			Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

			// create socket on channel 1
			Method m = clazz.getMethod("createRfcommSocket", paramTypes);
			tmpSocket = (BluetoothSocket) m.invoke(ourDevice, Integer.valueOf(1));
			socket = tmpSocket;

			ostream = new DataOutputStream(tmpSocket.getOutputStream());
			istream = new DataInputStream(tmpSocket.getInputStream());

			// connect to remote device
			connectTimeout.start();
			tmpSocket.connect();
			connectTimeout.interrupt();
		
			Log.i("BluetoothAdapter", "Connected");
			ret = true;
		}
		catch ( Exception ex ) {
			connectTimeout.interrupt();
			Log.e("BluetoothAdapter", "Connect with falback error: Exception=", ex);
			if(tmpSocket != null) {
				try {
					tmpSocket.close();
				} catch (Exception e) {
				}
			}
	    }
		
		return ret;
	}
	
	/**
	 * Helper method to make the connection on the server BluetoothDevice using BluetoothServerSocket client
	 * @param Timeout (in milliseconds) for accepting a connection on the socket server
	 * @param deviceCount Number of devices (paired) available
	 * @return true if it is connected or false in case of any error
	 */
	private boolean doConnectWithServerSocket(int Timeout, int deviceCount)
	{
		boolean ret;	
		ret = false;
		BluetoothServerSocket tmpBTServerSocket = null;
		
		try
		{
			Log.i("BluetoothAdapter", "Get server socket");
			
			// Listens with the same Serial Port Profile UUID under service name "rbasdk".
			tmpBTServerSocket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("rbasdk", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			
			// Each accept waits up to Timeout ms. A timeout throws IOException, which ends the
			// loop and returns false.
			for( int i = 0; i < deviceCount; i++ ) {
				Log.i("BluetoothAdapter", "Waiting connection for " + Timeout + " msec");
				socket = tmpBTServerSocket.accept( Timeout );

				BluetoothDevice remoteDevice = socket.getRemoteDevice();
				Log.i("BluetoothAdapter", "Accepted connection from " + remoteDevice.getName());
	
				// Exact name comparison here, whereas device selection matched a substring. A
				// connection from any other device is closed and the loop waits again.
				if( remoteDevice.getName() != null && ourDevice.getName().contentEquals(remoteDevice.getName()) )
				{
					ostream = new DataOutputStream(socket.getOutputStream());
					istream = new DataInputStream(socket.getInputStream());
	
					Log.i("BluetoothAdapter", "Connected");
					ret = true;
		
					break;
				}
				else
				{
					Log.i("BluetoothAdapter", "Ignore the connection from " + remoteDevice.getName());					
				}
	
				socket.close();
				socket = null;
			}
		}
		catch ( IOException ex ) {
			Log.e("BluetoothAdapter", "Connect with server socket failed: Exception=", ex);
		}
		finally {
			// The listening socket is closed on every path. An accepted socket is separate and
			// stays open.
			if( tmpBTServerSocket != null ) {
				try {
					tmpBTServerSocket.close();
				} catch (Exception e) {
				}
				finally {
					tmpBTServerSocket = null;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Disconnect from the server BluetoothDevice
	 * @return RESULT_SUCCESS or RESULT_ERROR_IO_COMMUNICATION in case of errors
	 */
	public int Disconnect() 
	{
		int retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);	

		Log.i("BluetoothAdapter", "Disconnecting ...");
		
		try {
			this.CleanClose();
		} catch (IOException e) {
			Log.e("BluetoothAdapter", "Exception:" + e.toString());
			return retValue;
		}

		Log.i("BluetoothAdapter", "Disconnected");

		// Also reached when no socket was ever opened, since CleanClose then does nothing.
		retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);

		return retValue;
	}

	/**
	 * Sends one byte of data via a communication interface
	 * @param byteToSend
	 * @return Number of bytes sent or RESULT_ERROR_IO_COMMUNICATION if an error occurred
	 */
	public int SendByte(byte byteToSend) 
	{
		int retValue = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
		
		try {
			ostream.write(byteToSend);
			retValue = 1;
		} 
		catch(Exception e) {
			return retValue;
		}
		
		return retValue;
	}
	
	/**
	 * Sends a series of data bytes via a communication interface
	 * @param dataToSend
	 * @return Number of bytes sent or RESULT_ERROR_IO_COMMUNICATION if an error occurred
	 */
	public int Send(byte[] dataToSend) 
	{
		try {
			ostream.write(dataToSend);
		} 
		catch(Exception e) {
			return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
		}
		
		// write() sends the whole array or throws, so the full length is reported.
		return dataToSend.length;
	}

	/**
	 * Data received on the communication interface
	 * @return Number of bytes received or RESULT_ERROR_IO_COMMUNICATION if an error occurred
	 */
	public int Receive() 
	{		
		int availableBytes = 0;
		int totalBytes = 0;
		
		try {
			// Blocks until at least one byte arrives. A closed stream throws, and the error code
			// is returned.
			byte firstbyte = istream.readByte();
			// Short wait so more of the incoming data is there to be collected in this call. For
			// example, if 5 bytes have arrived, available() gives 4 and 5 is returned.
			Thread.sleep(10);
			
			availableBytes = istream.available();
			totalBytes = availableBytes + 1;
			// A new array on each call, so an array returned earlier by GetReceivedData is not
			// overwritten.
			recvdData = new byte[totalBytes];
			recvdData[0] = firstbyte;
			if(availableBytes > 0){
				istream.read(recvdData, 1, availableBytes);
			}
		} catch(Exception e) {
			return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
		}
		
		return totalBytes;
	}
	
	//=============================================================================
	public byte[] GetReceivedData()
	{		
		return recvdData;
	}

	public void CleanClose() throws IOException
	{
		if( socket == null ) {
			return;
		}

		// Applies to API levels 17 through 20 inclusive.
		if ( (Build.VERSION.SDK_INT >= 17) && (Build.VERSION.SDK_INT <= 20) ) {
			Log.d("BluetoothAdapter", "Do a close fix for Android builds from 17 up to 20");
			CleanCloseFix();
		}

		socket.close();
	}

	/**
	 * Relies on BluetoothSocket's private fields mSocket and mPfd. A missing field is logged and
	 * that step skipped. An IOException from closing either resource propagates, so CleanClose
	 * then never reaches socket.close().
	 */
	private void CleanCloseFix() throws IOException
	{
		/* Closes and clears the BluetoothSocket's private mSocket (LocalSocket) and
		 * mPfd (ParcelFileDescriptor) fields through reflection, so that the
		 * underlying resources are released.
		 */
		synchronized (socket) {
			// Holds the socket's monitor while its private fields are read, closed and cleared.
			LocalSocket localSocket = null;
			ParcelFileDescriptor mPfd = null;
			Field mSocketField = null;

			try {
				mSocketField = socket.getClass().getDeclaredField("mSocket");
				mSocketField.setAccessible(true);
				localSocket = (LocalSocket) mSocketField.get(socket);
			} catch (Exception e1){
				Log.d("BluetoothAdapter", "Exception getting mSocket field from BluetoothSocket class: " + e1.toString());
			}

			if( localSocket != null) {
				localSocket.shutdownInput();
				localSocket.shutdownOutput();
				localSocket.close();

				try {
					mSocketField.set(socket, null);
				} catch (Exception e) {
					Log.d("BluetoothAdapter", "Exception setting mSocket filed to null for BluetoothSocket class: " + e.toString());
				}
			}

			Field mPfdField = null;
			try {
				mPfdField = socket.getClass().getDeclaredField("mPfd");
				mPfdField.setAccessible(true);
				mPfd = (ParcelFileDescriptor)mPfdField.get(socket);
			} catch (Exception e1){
				Log.d("BluetoothAdapter", "Exception getting mPfd from BluetoothSocket class: " + e1.toString());
			}

			if( mPfd != null) {
				mPfd.close();

				try {
					mPfdField.set(socket, null);
				} catch (Exception e) {
					Log.d("BluetoothAdapter", "Exception setting mPfd = null for BluetoothSocket class: " + e.toString());
				}

			}
		}
	}

}
