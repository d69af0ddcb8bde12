/*
 * Reports link events: a failed open carries a LandiDeviceStatus, a close carries reason text.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiDeviceStatus;

/**
 * Events of the reader link.
 */
public interface ConnectionCallback {
    void onOpenSuccess();

    void onOpenError(LandiDeviceStatus status);

    void onClose(String reason);
}
