package com.alnolix.ipclbridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilities.BluetoothCompanion;
import com.alnolix.pclutilities.PclUtilities.SerialPortCompanion;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide singleton. Every InitiateBridgeFor overload returns this same instance, and the
 * connection state below is static too.
 */
public class iPclBridge {
	private static String mVersion = "3.0.0";

	/**
	 * Reset to false by IsConnected whenever sConnecting is false, so a stale true never outlives
	 * Stop.
	 */
	private static Boolean sConnected = false;
	/**
	 * Set only once the service has started and the receiver is registered. It guards Start
	 * against running twice and Stop against running before Start.
	 */
	private static Boolean sConnecting = false;
	private String moduleName = getClass().getName();

	private static iPclBridge sPclBridge = null;

	private Context ctx;
	private Context startedCtx = null;
	private Delegate delegate = null;
	private String deviceAddress;
	private DeviceType deviceType;
	private String activeDevice = "";
	private int devicePort;
	/**
	 * Read only when startPclService builds the intent, so it must be set before Start to take
	 * effect.
	 */
	private Boolean enablePclLibTrace = false;
	private Direction direction = Direction.ToDevice;
	private static PclUtilities sPclUtil = null;

	private PclService mPclService = null;
	private StateReceiver stateReceiver = null;
	private PclServiceConnection serviceConnection;
	private boolean bounded = false;

	/**
	 * @return String for the bridge version, followed by the add-on PCL version once the service is bound
	 */
	public String Version() {
		// The add-on part is appended only while the service is bound, i.e. between
		// onServiceConnected and onServiceDisconnected.
		return mVersion + ((mPclService == null)? "" : ", add-on PCL version " + mPclService.getAddonVersion());
	}
	
	/**
	 * @return Set<BluetoothCompanion> of paired devices for this context
	 */
	public Set<BluetoothCompanion> GetPairedDevices() {
		// Relies on sPclUtil having been created by the constructor or a static getter.
		return sPclUtil.GetPairedCompanions();
	}

	public static Set<PclUtilities.BluetoothCompanion> GetPairedDevices(Context ctx) {
		PclUtilities pclUtil = initPclUtil(ctx);
		return pclUtil.GetPairedCompanions();
	}

	/**
	 * @return Set<UsbCompanion> of plugged devices for this context
	 */
	public Set<UsbCompanion> GetUsbDevices() {
		return  getUsbDevices(sPclUtil);
	}

	public static Set<UsbCompanion> GetUsbDevices(Context ctx) {
		PclUtilities pclUtil = initPclUtil(ctx);
		return  getUsbDevices(pclUtil);
	}

	/**
	 * @return Set<SerialPortCompanion> of plugged devices for this context
	 */
	public Set<SerialPortCompanion> GetSerialDevices() {
		return  getSerialDevices(sPclUtil);
	}

	/**
	 * @return Set<SerialPortCompanion> of plugged devices for this context
	 */
	public static Set<SerialPortCompanion> GetSerialDevices(Context ctx) {
		PclUtilities pclUtil = initPclUtil(ctx);
		return  getSerialDevices(pclUtil);
	}

	/**
	* @return Set<UsbCompanion> of plugged devices for this context
    */
   private static Set<UsbCompanion> getUsbDevices(PclUtilities pclUtil) {
	   // Never returns null, so callers can iterate without checking. No devices gives an empty
	   // set.
	   final HashSet<UsbCompanion> res = new HashSet<UsbCompanion>();
	   final Set<UsbDevice> usbDevs = pclUtil.getUsbDevices();

	   if (usbDevs != null && usbDevs.size() > 0) {
		   for (final UsbDevice dev : usbDevs) {
			   final UsbCompanion comp = pclUtil.getUsbCompanion(dev);
			   res.add(comp);
		   }
	   }

	   return res;
   }

	/**
	 * @return Set<SerialPortCompanion> of plugged devices for this context
	 */
	private static Set<SerialPortCompanion> getSerialDevices(PclUtilities pclUtil) {
		final HashSet<SerialPortCompanion> res = new HashSet<>();
		final Set<String> serialPorts = sPclUtil.getSerialPortDevices();

		if (serialPorts != null && serialPorts.size() > 0) {
			for (final String serialPort: serialPorts) {
				final SerialPortCompanion comp = pclUtil.getSerialPortCompanion(serialPort);
				if (comp != null)
					res.add(comp);
			}
		}

		return res;
	}


