package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * How a link of one kind is opened: sets the channel on the connection info and asks the adapter
 * to open it.
 */
public interface ConnectionBehavior {
    void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo deviceConnectionInfo,
                 ConnectionCallback connectionCallback);
}
