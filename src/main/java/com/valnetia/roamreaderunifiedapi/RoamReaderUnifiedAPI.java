package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY5500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY6500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45USBDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * Entry point of the reader API: hands out the device manager of a reader model and holds the
 * API-wide setting of whether results are posted on the UI thread.
 */
public final class RoamReaderUnifiedAPI {

    private static volatile boolean postResponseOnUIThread = true;

    private RoamReaderUnifiedAPI() {
    }

    public static boolean postResponseOnUIThread() {
        return postResponseOnUIThread;
    }

    public static void setPostResponseOnUIThread(boolean post) {
        postResponseOnUIThread = post;
    }

    /**
     * The manager of the given model, or null for a model without one (RP450c, UNKNOWN).
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        return getDeviceManager(deviceType, null);
    }

    /**
     * As getDeviceManager(DeviceType); a manager created by this call uses the given
     * communication manager (null: its own).
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType, LandiCommunicationManager communicationManager) {
        if (deviceType == null) {
            return null;
        }
        boolean own = communicationManager == null;
        switch (deviceType) {
            case MOBY3000:
                return own ? MOBY3000DeviceManager.getInstance() : MOBY3000DeviceManager.getInstance(communicationManager);
            case MOBY5500:
                return own ? MOBY5500DeviceManager.getInstance() : MOBY5500DeviceManager.getInstance(communicationManager);
            case MOBY6500:
                return own ? MOBY6500DeviceManager.getInstance() : MOBY6500DeviceManager.getInstance(communicationManager);
            case MOBY8500:
                return own ? MOBY8500DeviceManager.getInstance() : MOBY8500DeviceManager.getInstance(communicationManager);
            case RP350x:
                return own ? RP350XDeviceManager.getInstance() : RP350XDeviceManager.getInstance(communicationManager);
            case RP45BT:
                return own ? RP45BTDeviceManager.getInstance() : RP45BTDeviceManager.getInstance(communicationManager);
            case RP45USB:
                return own ? RP45USBDeviceManager.getInstance() : RP45USBDeviceManager.getInstance(communicationManager);
            case RP750x:
                return own ? RP750XDeviceManager.getInstance() : RP750XDeviceManager.getInstance(communicationManager);
            default:
                return null;
        }
    }
}
