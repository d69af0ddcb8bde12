/*
 * Watches USB attach and detach broadcasts and picks a device manager for an attached reader whose
 * vendor ID matches a fixed value. Initialization registers the receiver and also scans devices
 * already present. Each matching device goes through handleAttachedUsbDevice, which tries the USB
 * product name first and otherwise opens a connection and reads the reader version through the two
 * inner callbacks. A type found in preferredDeviceTypes goes to updateDeviceManager; any other
 * outcome closes the connection with a reason.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiDeviceStatus;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBAutoDetectDeviceManager extends AutoDetectDeviceManager
{

	private static final String logTag = USBAutoDetectDeviceManager.class.getSimpleName();
	/**
	 * Types this manager can detect; isCommunicationTypeSupportedByPreferredDevices checks the
	 * preferences against this list.
	 */
	private static final List<DeviceType> supportedDeviceTypes = Arrays.asList(DeviceType.RP450c, DeviceType.RP45BT, DeviceType.RP45USB, DeviceType.RP750x,
			DeviceType.MOBY3000, DeviceType.MOBY8500, DeviceType.MOBY5500, DeviceType.MOBY6500);
	/**
	 * Per-type substrings searched in the upper-cased USB product name before falling back to
	 * reading the version; wrapped unmodifiable once the static block has filled it.
	 */
	private static Map<DeviceType, String[]> productNameKeywords = new HashMap<DeviceType, String[]>();

	static
	{
		// Initialize product name keywords
		productNameKeywords.put(DeviceType.RP750x, new String[] { "RP75XX" });
		productNameKeywords.put(DeviceType.MOBY8500, new String[] { "MOBX5XX", "MOB85" });

		// Make the map unmodifiable
		productNameKeywords = Collections.unmodifiableMap(productNameKeywords);
	}

	private Context context;
	private UsbAttachmentReceiver usbReceiver = new UsbAttachmentReceiver();
	/**
	 * Replaced for each attached device and read at call time by the close calls, so once release
	 * sets it to null, later closes pass null instead.
	 */
	private ConnectionCallback connectionCallback;

	public USBAutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes)
	{
		super(preferredDeviceTypes);
	}

	/**
	 * Opens the connection with the forced-user-mode USB behavior and the current
	 * connectionCallback, whose onOpenSuccess then sends ReadVersion; connectionCallback must
	 * already be set, as handleAttachedUsbDevice does.
	 */
	protected void determineDeviceType(final Device device)
	{
		final DeviceConnectionInfo connectionInfo = new DeviceConnectionInfo(device, null);
		landiCommunicationManager.open(connectionInfo, new USBForcedUserModeConnectionBehavior(), connectionCallback);
	}

	/**
	 * Order matters: the receiver is removed from any earlier context before the field is
	 * replaced, the base initializes before any detection starts, then the receiver is registered
	 * and present devices are scanned. The base result is returned whatever the scan finds.
	 */
	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler)
	{
		if (this.context != null) {
			unregisterUsbReceiver(this.context, usbReceiver);
		}
		this.context = context;

		boolean result = super.initialize(context, deviceStatusHandler);
		registerUsbAttachmentMonitor(this.context, usbReceiver);
		checkAlreadyAttachedDevices(this.context);

		return result;
	}

	/**
	 * True only if every preferred type is in supportedDeviceTypes; an empty preference list
	 * returns true.
	 */
	@Override
	public boolean isCommunicationTypeSupportedByPreferredDevices()
	{
		for (final DeviceType deviceType : preferredDeviceTypes)
		{
			if (!supportedDeviceTypes.contains(deviceType))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Unregisters the receiver and, when no device manager was chosen, closes the connection
	 * detection left open, then releases the base synchronously.
	 */
	@Override
	public boolean release()
	{
		// Set the callback to null before releasing.
		connectionCallback = null;

		unregisterUsbReceiver(context, usbReceiver);
		if (shouldCloseDevice())
		{
			LogUtils.write(logTag, "Closing device because currentDeviceManager is null");
			landiCommunicationManager.close(null, null);
		}

		return super.release();
	}

	/**
	 * This and the next two overloads ignore calibration, delay and timeout arguments and all end
	 * in initialize(context, deviceStatusHandler).
	 */
	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParameters)
	{
		return initialize(context, deviceStatusHandler);
	}

	@Override
	public boolean initialize(Context context, boolean noDelay, DeviceStatusHandler deviceStatusHandler)
	{
		return initialize(context, deviceStatusHandler);
	}

	@Override
	public boolean initialize(Context context, boolean noDelay, int connectionTimeout, DeviceStatusHandler deviceStatusHandler)
	{
		return initialize(context, deviceStatusHandler);
	}

	/**
	 * Tells the pairing callback it is not supported before initializing; noDelay is unboxed, so
	 * it must be non-null.
	 */
	@Override
	public boolean initialize(Context context, Boolean noDelay, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback)
	{
		ledPairingCallback.notSupported();
		return initialize(context, noDelay.booleanValue(), deviceStatusHandler);
	}

	/**
	 * Unlike release(), when a detection connection must be closed, the base release and its
	 * handler run only from onClose, after the connection reports closed; otherwise the base
	 * release runs at once.
	 */
	@Override
	public void release(ReleaseHandler releaseHandler)
	{
		// Set the callback to null before releasing.
		connectionCallback = null;

		unregisterUsbReceiver(context, usbReceiver);
		if (shouldCloseDevice())
		{
			LogUtils.write(logTag, "Closing device because currentDeviceManager is null");
			landiCommunicationManager.close(null, new ConnectionCallback()
			{

				@Override
				public void onOpenSuccess()
				{
				}

				@Override
				public void onOpenError(LandiDeviceStatus status)
				{
				}

				@Override
				public void onClose(String reason)
				{
					LogUtils.write(logTag, "release::onClose");
					USBAutoDetectDeviceManager.super.release(releaseHandler);
				}
			});
		}
		else
		{
			super.release(releaseHandler);
		}

	}

	/**
	 * Because the exception is swallowed, release and repeated initialize can call this even with
	 * a null context or before any registration.
	 */
	private void unregisterUsbReceiver(Context context, BroadcastReceiver usbReceiver)
	{
		try
		{
			context.unregisterReceiver(usbReceiver);
		}
		catch (Exception e)
		{
			// Receiver was not registered
		}
	}

	/**
	 * True only while no device manager has been chosen yet the communication manager is still
	 * connected.
	 */
	private boolean shouldCloseDevice()
	{
		return currentDeviceManager == null && landiCommunicationManager.isConnected();
	}

	/**
	 * Matches on vendor ID alone; a null device is rejected.
	 */
	private boolean isLandiUsbDevice(UsbDevice usbDevice)
	{
		return usbDevice != null && 9969 == usbDevice.getVendorId();
	}

	/**
	 * Returns UNKNOWN when the product name is null, empty or matches no keyword. Matching is a
	 * case-insensitive substring test: "x-mob8501" upper-cases to "X-MOB8501", contains "MOB85"
	 * and yields MOBY8500. The break leaves only the inner loop, so if keywords of two types
	 * match, the type visited later in map order wins.
	 */
	private DeviceType detectDeviceType(UsbDevice usbDevice)
	{
		DeviceType deviceType = DeviceType.UNKNOWN;
		if (usbDevice != null && !TextUtils.isEmpty(usbDevice.getProductName()))
		{
			final String productName = usbDevice.getProductName().toUpperCase();
			LogUtils.write(logTag, "UsbDevice::productName::" + productName);

			for (final Map.Entry<DeviceType, String[]> entry : productNameKeywords.entrySet())
			{
				for (String keyword : entry.getValue())
				{
					if (productName.contains(keyword.toUpperCase()))
					{
						deviceType = entry.getKey();
						LogUtils.write(logTag, "Detected DeviceType::" + deviceType);
						break;
					}
				}
			}
		}

		return deviceType;
	}

	/**
	 * Handles the ReadVersion reply for one device; the stored device is what onSuccess hands to
	 * updateDeviceManager.
	 */
	private class InternalCommandCallback implements CommandCallback
	{

		private Device device;

		public InternalCommandCallback(Device device)
		{
			this.device = device;
		}

		@Override
		public void onCommandSent(Command command, String message)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onCommandSent");
		}

		/**
		 * A timeout is only logged, so no status is posted and isDetectionInProgress keeps its
		 * value.
		 */
		@Override
		public void onCommandTimeout(Command command, String message)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onCommandTimeout");
		}

		@Override
		public void onError(final Command command, final ErrorCode errorCode, final String message, final byte[] response)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onError::code" + errorCode + "::message::" + message);
			postDeviceStatusOnUiThread(statusHandler, false, message);
		}

		@Override
		public void onProgress(Command command, ProgressMessage message, String data)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onProgress::message" + message);

		}

		/**
		 * Each failing case closes with its own reason through connectionCallback, whose onClose
		 * posts a failed status. isDetectionInProgress is cleared only once a known type is found,
		 * and only a preferred type ends with a success status.
		 */
		@Override
		public void onSuccess(Command command, byte[] response)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onSuccess");

			final ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) LandiResponseParser.
					parseReaderVersion(response).get(Parameter.ReaderVersionInfo);
			DeviceType deviceType;
			if (readerVersionInfo != null)
			{
				final String hardwareType = readerVersionInfo.getHardwareType();
				deviceType = DeviceType.getDeviceType(hardwareType);
				LogUtils.write(logTag, "Detected DeviceType::" + deviceType + "::HardwareType::" + hardwareType);

				if (deviceType != DeviceType.UNKNOWN)
				{
					// An RP45BT without a Bluetooth MAC address is treated as RP45USB
					if (deviceType == DeviceType.RP45BT && TextUtils.isEmpty(readerVersionInfo.getBluetoothMacAddress()))
					{
						deviceType = DeviceType.RP45USB;
					}

					isDetectionInProgress = false;
					if (preferredDeviceTypes.contains(deviceType))
					{
						updateDeviceManager(device, deviceType);
						postDeviceStatusOnUiThread(statusHandler, true, null);
					}
					else
					{
						landiCommunicationManager.close("Non-preferred device attached", connectionCallback);
					}
				}
				else
				{
					landiCommunicationManager.close("Unknown device attached", connectionCallback);
				}

			}
			else
			{
				landiCommunicationManager.close("Unable to determine type of device attached", connectionCallback);
			}
		}

		@Override
		public void onSuspended(Command command)
		{
			LogUtils.write(logTag, "InternalCommandCallback::onSuspended");

		}

	}

	/**
	 * Sends the version query once the connection opens, and turns open errors and closes into
	 * failed statuses that carry the reason.
	 */
	private class InternalConnectionCallback implements ConnectionCallback
	{

		private Device device;

		public InternalConnectionCallback(Device device)
		{
			this.device = device;
		}

		@Override
		public void onClose(String reason)
		{
			LogUtils.write(logTag, "InternalUSBConnectionCallback::onClose");
			postDeviceStatusOnUiThread(statusHandler, false, reason);

		}

		@Override
		public void onOpenError(LandiDeviceStatus status)
		{
			LogUtils.write(logTag, "InternalUSBConnectionCallback::onOpenError");
			postDeviceStatusOnUiThread(statusHandler, false, status.toString());
		}

		@Override
		public void onOpenSuccess()
		{
			LogUtils.write(logTag, "InternalUSBConnectionCallback::onOpenSuccess");

			LogUtils.write(logTag, "Sending ReadVersion command");
			landiCommunicationManager.execute(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), 10000, new InternalCommandCallback(device));
		}

	};

	/**
	 * Only devices passing the vendor check start or stop detection; all other USB events are
	 * logged and dropped.
	 */
	private final class UsbAttachmentReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			final String action = intent.getAction();
			final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			switch (action)
			{
				case UsbManager.ACTION_USB_DEVICE_ATTACHED:
					LogUtils.write(logTag, "USB device is attached");
					if (isLandiUsbDevice(usbDevice))
					{
						postOnDetectionStarted();
						handleAttachedUsbDevice(usbDevice);
					}

					break;
				case UsbManager.ACTION_USB_DEVICE_DETACHED:
					LogUtils.write(logTag, "USB device is detached");
					if (isLandiUsbDevice(usbDevice))
					{
						postOnDetectionStopped();
					}
					break;
				default:
			}

		}

	}

	/**
	 * Unregisters first so that a repeat call leaves a single registration; does nothing if either
	 * argument is null.
	 */
	private void registerUsbAttachmentMonitor(final Context context, final BroadcastReceiver usbReceiver)
	{
		LogUtils.write(logTag, "registerUSBAttachmentMonitor");
		if ((context != null) && (usbReceiver != null))
		{
			unregisterUsbReceiver(context, usbReceiver);
			IntentFilter usbFilter = new IntentFilter();
			usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			context.registerReceiver(usbReceiver, usbFilter);
		}
	}

	/**
	 * Posts detection started once if any USB device is present, then handles each matching
	 * device, while every non-matching device posts its own failed status. With two matching
	 * devices, the second replaces the connectionCallback set by the first.
	 */
	private void checkAlreadyAttachedDevices(final Context context)
	{
		final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		if (deviceList.size() > 0)
		{
			// Start detection
			postOnDetectionStarted();
			for (UsbDevice usbDevice : deviceList.values())
			{
				if (isLandiUsbDevice(usbDevice))
				{
					LogUtils.write(logTag, "USB device was already attached");
					handleAttachedUsbDevice(usbDevice);
				}
				else
				{
					postDeviceStatusOnUiThread(statusHandler, false, "Unsupported device attached");
				}
			}
		}
	}

	/**
	 * The device starts as UNKNOWN, and a fresh connection callback is stored before either path
	 * because both may close through it.
	 */
	private void handleAttachedUsbDevice(final UsbDevice usbDevice)
	{
		final Device device = Device.newUsbDeviceInstance(DeviceType.UNKNOWN, usbDevice);
		final DeviceType deviceType = detectDeviceType(usbDevice);

		connectionCallback = new InternalConnectionCallback(device);

		// No keyword matched, so the type comes from the connection-based version query instead.
		if (deviceType == DeviceType.UNKNOWN)
		{
			determineDeviceType(device);
		}
		else
		{
			LogUtils.write(logTag, "Detected device type from UsbDevice");
			isDetectionInProgress = false;

			if (preferredDeviceTypes.contains(deviceType))
			{
				// Wait before initializing the device manager
				try
				{
					// Blocks the calling thread for 2000 ms before the chosen manager is set up
					// and initialized with this context and status handler.
					Thread.sleep(2000L);
				}
				catch (InterruptedException e)
				{
					LogUtils.write(logTag, e);
				}
				updateDeviceManager(device, deviceType);
				currentDeviceManager.initialize(context, statusHandler);
			}
			else
			{
				// Unlike the version-query path, this also posts detection stopped right after
				// closing.
				landiCommunicationManager.close("Non-preferred device attached", connectionCallback);
				postOnDetectionStopped();
			}
		}
	}

}
