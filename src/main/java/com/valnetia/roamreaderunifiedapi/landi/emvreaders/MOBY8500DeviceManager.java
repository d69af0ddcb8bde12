/*
 * Singleton manager for the MOBY8500 reader, built on
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay. It adds a system language change command and
 * makes RKI support depend on how the active device is connected. As in the other managers, both
 * getInstance overloads share one static instance that release clears.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommand;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * This class is used for business logic specific to Moby8500
 */

final public class MOBY8500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
    /**
     * Shared by both getInstance overloads and cleared in release.
     */
    private static DeviceManager instance;

    private MOBY8500DeviceManager(LandiCommunicationManager landiCommunicationManager) {
        this.landiCommunicationManager = landiCommunicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY8500DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public void changeSystemLanguage(final LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        // The language's command text is placed between a fixed prefix and a trailing "00"; for
        // example, a language returning "02" gives "FF8903010102" followed by "00". The reply goes
        // to the response handler through LandiReader.LandiCommandCallback with the shared
        // mTimeout.
        String command = String.format("FF89030101%s00", languageCode.getSystemLanguageCommand());

        new LandiCommand(Command.ChangeSystemLanguage, command, mTimeout)
                .execute(landiCommunicationManager, new LandiReader.LandiCommandCallback(deviceResponseHandler));
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY8500;
    }

    @Override
    public boolean release() {
        // Cleared before the base release so the next getInstance builds a new manager.
        instance = null;
        return super.release();
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // Checked on each call against the currently activated device: false only when it is
        // connected through the audio jack, and true for any other value.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    /**
     * The argument is used only when no instance exists yet.
     */
    public static DeviceManager getInstance(LandiCommunicationManager landiCommunicationManager) {
        if (instance == null) {
            instance = new MOBY8500DeviceManager(landiCommunicationManager);
        }
        return instance;
    }
}