	/**
	 * Initiate a Bridge() process between pclService and the accessory specified by its address
	 * and the current run loop
	 * @param port
	 *            TCP port in listening mode on addon
	 * @param deviceAddress
	 *            BT address value of the pPCL companion to loaded
	 * @param delegate
	 *            the delegate to implement the delegate
	 * @param ctx
	 *            android context where the Bridge shall be launched
	 * @return valid iPclBridge instance
	 */
	public static iPclBridge InitiateBridgeFor(
			Integer port,
			String deviceAddress,
			Delegate delegate,
			Context ctx) {
		// The first call builds the instance. Later calls only overwrite its fields, so the
		// constructor's log entry and initPclUtil are not repeated. port must be non-null because
		// it is unboxed into an int.
		if (sPclBridge == null) {
			sPclBridge = new iPclBridge(
					ctx,
					deviceAddress,
					DeviceType.Bluetooth,
					port, Direction.ToDevice,
					delegate);
		} else {
			// The caller re-init the Bridge, so keep the internal Singleton in coherence
			sPclBridge.ctx = ctx;
			sPclBridge.deviceAddress = deviceAddress;
			sPclBridge.deviceType = DeviceType.Bluetooth;
			sPclBridge.delegate = delegate;
			// Port and direction are read again at each CONNECTED state change, so new values
			// apply from the next connection on.
			sPclBridge.devicePort = port;
			sPclBridge.direction = Direction.ToDevice;
		}
		
		return sPclBridge;
	}

	/**
	 * Initiate a Bridge() process between pclService and the accessory specified by its address
	 * and the current run loop
	 * @param port
	 *          TCP port in listening mode on addon
	 * @param deviceAddress
	 *          BT address value of the pPCL companion to loaded
	 * @param deviceType
	 *          specifies the type of the device since the device address is not used for COM connection
	 * @param delegate
	 *          the delegate to implement the delegate
	 * @param ctx
	 *          android context where the Bridge shall be launched
	 * @return valid iPclBridge instance
	 */
	public static iPclBridge InitiateBridgeFor(
			Integer port,
			String deviceAddress,
			DeviceType deviceType,
			Delegate delegate,
			Context ctx) {
		if (sPclBridge == null) {
			sPclBridge = new iPclBridge(
					ctx,
					deviceAddress,
					deviceType,
					port,
					Direction.ToDevice,
					delegate);
		} else {
			// The caller re-init the Bridge, so keep the internal Singleton in coherence
			sPclBridge.ctx = ctx;
			sPclBridge.deviceAddress = deviceAddress;
			sPclBridge.deviceType = deviceType;
			sPclBridge.delegate = delegate;
			sPclBridge.devicePort = port;
			sPclBridge.direction = Direction.ToDevice;
		}

		return sPclBridge;
	}
	/**
	 * Initiate a Bridge() process between pclService and the accessory specified by its address
	 * and the current run loop
	 * @param port
	 *            TCP port in listening mode on addon
	 * @param deviceAddress
	 *            BT address value of the pPCL companion to loaded
	 * @param direction
	 *            direction used for the connection
	 * @param delegate
	 *            the delegate to implement the delegate
	 * @param ctx
	 *            android context where the Bridge shall be launched
	 * @return valid iPclBridge instance
	 */
	public static iPclBridge InitiateBridgeFor(
			Integer port,
			String deviceAddress,
			Direction direction,
			Delegate delegate,
			Context ctx) {
		if (sPclBridge == null) {
			sPclBridge = new iPclBridge(
					ctx,
					deviceAddress,
					DeviceType.Bluetooth,
					port,
					direction,
					delegate);
		} else {
			// The caller re-init the Bridge, so keep the internal Singleton in coherence
			sPclBridge.ctx = ctx;
			sPclBridge.deviceAddress = deviceAddress;
			sPclBridge.deviceType = DeviceType.Bluetooth;
			sPclBridge.delegate = delegate;
			sPclBridge.devicePort = port;
			sPclBridge.direction = direction;
		}

		return sPclBridge;
	}

