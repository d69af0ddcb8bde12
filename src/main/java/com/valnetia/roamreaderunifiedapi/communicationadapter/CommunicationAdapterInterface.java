/*
 * Declares the transport contract: open and close report through a ConnectionCallback, while
 * execute, triggerRki and updateFirmware report through a CommandCallback, and updateFirmware
 * takes both. Calibration reports through a CalibrationListener and is ended with stopCalibration.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * The transport under the reader commands: opens and closes the link, sends command frames and
 * reports their results.
 */
public interface CommunicationAdapterInterface {
    /**
     * Of the cancel methods, only this one returns a value, a boolean; cancelFirmwareUpdate and
     * cancelOpen return nothing.
     */
    boolean cancelExecute();

    void cancelFirmwareUpdate();

    void cancelOpen();

    void close(String message, ConnectionCallback connectionCallback);

    /**
     * Returns nothing, so any outcome has to come back through commandCallback, whose methods all
     * take a Command.
     */
    void execute(Command command, String commandString, int timeout, CommandCallback commandCallback);

    CommunicationType getActiveCommunicationType();

    boolean isConnected();

    void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback);

    void startCalibration(CalibrationListener calibrationListener);

    void stopCalibration();

    void triggerRki(String vendor, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback);

    void updateFirmware(String path, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback,
                        ConnectionCallback connectionCallback);
}
