/*
 * Represents one card reader model as a process-wide singleton that wraps a Landi communication
 * manager. Either getInstance overload builds it lazily, and release clears it again. Display and
 * keypad requests return the inherited not-supported controls. USB, Bluetooth and NFC are reported
 * as available and the audio jack as not.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP45BTDeviceManager extends AbstractLandiEmvReader
{

	/**
	 * Shared by both getInstance overloads; null until the first call and null again after
	 * release.
	 */
	private static DeviceManager instance = null;

	private RP45BTDeviceManager(LandiCommunicationManager landiCommunicationManager)
	{
		this.landiCommunicationManager = landiCommunicationManager;
	}

	public static DeviceManager getInstance()
	{
		if (instance == null)
			instance = new RP45BTDeviceManager(new LandiCommunicationManager());
		return instance;
	}

	@Override
	public DisplayControl getDisplayControl()
	{
		return getNotSupportedDisplayControl();
	}

	@Override
	public KeyPadControl getKeypadControl()
	{
		return getNotSupportedKeyPadControl();
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.RP45BT;
	}

	/**
	 * Clears the singleton before the inherited release runs, so the next getInstance builds a new
	 * manager, and the no-argument overload also builds a new communication manager.
	 */
	@Override
	public boolean release()
	{
		instance = null;
		return super.release();
	}

	@Override
	protected boolean supportsAudioJackInterface()
	{
		return false;
	}

	/**
	 * True for every active communication type except AudioJack.
	 */
	@Override
	protected boolean supportsRKI()
	{
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	@Override
	protected boolean supportsBluetoothInterface()
	{
		return true;
	}

	/**
	 * The manager passed in is used only when no instance exists; otherwise it is ignored and the
	 * existing singleton is returned unchanged.
	 */
	public static DeviceManager getInstance(final LandiCommunicationManager landiCommunicationManager)
	{
		if (instance == null)
			instance = new RP45BTDeviceManager(landiCommunicationManager);
		return instance;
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
