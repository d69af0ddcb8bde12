/*
 * Describes the MOBY3000 reader as a process-wide singleton that reports Bluetooth and USB support
 * but no audio jack, NFC or RKI. It hands out not-supported display and keypad controls. The
 * instance keeps whichever communication manager it was first built with until release() clears
 * it.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public class MOBY3000DeviceManager extends AbstractLandiEmvReader implements TransactionManager {

    /**
     * Shared instance; release() sets it back to null so the next getInstance call builds a fresh
     * manager.
     */
    private static DeviceManager instance;
    private MOBY3000DeviceManager(LandiCommunicationManager communicationManager) {
        landiCommunicationManager = communicationManager;
    }
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY3000DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }
    /**
     * If an instance already exists, the supplied commManager is ignored and the existing manager
     * is returned.
     */
    public static DeviceManager getInstance(LandiCommunicationManager commManager) {
        if (instance == null) {
            instance = new MOBY3000DeviceManager(commManager);
        }
        return instance;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // This model extends AbstractLandiEmvReader directly rather than the keypad-and-display
        // base, so both controls are the not-supported versions.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl( ) {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }

    @Override
    public boolean release() {
        // Cleared before the superclass release runs, so a later getInstance constructs a new
        // manager whatever that release returns.
        instance = null;
        return super.release();
    }

}
