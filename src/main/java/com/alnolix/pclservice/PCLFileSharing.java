package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The {@code PCLFileSharing} class is a singleton providing methods to exchange files between a smart terminal and an Android device.
 * <p>{@link #startAsLLTMode(android.content.Context, String, PCLFileSharingOnStart)} and
 * {@link #startAndLaunchDoUpdate(android.content.Context, String, int, PCLFileSharingOnStart)} bind the PCL service themselves.
 */
public class PCLFileSharing {

	//------------------------------------------------------------------------------------
	//
	// STATIC METHODS
	//
	//------------------------------------------------------------------------------------
	
	private static final int ECHODELAY = 5000; // Msec
	
	/**
	 * Broadcast action sent for native error events. The receiver must register this exact string.
	 */
	public final static String NTPT3_EVENT_INTENT = "com.alnolix.pclservice.intent.action.NTPT3";
	public final static String NTPT3_EVENT_ERROR_EXTRA = "ERROR";
	
	/**
	 * Get the IP address from current device
	 * @param useIPv4 <b>[in]</b> true to get IpV4 address else IpV6 address
	 * @return an IP address or an empty string in case of error
	 */
	public static String getIPAddress(boolean useIPv4) {

	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                // The first non-loopback address of the requested family, in interface
	                // enumeration order, is returned.
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress();
	                    // Text with no ':' is taken as IPv4, since IPv6 text always contains
	                    // colons.
	                    boolean isIPv4 = sAddr.indexOf(':') < 0; // InetAddress.getHostAddress can return "fe80::a8f1:f8ff:fef5:675f%wlan0" for IPV6 !

	                    if (useIPv4) {
	                        if (isIPv4)
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%');
	                            // Drops the scope suffix and upper-cases, e.g. "fe80::a8f1%wlan0"
	                            // becomes "FE80::A8F1".
	                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { ex.printStackTrace(); } // for now eat exceptions
	    // Reached when nothing matches or any exception is thrown during enumeration.
	    return "";
	}

	//------------------------------------------------------------------------------------
	// public enums
	//------------------------------------------------------------------------------------

	/**
	 * <ul>
	 * <li>{@link #disconnected}</li> 
	 * <li>{@link #connecting}</li> 
	 * <li>{@link #connected}</li> 
	 * <li>{@link #disconnecting}</li> 
	 * </ul>
	 */
	enum ServerState {
		disconnected, 
		connecting, 
		connected, 
		disconnecting
	}
	
	public enum Ntpt3Error {
		NTPT3_OK(0),
		NTPT3_ERROR_TIMEOUT(-10006),
		NTPT3_ERROR_PROTOCOL(-10007);
		
		// Properties
		int mCode = 0;

		// Constructeur
	    Ntpt3Error(int code) {
			mCode = code;
		}
	    
	    // Accesseurs
	    public int getCode() {
			return mCode;
		}

	    /**
	     * Overloads the enum's built-in valueOf(String). Returns null for any code not listed, so
	     * callers must accept null.
	     */
	    public static Ntpt3Error valueOf(int code) {
			// Rechercher l'erreur correspondante au code reçu
			for (Ntpt3Error error : Ntpt3Error.values()) {
				if (code == error.getCode()) {
					return error;
				}
			}
			return null;
		}
	}

	//------------------------------------------------------------------------------------
	// private fields
	//------------------------------------------------------------------------------------

	private static final String TAG = "PCL_FILE_SHARING";

	/* The PCL service */
	private PclService mPclService = null;

	/* PCL service connection */
	private PclServiceConnection mServiceConnection;

	/* Saved TMS parameters */
	private class TmsSaveParameters {
		String addr;
		String port;
        String identifier; 
		String current_ssl_profile;
	}
    /**
     * null means StopTask has nothing to restore.
     */
    private TmsSaveParameters mTmsSaveParameters = null;

    /* PCL state */
	private final Object syncPclState = new Object();

	/* Service Bound */
	private boolean mBound = false;
	
	/* application context */
	private Context mContext = null;
	
	/* PclUtilities used with LLT companion */
	PclUtilities mPclUtil;
	
	/* Usb Broadcast receiver */
	private BroadcastReceiver mUsbReceiver = null;

	//------------------------------------------------------------------------------------
	// public classes
	//------------------------------------------------------------------------------------

	/**
	 * The {@code PCLFileSharingOnStart} interface used in {@link PCLFileSharing#start(Integer, Boolean, PCLFileSharingOnStart)} and {@link PCLFileSharing#startAsLLTMode(android.content.Context, String, PCLFileSharingOnStart)}.
	 */
	public interface PCLFileSharingOnStart { void onStart(PCLFileSharingResult result); }
	
	/**
	 * The {@code PCLFileSharingOnStop} interface used in {@link PCLFileSharing#stop(PCLFileSharingOnStop)}.
	 */	
	public interface PCLFileSharingOnStop { void onStop(PCLFileSharingResult result); }
	
	/**
	 * The {@code PCLFileSharingOnUpload} interface used in {@link PCLFileSharing#upload(File, String, PCLFileSharingOnUpload)}.
	 */	
	public interface PCLFileSharingOnUpload { void onUpload(PCLFileSharingResult result); }
	
	/**
	 * The {@code PCLFileSharingOnUploads} interface used in {@link PCLFileSharing#upload(List, String, PCLFileSharingOnUploads)}.
	 */	
	public interface PCLFileSharingOnUploads { void onUpload(Integer sent, Integer total, PCLFileSharingResult result); }

	/**
	 * The {@code PCLFileSharingOnList} interface used in {@link PCLFileSharing#list(String, PCLFileSharingOnList)}.
	 */	
	public interface PCLFileSharingOnList { void onList(final TeliumFile[] files); }
	
	/**
	 * The {@code PCLFileSharingOnDownload} interface used in {@link PCLFileSharing#download(String, String, PCLFileSharingOnDownload)}.
	 */	
	public interface PCLFileSharingOnDownload { void onDownload(PCLFileSharingResult result); }
	
	/**
	 * The {@code PCLFileSharingOnDelete} interface used in {@link PCLFileSharing#delete(String, PCLFileSharingOnDelete)} and 
	 * {@link PCLFileSharing#deletePackage(String, PCLFileSharingOnDelete)}.
	 */	
	public interface PCLFileSharingOnDelete { void onDelete(PCLFileSharingResult result); }

	//------------------------------------------------------------------------------------
	// private classes
	//------------------------------------------------------------------------------------
		
	private class Server {

		/**
		 * The default host only appears in logs unless startAndLaunchDoUpdate replaces it.
		 */
		String host = "1.1.1.1"; // Le host ip
		Integer port = 6000; // Le port
	}

	//------------------------------------------------------------------------------------
	// private connection classes
	//------------------------------------------------------------------------------------

	private static class Holder {

		// Instance unique non préinitialisée
		private final static PCLFileSharing pclFileSharing = new PCLFileSharing();
	}

	//------------------------------------------------------------------------------------
	// private connection classes
	//------------------------------------------------------------------------------------

	class PclServiceConnection implements ServiceConnection {

		@Override
	    public void onServiceConnected(ComponentName className, IBinder boundService) {
	 		
			// The cast holds only for the binder returned by PclService, the class bound in
			// initPclService.
			PclBinder binder = (PclBinder) boundService;
	 		mPclService = binder.getService();
			PclLog.d(TAG, "onServiceConnected");
			synchronized (syncPclState) {
				// Wakes the start thread waiting in startAsLLTMode or startAndLaunchDoUpdate.
				// mPclService is assigned first so the woken thread sees the service.
				syncPclState.notify();
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) { 
	    	// mBound is left unchanged here, so initPclService will not bind again while it stays
	    	// true.
	    	mPclService = null; 
		    PclLog.d(TAG, "onServiceDisconnected");
	    }
	}

	//------------------------------------------------------------------------------------
	// private Find Usb receiver
	//------------------------------------------------------------------------------------

	private abstract class UsbRunnable implements Runnable {

		Context context;
		UsbDevice device;

		UsbRunnable(Context context, UsbDevice device) {
			this.device = device;
			this.context = context;
		}
	}

	private class UsbReceiver extends BroadcastReceiver
	{
		UsbManager usbmanager = null;
		PclUtilities pclUtilities = null;
		PCLFileSharingOnStart callback = null;

		UsbReceiver(UsbManager usbmanager, PclUtilities pclUtilities, PCLFileSharingOnStart callback) {
			this.usbmanager = usbmanager;
			this.pclUtilities = pclUtilities;
			this.callback = callback;
		}

		// Méthode appelée lors de la réception d'un intent
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        PclLog.d(TAG, action);
	        
	        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
	        {
	            UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            if (device != null)
	            {
		            // The companion check and the stop run on a separate thread, so onReceive
		            // returns without waiting for them.
		            new Thread(new UsbRunnable(context, device)
		            {
						@Override
						public void run() {
			            	// Stop the server only when the LLT companion is activated
			                if (pclUtilities.getActivatedCompanion().equals("LLT"))
			                {
			    	            PclLog.d(TAG, "device detached: stop server");
			        			stop(null);
			                }
						}
		            }).start();
	            }
	        }
	        else
	        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
	        {
	            UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            // Acts only on devices that do not have permission yet. It then requests it, and
	            // the reply comes back to this receiver.
	            if (device != null && !usbmanager.hasPermission(device))
	            {
		            new Thread(new UsbRunnable(context, device)
		            {
						@Override
						public void run() {			            
			                if (pclUtilities.getActivatedCompanion().equals("LLT")) {
				                Intent i = new Intent(context.getApplicationInfo().packageName + ".USB_PERMISSION");
				                PendingIntent pintent = PendingIntent.getBroadcast(context, 0, i, 0);
				                usbmanager.requestPermission(device, pintent);
			                }
			            }
					}).start();
	            }
	        }
	        else
	        if ((context.getApplicationInfo().packageName + ".USB_PERMISSION").equals(action)) {
	            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            // Only devices that PclUtilities recognises are handled.
	            if (PclUtilities.isIngenicoUsbDevice (device)) {
	            	// Only a refusal is acted on; a grant needs no action here.
	            	if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	            		PclLog.w(TAG, "Permission refused for device\n" + device);
				        new Thread(new UsbRunnable(context, device) {
							@Override
							public void run() {
                                // Uses contains, so any companion name containing "LLT" matches.
                                // The other branches use equals.
                                if (pclUtilities.getActivatedCompanion().contains ("LLT"))
				                {
									if (mPclService != null)
									{
										mPclService.disconnectPcl();
									}
									stop(null);
				                }
							}
				        }).start();
	            	}
	            }
	        }
	    }
	}

	//------------------------------------------------------------------------------------
	// task STOP
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to stop the telium sharing service
	 */
	private class StopTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnStop callback = null;
		
		// Constructeurs
	    public StopTask(PCLFileSharingOnStop callback) {
	    	this.callback = callback;
	    }

		@Override
		protected Integer doInBackground(Void... dummy) {
		
			// The echo is stopped before the server, matching the order used in shutdown.
			NTPT3StopEcho();
			int ret = NTPT3StopServer();
			
			byte[] resp = new byte[4];
			if (mTmsSaveParameters != null && mPclService != null) {
				// Restores the TMS parameters saved by startAndLaunchDoUpdate, after the server
				// has been stopped. port is already a String, so valueOf keeps its text.
				mPclService.tmsWriteParam(mTmsSaveParameters.addr, String.valueOf(mTmsSaveParameters.port), mTmsSaveParameters.identifier, mTmsSaveParameters.current_ssl_profile, resp);	
			}

			return ret;
		}
		
	    @Override
	    protected void onPostExecute(Integer result) {
	            
	    	// Unbinding happens on the main thread before the callback. It only has effect if a
	    	// start path bound the service.
	    	releasePclService();
	    	if (callback != null) {
	    		callback.onStop(PCLFileSharingResult.get(result));
	    	}
	    }
	}

	//------------------------------------------------------------------------------------
	// task START
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to start the telium sharing service
	 */
	private class StartTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnStart callback = null;
		private Server server = null;
		/**
		 * true means the server runs over USB, false means over the network.
		 */
		private Boolean isNotNetwork;
		
		// Constructeurs
	    public StartTask(Server server, Boolean isNotNetwork, PCLFileSharingOnStart callback) {
			this.server = server;
			this.isNotNetwork = isNotNetwork;
	    	this.callback = callback;
	    }

		@Override
		protected Integer doInBackground(Void... dummy) {
	
			// server.port is unboxed here, so a null port passed to start() throws at this point.
			int result = NTPT3StartServer(server.port, isNotNetwork);        
			return result;
		}
		
	    @Override
	    protected void onPostExecute(Integer result) {
	            
	    	// The echo restarts after every start attempt, whatever the result, with ECHODELAY
	    	// (5000 ms).
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
	    		callback.onStart(PCLFileSharingResult.get(result));
	    	}
	    }
	}

	//------------------------------------------------------------------------------------
	// task DOUPDATE
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to DoUpdate the telium sharing service
	 */
	private class DoUpdateTask extends AsyncTask<Void, Void, Boolean> {
			
		private byte[] resp = null;
		
		// Constructeurs
	    public DoUpdateTask() {
			PclLog.d(TAG, "DoUpdateTask");
	    	resp = new byte[4];
	    }

		@Override
		protected Boolean doInBackground(Void... dummy) {
	
			// Needs mPclService. startAndLaunchDoUpdate only creates this task after the service
			// is bound.
			return mPclService.doUpdate(resp);
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	        String strResult = "N/A";
	        // "N/A" when doUpdate returns false. Otherwise the first response byte decides: 0 is
	        // OK, anything else is KO.
	        if (result)
	            strResult = (resp[0] == 0) ? "OK" : "KO";
	        PclLog.d(TAG, "doUpdate result: " + strResult);
	    }
	}
	
	//------------------------------------------------------------------------------------
	// task SEND
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to send a file to the telium sharing service
	 */
	private class SendTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnUpload callback = null;
		private File file = null;	
		private String toDirectory = "./";	
		
		// Constructeurs
		public SendTask (File file, String toDirectory, PCLFileSharingOnUpload callback) {
			
			this.file = file;
			this.toDirectory = toDirectory;
			this.callback = callback;
			
		}
		
	    @Override
	    protected Integer doInBackground(Void... dummy) {
	    	
			// Every file task stops the echo before its native call and restarts it in
			// onPostExecute. New tasks must keep this pair.
			NTPT3StopEcho();           
	        return NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory);
	    }

	    @Override
	    protected void onPostExecute(Integer result)  {
	        // Relancer l'écho suspendu pendant l'envoi de fichier
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
		    	callback.onUpload(PCLFileSharingResult.get(result));
	    	}
	    }
	  }
	
	//------------------------------------------------------------------------------------
	// task SEND MULTIPLE
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to send multiple files to the telium sharing service
	 */
	private class SendMultipleTask extends AsyncTask<Void, Integer, Boolean> {
			
		private PCLFileSharingOnUploads callback = null;	
		private List<File> files = null;
		private String toDirectory = "./";
	    private Integer sent = 0;
	    private Integer result = 0;
	    private Integer total = 0;
		
		// Constructeurs
		public SendMultipleTask (List<File> files, String toDirectory, PCLFileSharingOnUploads callback) {
			
			this.files = files;
			this.toDirectory = toDirectory;
			this.callback = callback;
	        // files must be non-null; total is fixed here.
	        this.total = files.size();
			
		}
		
	    @Override
	    protected Boolean doInBackground(Void... dummy) {
	    	
			NTPT3StopEcho();          
	    	for (File file: files) {	    		
	            // Stops at the first non-zero native result. result keeps that code for the final
	            // callback, and sent counts only successful files.
	            result = NTPT3SendFileToTelium (file.getAbsolutePath (), toDirectory);  
	            if (result != 0) {
	            	return false;
	            }
				// Cancellation is checked only after a file finishes, so the current transfer
				// always completes.
				if (isCancelled()) {
					return false;
				}
				
				// Notifier la progression
				this.publishProgress(++sent / files.size() * 100);		    		
	    	}
	        return true;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values)  {
	        
	    	super.onProgressUpdate(values);
	    	if (callback != null) {
	    		// Fires once per successful file. onPostExecute then reports the final count
	    		// again.
	    		callback.onUpload(sent, total, PCLFileSharingResult.get(result));
	    	}
	    }

	    @Override
	    protected void onPostExecute(Boolean result)  {
	        
	    	// Relancer l'écho suspendu pendant l'envoi de fichiers
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
	    		// Uses the field this.result, not the Boolean parameter, so the callback gets the
	    		// native code. That code is 0 when the list is empty.
	    		callback.onUpload(sent, total, PCLFileSharingResult.get(this.result));
	    	}
	    }
	  }
	
	//------------------------------------------------------------------------------------
	// task LIST
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to list remote files
	 */
	private class ListTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnList callback = null;	
		private String path = "./";
	    private TeliumFile[] files = null;
		
		// Constructeurs
		public ListTask (String path, PCLFileSharingOnList callback) {
			
			this.path = path;
			this.callback = callback;				
		}
		
	    @Override
	    protected Integer doInBackground(Void... dummy) {
	    	
			NTPT3StopEcho();         
			TeliumFile[] tmp = NTPT3GetFileListFromTelium(this.path);
			// A null native result leaves files null, and onList receives null. The not-started
			// path passes an empty array instead.
			if (tmp != null) {
				files = tmp.clone();
			}
	        // Always 0; list has no error code for its callback.
	        return 0;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	// Relancer l'écho suspendu pendant l'opération
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
		    	callback.onList(files);
	    	}
	    }
	}

	//------------------------------------------------------------------------------------
	// task DOWNLOAD
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to download a file from the telium sharing service
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnDownload callback = null;	
        private String filepath = null;
        private String toDirectory = null;
		
		// Constructeurs
		public DownloadTask (String filepath, String toDirectory, PCLFileSharingOnDownload callback) {
			
	        this.filepath = filepath;
	        this.toDirectory = toDirectory;
			this.callback = callback;
		}
		
	    @Override
	    protected Integer doInBackground(Void... dummy) {
	    	
			NTPT3StopEcho();            
	        return NTPT3GetFileFromTelium(filepath, toDirectory);
	    }

	    @Override
	    protected void onPostExecute(Integer result)  {
	        // Relancer l'écho suspendu pendant l'opération
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
	    		callback.onDownload(PCLFileSharingResult.get(result));
	    	}
	    }
	  }	
	
	//------------------------------------------------------------------------------------
	// task DELETE
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to delete a remote file
	 */
	private class DeleteFileTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnDelete callback = null;	
        private String filepath = null;
		
		// Constructeurs
		public DeleteFileTask (String filepath, PCLFileSharingOnDelete callback) {
			
	        this.filepath = filepath;
			this.callback = callback;
		}
		
	    @Override
	    protected Integer doInBackground(Void... dummy) {
	    	
			NTPT3StopEcho();            
	        return NTPT3DeleteFileFromTelium(filepath);
	    }

	    @Override
	    protected void onPostExecute(Integer result)  {

	        // Relancer l'écho suspendu pendant l'opération
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
	    		callback.onDelete(PCLFileSharingResult.get(result));
	    	}
	    }
	  }	

	//------------------------------------------------------------------------------------
	// task DELETE PACKAGE
	//------------------------------------------------------------------------------------

	/**
	 * AsyncTask to delete a remote package
	 */
	private class DeletePackageTask extends AsyncTask<Void, Integer, Integer> {
			
		private PCLFileSharingOnDelete callback = null;	
        private String filepath = null;
		
		// Constructeurs
		public DeletePackageTask (String filepath, PCLFileSharingOnDelete callback) {
			
	        this.filepath = filepath;
			this.callback = callback;
		}
		
	    @Override
	    protected Integer doInBackground(Void... dummy) {
	    	
			NTPT3StopEcho();            
	        return NTPT3DeletePackageFromTelium(filepath);
	    }

	    @Override
	    protected void onPostExecute(Integer result)  {

	        // Relancer l'écho suspendu pendant l'opération
	    	NTPT3StartEcho(ECHODELAY);
	    	if (callback != null) {
	    		callback.onDelete(PCLFileSharingResult.get(result));
	    	}
	    }
	  }	

	//------------------------------------------------------------------------------------
	//
	// NATIVE INTERFACE
	//
	//------------------------------------------------------------------------------------

	private native int NTPT3DeleteFileFromTelium(String path);

	private native int NTPT3DeletePackageFromTelium(String filepath);

	private native int NTPT3GetFileFromTelium(String filepath, String toDirectory);

	private native TeliumFile[] NTPT3GetFileListFromTelium(String path);
	
	private native int NTPT3SendFileToTelium(String filepath, String toDirectory);

	private native int NTPT3ServerState();
	
	private native int NTPT3StartEcho(int delay);
	
	private native int NTPT3StartServer(int port, boolean is_not_using_network);
	
	private native int NTPT3StopEcho();
	
	private native int NTPT3StopServer();
	
	//------------------------------------------------------------------------------------
	//
	// PUBLIC METHODS
	//
	//------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------
	// startup / shutdown
	//------------------------------------------------------------------------------------
	
	/**
	 * Single instance getter
	 * <pre>{@code 
	 * PCLFileSharing pclFileSharing = PCLFileSharing.getSharedInstance(); 
	 * }</pre>
	 * @return reference to the singleton instance
	 */
	public static PCLFileSharing getSharedInstance() {
		
		// Holder is initialised on the first call, which gives lazy, thread-safe creation of the
		// single instance.
		return PCLFileSharing.Holder.pclFileSharing;
	}
	/* 
	 * Does nothing.
	 * @deprecated Use {@link #getSharedInstance()} instead.
	 */
	@Deprecated
	public void init (Context context) {
		// Rien à initialiser...
	}
	
	/*
	 * Bind the service
	 */
	private void initPclService(Context context) {
		// Binds at most once. mBound becomes true only when bindService accepted the request.
		if (!mBound)
		{
			PclLog.d(TAG, "initPclService");
			mServiceConnection = new PclServiceConnection();
			Intent intent = new Intent(context, PclService.class);
			mBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/*
	 * Unbind the service
	 */
	private void releasePclService () {

		if (mBound) {
			PclLog.d(TAG, "releaseService");
			// Relies on mContext having been set by a start path. start() alone never binds, so
			// this is skipped after it.
			mContext.unbindService (mServiceConnection);
			mBound = false;
		}
	}
	
	/* 
	* Start the TCP/IP communications.
	* @param port tcp/ip port on which the server should listen to. 6000 is the standard port for NTPT3.
	* @param isNotNetwork if "true" then the communication will be done over USB else over Network TCP/IP 
	* @param callback function defining the callback to be called after the start request was completed.
	*/
	public void start(Integer port, Boolean isNotNetwork, PCLFileSharingOnStart callback) {
		
		ServerState state = currentState();
		// While connecting, the call is dropped and the callback is never invoked.
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			// Rien pour le moment en laisse la connexion se terminer
		}
		else if (state == ServerState.connected) {
			
			PclLog.w(TAG, "start already connected");
			final PCLFileSharingOnStart tmpCallback = callback;
			
			// Appel de la méthode "onStart" différé via le handler
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
	                if (tmpCallback != null) {
	                	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	                }
				}
			});
		}
		else {
									
			// Préparer l'asynctask
			Server server = new Server();
			server.port = port;
			
			// On initialise explicitement à null pour ne rien restaurer à l'arrêt
			mTmsSaveParameters = null;
			
			PclLog.d(TAG, "Starting server at " + server.host + ":" + server.port);
			StartTask startTask = new StartTask(server, isNotNetwork, callback);
			// Version parallèle
			startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Start the service as LLT mode.
	 * @param context <b>[in]</b> Application {@link Context}
	 * @param pairingFileName <b>[in]</b> is the pairing file name passed to {@link PclUtilities}
	 * @param callback <b>[in]</b> is the function called when service starts 
	 */
	public void startAsLLTMode(Context context, String pairingFileName, PCLFileSharingOnStart callback) {
		
		ServerState state = currentState();
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			// Rien pour le moment en laisse la connexion se terminer
		}
		else if (state == ServerState.connected) {
			
			PclLog.w(TAG, "start already connected");
			final PCLFileSharingOnStart tmpCallback = callback;
			
			// Appel de la méthode "onStart" différé via le handler
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
	                if (tmpCallback != null) {
	                	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	                }
				}
			});
		}
		else {
			
			final PCLFileSharingOnStart tmpCallback = callback;
			// Only the first context is kept. Later calls reuse it until shutdown clears mContext.
			if (mContext == null) {
				mContext = context;
			}
			final String tmpPairingFileName = pairingFileName; 
			new Thread(new Runnable() {

				public void run() {
					
					// Initialize the PCL service
					if (mPclService == null) {
						initPclService (mContext);
						
						// Wait for service initialization 
						try {
							synchronized (syncPclState) {
								// Blocks until onServiceConnected sets mPclService and notifies
								// syncPclState. Everything below uses mPclService, so this wait
								// must stay before it. If the thread is interrupted, it returns
								// without starting the server and without calling the callback.
								while (mPclService == null) {
									syncPclState.wait();
								}
							}
						} catch (InterruptedException e) {
							PclLog.w(TAG, "start InterruptedException");
							return;
						} 
					}
					
		 			// If mContext is null, nothing starts and the callback is never called.
		 			if (mContext != null) {
		 				
						// Start the server in LLT mode
		 				PclLog.d (TAG, "Starting File Sharing Server as LLT mode");
		 				UsbManager mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		 			    PclLog.d (TAG, String.valueOf(mUsbManager));
		 				mPclUtil = new PclUtilities (mContext, mContext.getApplicationInfo().packageName, tmpPairingFileName);
						
			            if (mUsbManager != null) {
		     			   // The receiver is registered at most once. stop and shutdown unregister
		     			   // it and clear the field.
		     			   if (mUsbReceiver == null)
		     			   {
		     			       // This action must match the one used for requestPermission and the
		     			       // one checked in UsbReceiver, or permission replies are missed.
		     			       String filter = mContext.getApplicationContext().getPackageName() + ".USB_PERMISSION";
		     			        IntentFilter usbFilter = new IntentFilter(filter);
		     			        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		     			        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		     			        mUsbReceiver = new UsbReceiver(mUsbManager, mPclUtil, tmpCallback);
		     			        mContext.registerReceiver(mUsbReceiver, usbFilter);
		     			   }
			            }
	   						
	     			   // LLT mode always uses port 6000.
	     			   final int port = 6000;

	    			   // Activates the LLT companion if another one is active, so later checks in
	    			   // UsbReceiver see "LLT".
	    			   if (!mPclUtil.getActivatedCompanion().equals("LLT"))
	                   {
	    			       PclUtilities.UsbCompanion mLLTCompanion = mPclUtil.new UsbCompanion(null, "LLT");
		                   mLLTCompanion.activate ();
	                   }
	    			   
		 		       Set<UsbDevice> deviceList = mPclUtil.getUsbDevices();
	                   // Only the first device of the set gets a permission request. The reply
	                   // arrives asynchronously in UsbReceiver.
	                   if (!deviceList.isEmpty())
	                   {
	                           Iterator<UsbDevice> deviceIterator = deviceList.iterator();
	                           UsbDevice device = deviceIterator.next();
	                           if (!mUsbManager.hasPermission(device))
	                           {
	                               String filter = mContext.getApplicationInfo().packageName + ".USB_PERMISSION";
	                               Intent i = new Intent(filter);
	                               PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0, i, 0);
	                               mUsbManager.requestPermission(device, pintent);
	                           }
	                   }
	                   
	                   // Reconnect PCL
	                   mPclService.disconnectPcl();
	                   // The PCL link is reconnected whether or not permission has been granted
	                   // yet.
	                   mPclService.connectPcl();

	    			   // Préparer l'asynctask
	    			   Server server = new Server();
	    			   server.port = port;
	    			   
	    			   // On initialise explicitement à null pour ne rien restaurer à l'arrêt
	    			   mTmsSaveParameters = null;
					
					   // true means the server runs over USB, not the network.
					   StartTask startTask = new StartTask(server, true, tmpCallback);
					   // Version parallèle
					   startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			       }
				}
			}).start();
		}		
	}
	
	/**
	 * Launches doUpdate() together with the server start.
	 * @param context <b>[in]</b> {@link Context}
	 * @param pairingFileName <b>[in]</b> is the pairing file name passed to {@link PclUtilities}
	 * @param port <b>[in]</b> tcp/ip port on which the server should listen to. 6000 is the standard port for NTPT3
	 * @param callback <b>[in]</b> is the function called when service starts
	 */
	public void startAndLaunchDoUpdate(Context context, String pairingFileName, int port, PCLFileSharingOnStart callback) {
		
		ServerState state = currentState();
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			// Rien pour le moment en laisse la connexion se terminer
		}
		else if (state == ServerState.connected) {
			
			PclLog.w(TAG, "start already connected");
			final PCLFileSharingOnStart tmpCallback = callback;

			// Appel de la méthode "onStart" différé via le handler
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
	                if (tmpCallback != null) {
	                	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	                }
				}
			});
		}
		else {
			
			final PCLFileSharingOnStart tmpCallback = callback;
			final String tmpPairingFileName = pairingFileName;
			final int tmpPort = port;
			if (mContext == null) {
				mContext = context;
			}
			new Thread(new Runnable() {

				public void run() {
					
					// Initialize the PCL service
					if (mPclService == null) {
						initPclService (mContext);
						
						// Wait for service initialization 
						try {
							synchronized (syncPclState) {
								// Same wait as in startAsLLTMode. tmsReadParam and DoUpdateTask
								// below need mPclService, so it must be set before they run.
								while (mPclService == null) {
									syncPclState.wait();
								}
							}
						} catch (InterruptedException e) {
							PclLog.w(TAG, "start InterruptedException");
							return;
						} 
					}
					
		 			if (mContext != null) {

                        mPclUtil = new PclUtilities (mContext, mContext.getApplicationInfo().packageName, tmpPairingFileName);
                        String companion = mPclUtil.getActivatedCompanion();

                        boolean is_not_using_network = true;                        
						Server server = new Server();
                        server.host = "1.1.1.1"; // Le host ip
                        server.port = tmpPort;
	
						// Use the network when the activated companion name has more than two parts
						if (!companion.isEmpty() && companion.split("_").length > 2) {
							is_not_using_network = false;
							// getIPAddress returns an empty string when no IPv4 address is found,
							// and that empty host is then sent to the TMS.
							server.host = getIPAddress(true);
						}
				
						PclLog.d(TAG, "Starting server at " + server.host + ":" + server.port);
				
				        // Sauvegarder les paramètres du TMS courant
				        byte[] resp = new byte[4];
	                	String[] sslProfile = new String[20];
	                	String[] ipAddress = new String[1];
	                	String[] portTms = new String[1];
	                	String[] identifier = new String[1];
	                	String[] currentSslProfile = new String[1];
				        // Output arrays receive one value each. sslProfile is filled but not kept.
				        // These values are what StopTask writes back after the server stops.
				        mPclService.tmsReadParam (ipAddress, portTms, identifier, sslProfile, currentSslProfile, resp);
	                	// A non-null mTmsSaveParameters is the only signal for StopTask to restore
	                	// the TMS. start() and startAsLLTMode reset it to null.
	                	mTmsSaveParameters = new TmsSaveParameters();
	                	mTmsSaveParameters.addr = ipAddress[0];
	                	mTmsSaveParameters.port = portTms[0];
	                    mTmsSaveParameters.identifier = identifier[0];
	                    mTmsSaveParameters.current_ssl_profile = currentSslProfile[0];

				        // modifier les paramètres du TMS
				        mPclService.tmsWriteParam (server.host, String.valueOf(server.port ), null, null, resp);
				        	
				        // Lancer le serveur...
				        StartTask startTask = new StartTask (server, is_not_using_network, tmpCallback);
						// StartTask and DoUpdateTask both run on the thread pool. doUpdate is not
						// ordered after the server start.
						startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
			        			        
				        new DoUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		 				
			       }
				}
			}).start();
		}
	}

	/**
	 * Stop the telium service.
	 * @param callback <b>[in]</b> is the function called when service stops
	 */
	public void stop(PCLFileSharingOnStop callback) {
	
		ServerState state = currentState();
        
		// Unregistered before the state checks, so USB events stop even if the stop itself is
		// skipped.
		if (mUsbReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);            
            mUsbReceiver = null;
        }
		
		// While disconnecting, the call is dropped and the callback is never invoked. The USB
		// receiver above has already been unregistered in every state.
		if (state == ServerState.disconnecting) {
			PclLog.d(TAG, "stop disconnection in progress, wait...");
			// Rien pour le moment en laisse la déconnexion se terminer
		}
		else if (state == ServerState.disconnected) {

			// Appel de la méthode "onStop" différé via le handler
			PclLog.w(TAG, "stop already disconnected");
			final PCLFileSharingOnStop tmpCallback = callback;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
	                if (tmpCallback != null) {
	                	tmpCallback.onStop(PCLFileSharingResult.PCLFileSharingResultOk);
	                }
				}
			});
		}
		else {
			
			StopTask stopTask = new StopTask (callback);
			stopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        
		}
	}
	
	/** 
	 * Shutdown the telium service.
	 */
	public void shutdown() {
			
		// Vérifier si la connexion n'est pas en état déconnecté
		ServerState state = currentState();
		if (mUsbReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mUsbReceiver);            
            mUsbReceiver = null;
        }
		// Only a connecting or connected server is stopped. This runs synchronously on the caller
		// thread, with no callback and no TMS restore. mContext is cleared only in this branch.
		if (state == ServerState.connecting || state == ServerState.connected) {

			NTPT3StopEcho();
			NTPT3StopServer();
			
			// Libérer le service
			this.releasePclService();
			
			// Libérer le context
			mContext = null;
		}
	}
		
	//------------------------------------------------------------------------------------
	// files operations
	//------------------------------------------------------------------------------------
	
	/**
	 * Upload a file to the terminal, use this method or {@link #upload(List, String, PCLFileSharingOnUploads) upload()}.
	 * @param file <b>[in]</b> is the file to upload.
	 * @param toDirectory is the path where to store the upload file on the terminal.
	 * @param callback <b>[in]</b> is the function called when upload ends on the terminal.
	 */
	public void upload(File file, String toDirectory, PCLFileSharingOnUpload callback) {
		
		if (isStarted()) {
			
			SendTask sendTask = new SendTask ( file, toDirectory, callback);
			sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		} else {
			
			PclLog.w(TAG, "upload error not connected to server");
			final PCLFileSharingOnUpload tmpCallback = callback;
			
			// Appel de la méthode "onUpload" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	tmpCallback.onUpload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
		                }
				  } 
			}).start();
		}
	}

	/**
	 * Upload multiple files to the terminal, use this method or {@link #upload(File, String, PCLFileSharingOnUpload) upload()}.
	 * @param files <b>[in]</b> list of files to upload.
	 * @param toDirectory is the path where to store the upload files on the terminal.
	 * @param callback <b>[in]</b> is the function called when upload ends.
	 */
	public void upload(List<File> files, String toDirectory, PCLFileSharingOnUploads callback) {
		
		if (isStarted()) {
			
			SendMultipleTask sendMultipleTask = new SendMultipleTask ( files, toDirectory, callback);
			sendMultipleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		} else {
			
			PclLog.w(TAG, "upload error not connected to server");
			final PCLFileSharingOnUploads tmpCallback = callback;
			
			// Appel de la méthode "onUpload" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	tmpCallback.onUpload(0, 0, PCLFileSharingResult.PCLFileSharingResultConnectionError);
		                }
				  } 
			}).start();
		}
	}
	
	/**
	 * Download files list from the terminal. This list is composed of {@link TeliumFile} items. 
	 * @param path is the initial path where to list files.
	 * @param callback <b>[in]</b> is the function called when download ends.
	 */
	public void list(String path, PCLFileSharingOnList callback) {
		
		if (isStarted()) {

			ListTask listTask = new ListTask ( path, callback);
			listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		}
		else {
			
			PclLog.w(TAG, "list error not connected to server");
			final PCLFileSharingOnList tmpCallback = callback;
			
			// Appel de la méthode "onList" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	// An empty array, not null, signals "not started" to the caller.
		                	TeliumFile[] files = new TeliumFile[0];
		                	tmpCallback.onList(files);
		                }
				  } 
			}).start();
		}
	}

	/**
	 * Download file from the terminal.
	 * @param filepath <b>[in]</b> is the remote file path.
	 * @param toDirectory <b>[in]</b> is the local directory where to store the downloaded file.
	 * @param callback <b>[in]</b> is the function called when download ends.
	 */
	public void download(String filepath, String toDirectory, PCLFileSharingOnDownload callback) {
		
		if (isStarted()) {

			DownloadTask downloadTask = new DownloadTask (filepath, toDirectory, callback);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		}
		else {
			
			PclLog.w(TAG, "download error not connected to server");
			final PCLFileSharingOnDownload tmpCallback = callback;
			
			// Appel de la méthode "onDownload" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	tmpCallback.onDownload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
		                }
				  } 
			}).start();
		}
	}

	/**
	 * Delete file from the terminal.
	 * @param filepath <b>[in]</b> is file path on the terminal, e.g.: PDF/<b>My_Document.pdf</b>
	 * @param callback <b>[in]</b> is the function called when deletion ends.
	 */
	public void delete(String filepath, PCLFileSharingOnDelete callback) {
		
		if (isStarted()) {

			DeleteFileTask deleteTask = new DeleteFileTask (filepath, callback);
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		}
		else {
			
			PclLog.w(TAG, "delete error not connected to server");
			final PCLFileSharingOnDelete tmpCallback = callback;
			
			// Appel de la méthode "onDelete" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	tmpCallback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
		                }
				  } 
			}).start();
		}
	}
	/**
	 * Delete package from the terminal.
	 * @param filepath <b>[in]</b> is package id on the terminal.
	 * @param callback <b>[in]</b> is the function called when deletion ends.
	 */
	public void deletePackage(String filepath, PCLFileSharingOnDelete callback) {
		
		if (isStarted()) {

			DeletePackageTask deleteTask = new DeletePackageTask (filepath, callback);
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					        			        	
		}
		else {
			
			PclLog.w(TAG, "deletePackage error not connected to server");
			final PCLFileSharingOnDelete tmpCallback = callback;
			
			// Appel de la méthode "onDelete" délocalisé dans un nouveau thread pour rester sur le même principe.
			new Thread( new Runnable() {
				  public void run() {
		                if (tmpCallback != null) {
		                	tmpCallback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
		                }
				  } 
			}).start();
		}
	}
	
	//------------------------------------------------------------------------------------
	//
	// INTERNAL METHODS
	//
	//------------------------------------------------------------------------------------
	
	void ntpt3EventError(int error) {
		PclLog.w(TAG, "NTPT3 error: " + error);
		// Récupérer le context correct
		mContext = getSharedInstance().mContext;
		// An unknown code yields null, and the broadcast then carries a null extra.
		Ntpt3Error ntpt3error = Ntpt3Error.valueOf(error);
		if (mContext != null) {
			Intent i = new Intent();
			i.setAction(NTPT3_EVENT_INTENT);
			// The enum is passed as a Serializable extra. Receivers read it under
			// NTPT3_EVENT_ERROR_EXTRA.
			i.putExtra(NTPT3_EVENT_ERROR_EXTRA, ntpt3error);
			mContext.sendBroadcast(i);
		}
		// Si le timeout s'est produit, stopper le serveur proprement
		if (Ntpt3Error.NTPT3_ERROR_TIMEOUT.equals(ntpt3error)) {
			getSharedInstance().stop(null);
		}
	}
	
	//------------------------------------------------------------------------------------
	//
	// PRIVATE METHODS
	//
	//------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------
	// private constructor
	//------------------------------------------------------------------------------------
	/**
	 * Private constructor prevent instantiation
	 */	
	private PCLFileSharing() {
	}
		
	//------------------------------------------------------------------------------------
	// state methods
	//------------------------------------------------------------------------------------

	/**
	 * Check if server is started
	 * @return {@code true} if server is started else {@code false}.
	 */
	public boolean isStarted() {
		
		// Only native state 2 (connected) counts as started. A server still connecting (1) fails
		// every file operation with a connection error.
		return NTPT3ServerState() == 2;
	}

	/**
	 * Get the server {@link ServerState} 
	 * @return {@link ServerState}
	 */
	public ServerState currentState() {
		
		int result = NTPT3ServerState();
		if (result == 0)
			return ServerState.disconnected;
		if (result == 1)
			return ServerState.connecting;
		if (result == 2)
			return ServerState.connected;
		if (result == 3)
			return ServerState.disconnecting;
		
		// Any native state outside 0..3 is reported as disconnected, so start() would launch a new
		// StartTask.
		return ServerState.disconnected;
	}

	//------------------------------------------------------------------------------------
	//
	// STATIC INITIALIZATION
	//
	//------------------------------------------------------------------------------------
	
	
	// Charger la bibliothèque native
	static {
		// Loaded when the class initialises. Every NTPT3 native method depends on this library,
		// and a load failure throws UnsatisfiedLinkError.
		System.loadLibrary("ntpt3");
	}
}
