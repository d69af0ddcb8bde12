/*
 * Describes the USB-only variant of the reader as a lazily built singleton around a Landi
 * communication manager, cleared again by release. Display and keypad calls return the inherited
 * not-supported controls. Of the interfaces, only USB is reported as available, and NFC is also
 * reported as supported, while Bluetooth and audio jack are not.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP45USBDeviceManager extends AbstractLandiEmvReader
{

	/**
	 * Null until either getInstance overload first runs and again after release; both overloads
	 * read and fill it.
	 */
	private static DeviceManager instance = null;

	private RP45USBDeviceManager(LandiCommunicationManager landiCommunicationManager)
	{
		this.landiCommunicationManager = landiCommunicationManager;
	}

	public static DeviceManager getInstance()
	{
		if (instance == null)
			instance = new RP45USBDeviceManager(new LandiCommunicationManager());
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
		return DeviceType.RP45USB;
	}

	/**
	 * Dropping the singleton first means a later getInstance creates a fresh manager rather than
	 * returning the released one.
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

	@Override
	protected boolean supportsBluetoothInterface()
	{
		return false;
	}

	/**
	 * Remote key injection is reported for any active communication type other than AudioJack.
	 */
	@Override
	protected boolean supportsRKI()
	{
		return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
	}

	/**
	 * An existing instance wins: the argument only takes effect when no singleton exists yet.
	 */
	public static DeviceManager getInstance(final LandiCommunicationManager landiCommunicationManager)
	{
		if (instance == null)
			instance = new RP45USBDeviceManager(landiCommunicationManager);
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
