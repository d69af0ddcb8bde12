/*
 * Singleton manager for the MOBY6500 reader. All behavior comes from
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay; this class only supplies the device type and
 * capability flags (USB, Bluetooth, NFC and RKI on, audio jack off). Both getInstance overloads
 * share one static instance, and release clears it so the next call builds a fresh manager.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * This class is used for business logic specific to Moby6500
 */

final public class MOBY6500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
    /**
     * Shared by both getInstance overloads and reset to null in release.
     */
    private static DeviceManager instance;

    private MOBY6500DeviceManager(LandiCommunicationManager landiCommunicationManager) {
        this.landiCommunicationManager = landiCommunicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY6500DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY6500;
    }

    @Override
    public boolean release() {
        // Cleared before the base release so getInstance cannot hand back the released manager.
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
        return true;
    }

    /**
     * The given communication manager takes effect only when no instance exists yet; otherwise the
     * existing manager is returned unchanged.
     */
    public static DeviceManager getInstance(LandiCommunicationManager landiCommunicationManager) {
        if (instance == null) {
            instance = new MOBY6500DeviceManager(landiCommunicationManager);
        }
        return instance;
    }
}