	/**
	 * Initiate a Bridge() process between pclService and the accessory specified by its address
	 * and the current run loop
	 * @param port
	 *          TCP port in listening mode on addon
	 * @param deviceAddress
	 *          BT address value of the pPCL companion to loaded
	 * @param deviceType
	 *          specifies the type of the device since the device address is not used for COM connection
	 * @param direction
	 *          direction used for the connection
	 * @param delegate
	 *          the delegate to implement the delegate
	 * @param ctx
	 *          android context where the Bridge shall be launched
	 * @return valid iPclBridge instance
	 */
	public static iPclBridge InitiateBridgeFor(
			Integer port,
			String deviceAddress,
			DeviceType deviceType,
			Direction direction,
			Delegate delegate,
			Context ctx) {
		if (sPclBridge == null) {
			sPclBridge = new iPclBridge(
					ctx,
					deviceAddress,
					deviceType,
					port,
					direction,
					delegate);
		} else {
			// The caller re-init the Bridge, so keep the internal Singleton in coherence
			sPclBridge.ctx = ctx;
			sPclBridge.deviceAddress = deviceAddress;
			sPclBridge.deviceType = deviceType;
			sPclBridge.delegate = delegate;
			sPclBridge.devicePort = port;
			sPclBridge.direction = direction;
		}

		return sPclBridge;
	}

	/**
	 * Add a dynamic bridge on AddOn side
	 * 
	 * @param port - a new port
	 * @param direction - selects a direction for the new added port @Ref Direction
	 */
	public void AddBridge(Integer port, Direction direction) {
		// mPclService is non-null only while bound. This must be called after the service
		// connection has completed.
		mPclService.addDynamicBridgeLocal(port, Direction.toInteger(direction));
		delegate.IPclBridgeLogEntry("addDynamicBridgeLocal port " + port + " direction " + direction + "", moduleName, Severity.INFO);
	}

	private iPclBridge(
			Context ctx,
			String deviceAddress,
			DeviceType deviceType,
			Integer devicePort,
			Direction direction,
			Delegate delegate) {
		this.ctx = ctx;
		this.delegate = delegate;
		this.deviceAddress = deviceAddress;
		this.deviceType = deviceType;
		this.devicePort = devicePort;
		this.direction = direction;

		delegate.IPclBridgeLogEntry("Init iPCL Bridge for package " + this.ctx.getPackageName(), moduleName, Severity.INFO);

		// Only the first context ever given creates the shared PclUtilities. Later contexts do not
		// replace it.
		initPclUtil(ctx);
	}

	/**
	 * Starts the PclService
	 */
	public void Start() {
		// Companion activation comes before starting the service. If startPclService fails,
		// nothing is bound or registered and sConnecting stays false, so Start can be retried.
		if (!sConnecting) {
			activateUserDefinedTheCompanionDevice();

			if (startPclService()) {
				startedCtx = ctx;
				bindServiceConnection();
				registerStateReceiver();
				sConnecting = true;
			}
		}
	}

	/**
	 * Stop the current Bridge connection with the accessory
	 */
	public void Stop() {
		if (sConnecting) {		
			// Android keeps a service running while a BIND_AUTO_CREATE binding exists. It only
			// goes away once both stopService and unbindService have been done.
			stopPclService();
			unregisterStateReceiver();
			unbindServiceConnection();
			sConnecting = false;
		}
	}

	/**
	 * @return TRUE if PclService is started
	 */
	public static Boolean IsRunning() {
		return sConnecting;
	}

	/**
	 * @return TRUE if a device is connected with this PclService
	 */
	public static Boolean IsConnected() {
		if (!sConnecting) {
			sConnected = false;
		}
		return sConnected;
	}

	/**
	 ** Enable trace log on addon.
	 * @param enable
	 *            Boolean. Enables or disable the trace from the addon
	 */
	public void EnablePclLibTrace(Boolean enable) {
		enablePclLibTrace = enable;
	}

	private static PclUtilities initPclUtil(Context ctx) {
		if (sPclUtil == null) {
			// The file name must match the FILE_NAME extra passed to PclService in
			// startPclService.
			sPclUtil = new PclUtilities(ctx, ctx.getPackageName(), "pairing_addr.txt");
		}
		return sPclUtil;
	}

