/*
 * Runs an Android Bluetooth card-reader session through PclService. isCardReaderAvailable scans
 * the companions paired in a shared PclUtilities and caches one whose name matches the reader
 * pattern. startCardReaderService then starts and binds the service and registers a state
 * receiver. Once bound, onPclServiceStarted activates the cached or first paired companion. A
 * CONNECTED broadcast opens two bridges and reports the start to the listener, a DISCONNECTED one
 * reports the stop, and stopCardReaderService undoes the start, the binding and the registration.
 * setCardReaderServiceListener must be called before any state broadcast, since the callbacks use
 * the listener without a null check.
 */
package com.fenterio.commerce;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;

import nornelin.content.android.AndroidContext;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IngenicoPclServiceAndroid implements CardReaderServiceInterface {
	
	/**
	 * Port of the first dynamic bridge; the tunnel bridge uses the next port, 12001.
	 */
	private static final int DEFAULT_DEVICE_PORT = 12000;
	private static final Logger slf4jlogger = LoggerFactory.getLogger(IngenicoPclServiceAndroid.class);
	private static final CommerceLogger LOGGER = CommerceLogger.getLogger(slf4jlogger);
	
	/**
	 * Static, so every instance shares one PclUtilities built from whichever context reached
	 * initPclUtilities first.
	 */
	private static PclUtilities pclUtilities;
	 
	private CardReaderServiceListener listener;
	private BroadcastReceiver pclServiceReceiver;
	private ServiceConnection pclServiceConnection;
	private boolean isBound;
	private PclService pclService;
	private PclUtilities.BluetoothCompanion btComp;
	/**
	 * Set on each start and cleared by the first bridge-open event, so the listener hears
	 * cardReaderServiceDidStart at most once per start even if CONNECTED arrives repeatedly.
	 */
	private boolean notifyListenerOnPclOpenBridge;
	
	/**
	 * True between a start and the matching stop; stop only tears down when this is set.
	 */
	private AtomicBoolean isConnecting = new AtomicBoolean(false);
	
	private Context androidContext;

	IngenicoPclServiceAndroid(nornelin.content.Context context) {
		// The context must be an AndroidContext; any other implementation fails this cast with a
		// ClassCastException.
		this.androidContext = ((AndroidContext)context).getContext();
		initPclUtilities(androidContext);
	}
	
	public static PclUtilities initPclUtilities(Context context) {
		if( pclUtilities == null ) {
			// This pairing file name must match the FILE_NAME extra passed to PclService in
			// startPclService.
			pclUtilities = new PclUtilities(context, context.getPackageName(), "pairing_addr.txt");
		}
		return pclUtilities;
	}

	@Override
	public boolean isCardReaderAvailable(RbaConnectionMethod connectionMethod) {
		// Any other connection method is reported unavailable without inspecting paired devices.
		if(connectionMethod == RbaConnectionMethod.BLUETOOTH_PCL) {

			Set<PclUtilities.BluetoothCompanion> btComps = initPclUtilities(androidContext).GetPairedCompanions();
			if (btComps != null && btComps.size() > 0) {
				for (PclUtilities.BluetoothCompanion btComp : btComps) {
					if (btComp != null) {
						// we have a bluetooth device
						BluetoothDevice btDevice = btComp.getBluetoothDevice();
						String deviceName = btDevice.getName();
						String deviceAddress = btDevice.getAddress();

						boolean isUppDevice = isUppDevice(deviceName);

						if (isUppDevice) {
							LOGGER.info("IngenicoPclServiceAndroid :: BT card reader available: {} - {}", deviceAddress, deviceName);
							// Caches the first matching companion so activateDevice and
							// onPclServiceStarted can target it later; non-matching devices leave
							// the cache as it was.
							this.btComp = btComp;
							return true;
						}
					}
				}
			}
		}
		LOGGER.debug("IngenicoPclServiceAndroid :: card reader not available");
		return false;
	}

	private boolean isUppDevice(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			String deviceNameLower = deviceName.toLowerCase();
			// Case-insensitive: a name needs "link" or "lk" plus "2500", so "LK2500-01" matches
			// but "Link 3000" does not.
			if ((deviceNameLower.contains("link") || deviceNameLower.contains("lk")) && deviceNameLower.contains("2500")) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void startCardReaderService() {
		// Tears down any earlier session first, so a restart does not leave a second binding or
		// receiver registered; on a single thread this also clears isConnecting, letting the block
		// below run.
		this.stopCardReaderService();
		this.notifyListenerOnPclOpenBridge = true;
		if(!isConnecting.get()) {
			// Activates the device cached by isCardReaderAvailable, if any, before the service
			// starts.
			this.activateDevice();
			startPclService();
			bindPclServiceConnection();
			// Set once service start and binding have been requested, whether or not the binding
			// succeeded.
			isConnecting.set(true);
		}
	}

	@Override
	public void stopCardReaderService() {
		if(isConnecting.get()) {
			stopPclService();
			unbindPclServiceConnection();
			isConnecting.set(false);
		}
	}

	@Override
	public void setCardReaderServiceListener(CardReaderServiceListener listener) {
		this.listener = listener;
	}

	public void onBridgeDidOpenFor(String device, Integer port) {
		LOGGER.info("IngenicoPclServiceAndroid :: BridgeDidOpenFor: {}" , device);
		if(notifyListenerOnPclOpenBridge){
			notifyListenerOnPclOpenBridge = false;
			listener.cardReaderServiceDidStart();
		}
	}

	public void onBridgeDidClose(String device) {
		LOGGER.info("IngenicoPclServiceAndroid :: BridgeDidClose: {}" , device);
		// Unlike the start notice, every DISCONNECTED broadcast reaches the listener.
		listener.cardReaderServiceDidStop();
	}

	private void activateDevice() {
		if( this.btComp != null ) {
			// Calls activate without first checking isActivated, unlike activateBluetoothDevice; a
			// failure is only logged and startup continues.
			if (this.btComp.activate())
				LOGGER.debug("IngenicoPclServiceAndroid::activateDevice - Successfully activated BT device: {}", this.btComp.getName());
			else
				LOGGER.error("IngenicoPclServiceAndroid::activateDevice - Failed to activate BT device: {}", this.btComp.getName());
		}
	}

	private void activateBluetoothDevice(PclUtilities.BluetoothCompanion companion) {
		if(!companion.isActivated()) {
			LOGGER.debug("IngenicoPclServiceAndroid::activateDevice - Device must be active first");
			if (companion.activate()) {
				LOGGER.debug("IngenicoPclServiceAndroid::activateDevice - Device is active");
			}
		}
		else {
			LOGGER.debug("IngenicoPclServiceAndroid::activateDevice - Device is active");
		}
		// The companion is cached even when activation failed.
		this.btComp = companion;
	}

	private void startPclService() {
		LOGGER.debug("IngenicoPclServiceAndroid::startPclService - Started PclService for {}", androidContext.getPackageName() );
		Intent intent = new Intent(androidContext, PclService.class);
		intent.putExtra("PACKAGE_NAME", androidContext.getPackageName());
		intent.putExtra("FILE_NAME", "pairing_addr.txt");
		// These extras mirror the PclUtilities setup: the same package name and pairing file, with
		// service logging turned off.
		intent.putExtra("ENABLE_LOG", false);
		ComponentName componentName = androidContext.startService(intent);
		LOGGER.debug("IngenicoPclServiceAndroid::startPclService - Started PclService with component: {}" , componentName);
	}

	private void stopPclService() {
		androidContext.stopService(new Intent(androidContext, PclService.class));
	    LOGGER.debug("IngenicoPclServiceAndroid::stopPclService - Stopped PclService");
	}

	private void bindPclServiceConnection() {
		// isBound holds bindService's return value, so a failed bind is tried again on the next
		// call.
		if( !isBound ) {
			pclServiceConnection = new ServiceConnection() {
	            @Override
	            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					PclService.LocalBinder binder = (PclService.LocalBinder) iBinder;
					pclService = binder.getService();

	            	// Runs only after pclService is set, so device activation happens once the
	            	// service is reachable.
	            	onPclServiceStarted();
	            }

	            @Override
	            public void onServiceDisconnected(ComponentName componentName) {
	            	pclService = null;
					LOGGER.debug("IngenicoPclServiceAndroid::bindPclServiceConnection - PclService has stopped");
	            }
	        };

	        Intent intent = new Intent(androidContext, PclService.class);
	        isBound = androidContext.bindService(intent, pclServiceConnection, Context.BIND_AUTO_CREATE);
	        if (isBound) {
				LOGGER.debug("IngenicoPclServiceAndroid::bindServiceConnection - Successfully bound PclService");
			}
			else {
				LOGGER.error("IngenicoPclServiceAndroid::bindServiceConnection - Failed to bind PclService");
			}
		}

		// Registering only when no receiver exists keeps repeated calls from receiving each state
		// change twice.
		if( pclServiceReceiver == null ) {
			pclServiceReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	String pclServiceState = intent.getStringExtra("state");
	            	LOGGER.debug("IngenicoPclServiceAndroid::registerStateReceiver - PclService state changed to {}", pclServiceState);
	            	
	            	String deviceName = null;
	            	if(btComp != null) {
	            		deviceName = btComp.getName();
	            	}

		            // pclService must already be set by onServiceConnected when CONNECTED arrives,
		            // since addDynamicBridge is called on it unchecked; the intent must also carry
		            // a state extra.
		            if (pclServiceState.equalsIgnoreCase("CONNECTED")) {
		            	int devicePortIn = DEFAULT_DEVICE_PORT;
		            	pclService.addDynamicBridge(devicePortIn, 0);
		            	LOGGER.debug("IngenicoPclServiceAndroid::registerStateReceiver - Created PCL Service connection for device {} over port {}", deviceName, devicePortIn);
		            	int tunnelPort = DEFAULT_DEVICE_PORT + 1;
		            	pclService.addDynamicBridge(tunnelPort, 1);
		            	LOGGER.debug("IngenicoPclServiceAndroid::registerStateReceiver - Added new PCL tunnel for device {} over port {}", deviceName, tunnelPort);

		            	onBridgeDidOpenFor(deviceName, devicePortIn );
		            }
		            else if (pclServiceState.equalsIgnoreCase("DISCONNECTED")) {
		    			onBridgeDidClose(deviceName);
		            }
	            }
	        };

	        IntentFilter intentfilter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
	        androidContext.registerReceiver(pclServiceReceiver, intentfilter);
	    }
	}

	private void unbindPclServiceConnection() {
		if(pclServiceReceiver != null) {
			androidContext.unregisterReceiver(pclServiceReceiver);
			// Cleared so the next bind registers a fresh receiver.
			pclServiceReceiver = null;
		}

		if(isBound) {
			androidContext.unbindService(pclServiceConnection);
			// Clearing isBound lets the next start bind again.
			isBound = false;
		}
	}

	private void onPclServiceStarted() {
		Set<PclUtilities.BluetoothCompanion> btCompanion = initPclUtilities(androidContext).GetPairedCompanions();
		if(btCompanion != null && btCompanion.size() > 0) {
			// activate the first paired device, or the one matching the already selected device
			for(PclUtilities.BluetoothCompanion companion : btCompanion) {
				LOGGER.debug("IngenicoPclServiceAndroid::onPclServiceStarted - Paired BT device {} [{}]", companion.getBluetoothDevice().getAddress(), companion.getBluetoothDevice().getName());
				// With nothing cached, the first paired companion is chosen; otherwise only one
				// whose name equals the cached name, ignoring case, is activated, and if none
				// matches, none is.
				if ( btComp == null || companion.getName().equalsIgnoreCase( btComp.getName() ) ) {
					activateBluetoothDevice(companion);
					LOGGER.debug("IngenicoPclServiceAndroid::onPclServiceStarted - activated device {} [{}]", companion.getBluetoothDevice().getAddress(), companion.getBluetoothDevice().getName());
					break;
				}
			}
		}
	}
}
