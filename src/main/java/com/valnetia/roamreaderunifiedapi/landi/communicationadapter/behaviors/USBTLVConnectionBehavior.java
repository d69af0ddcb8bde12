/*
 * Marks the connection info for the USB TLV channel, then opens the adapter with that same info
 * object. The forced user-mode behavior extends this class without overriding connect, so it opens
 * the link exactly this way.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Opens the link over USB in TLV framing.
 */
public class USBTLVConnectionBehavior implements ConnectionBehavior {

    @Override
    public void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo deviceConnectionInfo,
                        ConnectionCallback connectionCallback) {
        deviceConnectionInfo.setCommunicationChannel(DeviceConnectionInfo.USB_TLV);
        adapter.open(deviceConnectionInfo, connectionCallback);
    }
}