	private void activateUserDefinedTheCompanionDevice() {
		// A null address skips this step. onPclServiceStarted then picks the first available
		// device instead.
		if (deviceAddress != null) {
			delegate.IPclBridgeLogEntry("Activate " + this.deviceType +  " " + this.deviceAddress, moduleName, Severity.DEBUG);
			// Stays -1 when no branch calls an activation, e.g. a serial address without exactly
			// two fields. That case is logged as an error.
			int res = -1;
			switch (deviceType) {
			case Bluetooth:
				delegate.IPclBridgeLogEntry("Try to activate " + deviceAddress + " as Bluetoth device", moduleName, Severity.INFO);
				res = sPclUtil.ActivateCompanion(deviceAddress);
				break;

			case USB:
				delegate.IPclBridgeLogEntry("Try to activate " + deviceAddress + " as USB device", moduleName, Severity.INFO);
				res = sPclUtil.activateUsbCompanion(deviceAddress);
				break;

			case Serial:
				// A serial address is expected as exactly two space-separated fields, which are
				// passed separately. Any other field count skips activation.
				String[] deviceName = deviceAddress.toString().split(" ");

				if (deviceName.length == 2) {
					delegate.IPclBridgeLogEntry("Try to activate " + deviceName[0] + " " + deviceName[1] + " as serial device", moduleName, Severity.INFO);
					res = sPclUtil.activateSerialPortCompanion(deviceName[0], deviceName[1]);
				}
				break;
			}

			if (res == 0) {
				delegate.IPclBridgeLogEntry("Companion with " + deviceAddress + " activated", moduleName, Severity.INFO);
			} else {
				delegate.IPclBridgeLogEntry("Companion with " + deviceAddress + " does not activated", moduleName, Severity.ERROR);
			}
		}
	}

	private Boolean startPclService() {
		activeDevice = "";
		delegate.IPclBridgeLogEntry("startPclService for " + ctx.getPackageName(), moduleName, Severity.INFO);
		final Intent i = new Intent(ctx, PclService.class);
		i.putExtra("PACKAGE_NAME", ctx.getPackageName());
		i.putExtra("FILE_NAME", "pairing_addr.txt");
		i.putExtra("ENABLE_LOG", enablePclLibTrace);
		// startService returns null when the service cannot be found. Only a non-null name counts
		// as started.
		final ComponentName cmpName = ctx.startService(i);
		delegate.IPclBridgeLogEntry("startPclService with " + cmpName , moduleName, Severity.INFO);
		if (cmpName == null) {
			delegate.IPclBridgeLogEntry("PclService did not start ", moduleName, Severity.ERROR);
			return false;
		}
		return true;
	}

	private void stopPclService() {
		final Boolean srv = ctx.stopService(new Intent(ctx, PclService.class));
		delegate.IPclBridgeLogEntry("StoppedPclService " + srv, moduleName, Severity.DEBUG);
		activeDevice = "";
	}

	/**
	 * Runs from onServiceConnected on each (re)binding. It clears activeDevice before choosing a
	 * device again.
	 */
	protected void onPclServiceStarted() {
		Boolean firstAvailable = true;
		if (deviceAddress != null) {
			firstAvailable = false;
		}

		if (firstAvailable) {
			delegate.IPclBridgeLogEntry("onPclServiceStarted for first available device", moduleName, Severity.INFO);
		} else {
			delegate.IPclBridgeLogEntry("onPclServiceStarted for " + deviceType + ":" + deviceAddress, moduleName, Severity.INFO);
		}

		activeDevice = "";
		// With no address, transports are tried in the order Bluetooth, USB, serial. It stops at
		// the first companion that ends up activated.
		if (firstAvailable)	{
			if (!activateBluetoothDevice(firstAvailable))
				if (!activateUSBDevice(firstAvailable))
					activateSerialDevice(firstAvailable);
		} else	{
			switch (deviceType) {
			case Bluetooth:
				activateBluetoothDevice(firstAvailable);
				break;

			case USB:
				activateUSBDevice(firstAvailable);
				break;

			case Serial:
				activateSerialDevice(firstAvailable);
				break;
			}
		}
	}

	private Boolean activateBluetoothDevice(Boolean firstAvailable) {
		final Set<BluetoothCompanion> btComps = sPclUtil.GetPairedCompanions();

		delegate.IPclBridgeLogEntry("Try to activate BT device", moduleName, Severity.INFO);
		if (btComps == null || btComps.size() <= 0)	{
			// nothing detected
		} else {
			// In first-available mode, a companion that fails to activate is skipped and the next
			// one is tried. With an address, the first case-insensitive match decides the result
			// and no other companion is looked at.
			for (final Iterator<BluetoothCompanion> iterator = btComps.iterator(); iterator.hasNext(); ) {
				final BluetoothCompanion comp = iterator.next();
				delegate.IPclBridgeLogEntry("Bluetooth device is " + comp.getBluetoothDevice().getAddress() + " - " + comp.getBluetoothDevice().getName(), moduleName, Severity.INFO);
				if (firstAvailable)	{
					if (setActiveDevice(comp))
						return true;
				} else if (comp.getBluetoothDevice().getAddress().equalsIgnoreCase(deviceAddress))	{
					return setActiveDevice(comp);
				}
			}
		}

		// Also logged when paired devices exist but none matched or could be activated.
		delegate.IPclBridgeLogEntry("No BT device detected", moduleName, Severity.WARNING);
		return false;
	}

