/*
 * Describes a reader model with keypad and display, inheriting those controls from its Bluetooth
 * base class, and kept as a singleton that release clears. Its support flags report audio jack,
 * Bluetooth, USB and NFC as available. Because the audio jack is supported here, the AudioJack
 * check in supportsRKI can actually turn remote key injection off.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay
{

	/**
	 * Filled lazily by either getInstance overload and reset to null by release.
	 */
	private static DeviceManager instance = null;

	private RP750XDeviceManager(final LandiCommunicationManager landiCommunicationManager)
	{
		this.landiCommunicationManager = landiCommunicationManager;
	}

	public static DeviceManager getInstance()
	{
		if (instance == null)
			instance = new RP750XDeviceManager(new LandiCommunicationManager());
		return instance;
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.RP750x;
	}

	/**
	 * Clears the singleton before the base release, so the next getInstance constructs a new
	 * manager.
	 */
	@Override
	public boolean release()
	{
		instance = null;
		return super.release();
	}

	/**
	 * False only while the active communication type is AudioJack.
	 */
	@Override
	protected boolean supportsRKI()
	{
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * The supplied manager is ignored whenever a singleton already exists.
	 */
	public static DeviceManager getInstance(final LandiCommunicationManager landiCommunicationManager)
	{
		if (instance == null)
			instance = new RP750XDeviceManager(landiCommunicationManager);
		return instance;
	}

	@Override
	protected boolean supportsAudioJackInterface()
	{
		return true;
	}

	@Override
	protected boolean supportsBluetoothInterface()
	{
		return true;
	}

	@Override
	protected boolean supportsNFC()
	{
		return true;
	}

	@Override
	protected boolean supportsUSBInterface()
	{
		return true;
	}

}