	private Boolean activateUSBDevice(Boolean firstAvailable) {
		final Set<UsbCompanion> usbCompanions = getUsbDevices(sPclUtil);

		delegate.IPclBridgeLogEntry("Try to activate USB device", moduleName, Severity.INFO);
		for (final Iterator<UsbCompanion> iterator = usbCompanions.iterator(); iterator.hasNext(); ) {
			final UsbCompanion comp = iterator.next();
			delegate.IPclBridgeLogEntry("USB device is " + comp.getName(), moduleName, Severity.INFO);
			if (firstAvailable)	{
				if (setActiveDevice(comp))
					return true;
			} else if (comp.getName().equalsIgnoreCase(deviceAddress))	{
				return setActiveDevice(comp);
			}
		}

		delegate.IPclBridgeLogEntry("No USB device detected", moduleName, Severity.WARNING);
		return false;
	}

	private Boolean activateSerialDevice(Boolean firstAvailable) {
		final Set<SerialPortCompanion> serialCompanions = getSerialDevices(sPclUtil);

		delegate.IPclBridgeLogEntry("Try to activate Serial device", moduleName, Severity.INFO);
		for (final Iterator<SerialPortCompanion> iterator = serialCompanions.iterator(); iterator.hasNext(); ) {
			final SerialPortCompanion comp = iterator.next();
			delegate.IPclBridgeLogEntry("Serial device is " +  comp.toString(), moduleName, Severity.INFO);
			if (firstAvailable)	{
				if (setActiveDevice(comp))
					return true;
			}
			else if (comp.getName().equalsIgnoreCase(deviceAddress)) {
				return setActiveDevice(comp);
			}
		}

		delegate.IPclBridgeLogEntry("No Serial device detected", moduleName, Severity.WARNING);
		return false;
	}

	/**
	 * activeDevice is only updated on success. Otherwise it keeps the "" set in
	 * onPclServiceStarted, and that value reaches the delegate callbacks.
	 */
	private Boolean setActiveDevice(BluetoothCompanion comp) {
		Boolean isActivated = comp.isActivated();
		if (isActivated) {
			delegate.IPclBridgeLogEntry("    BT Device is active", moduleName, Severity.INFO);
		} else {
			delegate.IPclBridgeLogEntry("    BT Device is not active, do activate the device", moduleName, Severity.INFO);
			if (comp.activate()) {
				delegate.IPclBridgeLogEntry("    BT Device activated", moduleName, Severity.INFO);
				isActivated = true;
			}
		}

		if (isActivated) {
			activeDevice = comp.getBluetoothDevice().getAddress();
		}
		
		return isActivated;
	}

	private Boolean setActiveDevice(UsbCompanion comp) {
		Boolean isActivated = comp.isActivated();
		if (isActivated) {
			delegate.IPclBridgeLogEntry("    USB Device is active", moduleName, Severity.INFO);
		} else {
			delegate.IPclBridgeLogEntry("    USB Device is not active, do activate the device", moduleName, Severity.INFO);
			if (comp.activate()) {
				delegate.IPclBridgeLogEntry("    USB Device activated", moduleName, Severity.INFO);
				isActivated = true;
			}
		}

		if (isActivated) {
			activeDevice = comp.getName();
		}

		return isActivated;
	}

	private Boolean setActiveDevice(SerialPortCompanion comp) {
		Boolean isActivated = comp.isActivated();
		if (isActivated) {
			delegate.IPclBridgeLogEntry("    Serial Device is active", moduleName, Severity.INFO);
		} else {
			delegate.IPclBridgeLogEntry("    Serial Device is not active, do activate the device", moduleName, Severity.INFO);
			if (comp.activate()) {
				delegate.IPclBridgeLogEntry("    Serial Device activated", moduleName, Severity.INFO);
				isActivated = true;
			}
		}

		if (isActivated) {
			activeDevice = comp.toString();
		}

		return isActivated;
	}

	private void onPclServiceStopped() {
		delegate.IPclBridgeLogEntry("onPclServiceStopped", moduleName, Severity.INFO);
		sConnected = false;

	}

	/**
	 * Only CONNECTED and DISCONNECTED change state. Any other value is just logged.
	 */
	private void onStateChange(String state) {
		delegate.IPclBridgeLogEntry("Device state changed to " + state, moduleName, Severity.INFO);
		if(state.equals("CONNECTED")) {
			// The dynamic bridge is added before the delegate is notified, so the port is set up
			// by the time BridgeDidOpenFor runs. This happens again on every CONNECTED.
			mPclService.addDynamicBridgeLocal(devicePort, Direction.toInteger(direction));
			delegate.IPclBridgeLogEntry("addDynamicBridgeLocal port " + devicePort + " direction " + direction , moduleName, Severity.INFO);
			delegate.BridgeDidOpenFor(activeDevice, devicePort);
			sConnected = true;
		} else if(state.equals("DISCONNECTED")) {
			delegate.BridgeDidClose(activeDevice);
			sConnected = false;
		}
	}

	class PclServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {

			// The cast holds because the service is bound in-process through an explicit Intent to
			// PclService.class.
			final PclService.LocalBinder binder = (PclService.LocalBinder) boundService;

			mPclService = binder.getService();

			// Now we can use our service data object
			onPclServiceStarted();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that Version and later calls stop using a service that is gone.
			// IsConnected then reports false.
			mPclService = null;
			onPclServiceStopped();
		}
	}

	private void bindServiceConnection() {
		if (!bounded) {
			// No bound yet, so create the connection
			serviceConnection = new PclServiceConnection();
			final Intent intent = new Intent(ctx, PclService.class);
			// bounded records whether binding succeeded. When it is false, unbindServiceConnection
			// skips unbindService.
			bounded = ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindServiceConnection() {
		if (bounded) {
			// Called only after a successful bind, since unbinding an unknown connection throws
			// IllegalArgumentException.
			startedCtx.unbindService(serviceConnection);
			bounded = false;
		}
	}


	private class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStateChange(intent.getStringExtra("state"));
		}
	}

	private void registerStateReceiver() {
		// At most one receiver is registered. The null check pairs with unregisterStateReceiver,
		// which sets it back to null.
		if (stateReceiver == null) {
			Log.d(moduleName, "subscribeForeStateReceiver");
			stateReceiver = new StateReceiver();
			final IntentFilter intentfilter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
			// From API 33 a runtime receiver can be marked RECEIVER_NOT_EXPORTED, so it only gets
			// broadcasts sent from this app, where PclService runs. Older releases have no such
			// flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(stateReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(stateReceiver, intentfilter);
			}
		}
	}

	private void unregisterStateReceiver() {
		if (stateReceiver != null) {
			Log.d(moduleName, "unsubscribeForeStateReceiver");
			startedCtx.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	/**
	 * Defines the delegate that should implement for receiving notifications state
	 */
	public static interface Delegate {
		/**
		 * Called when the connection with the device is opened
		 * 
		 * @param deviceId
		 *            Device address
		 * @param port
		 *            TCP port used to connect the device
		 */
		public void BridgeDidOpenFor(
				String deviceId,
				Integer port);

		/**
		 * Called when the connection with the device is closed
		 * 
		 * @param deviceId
		 *            Device address
		 */
		public void BridgeDidClose(String deviceId);
		
		public void IPclBridgeLogEntry(String msg, String program, Severity severity);
	}
	public enum Severity {
		ERROR,
		WARNING,
		INFO,
		DEBUG
	}

	/**
	 * Nature of device connection and expected device id
	 */
	public static enum DeviceType {
		Bluetooth,
		USB,
		Serial
	}
	
	/**
	 * Direction of port used by bridge
	 */
	public static enum Direction {
		ToDevice,
		FromDevice;

		static Direction fromInteger(int direction) {
			switch(direction) {
				case 0:
					return ToDevice;
				case 1:
					return FromDevice;
			}
			return ToDevice;
		}

		/**
		 * The integer codes are 0 for ToDevice and 1 for FromDevice, as passed to
		 * addDynamicBridgeLocal. fromInteger must use the same mapping and maps any other value to
		 * ToDevice.
		 */
		static int toInteger(Direction direction) {
			switch(direction) {
				case ToDevice:
					return 0;
				case FromDevice:
					return 1;
			}
			return 0;
		}
	}
}
