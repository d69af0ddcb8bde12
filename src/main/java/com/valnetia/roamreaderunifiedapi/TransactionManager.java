/*
 * This interface lists reader commands used during a card transaction. Most methods end with a
 * DeviceResponseHandler that receives the outcome. The methods without one (cancelLastCommand,
 * setCommandTimeout, the five setExpected*DOL setters and stopWaitingForMagneticCardSwipe) return
 * void and report nothing back.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.EstateManagerCommand;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reader commands of a card transaction.
 */
public interface TransactionManager {
    /**
     * There is no handler, so the caller gets no result for the cancel through this interface.
     */
    void cancelLastCommand();

    void generateBeep(DeviceResponseHandler responseHandler);

    void getCardInsertionStatus(DeviceResponseHandler deviceResponseHandler);

    void getCardPresenceInRFFieldStatus(DeviceResponseHandler deviceResponseHandler);

    void getVasDataForMerchant(Integer merchantIndex, DeviceResponseHandler deviceResponseHandler);

    void retrieveKSN(DeviceResponseHandler deviceResponseHandler);

    /**
     * This overload adds a boxed Integer key location flag to the plain form above.
     */
    void retrieveKSN(Integer deviceKeyLocationFlag, DeviceResponseHandler deviceResponseHandler);

    /**
     * The command is given as a map keyed by Parameter, the same key type as the response maps,
     * such as the error map BaseDeviceManager builds.
     */
    void sendCommand(Map<Parameter,Object> dataObjects, DeviceResponseHandler deviceResponseHandler);

    /**
     * The raw command is a single String, passed with no Parameter keys.
     */
    void sendRawcommand(String command, DeviceResponseHandler deviceResponseHandler);

    /**
     * The timeout is a boxed Integer and there is no handler, so the setter gives no confirmation.
     */
    void setCommandTimeout(Integer timeout);

    /**
     * The five setExpected*DOL setters match ConfigurationManager's set*DOL commands by name and
     * list type, but take no handler.
     */
    void setExpectedAmountDOL(List<Parameter> dataObjectList);

    void setExpectedContactlessOnlineDOL(List<Parameter> dataObjectList);

    void setExpectedContactlessResponseDOL(List<Parameter> dataObjectList);

    void setExpectedOnlineDOL(List<Parameter> dataObjectList);

    void setExpectedResponseDOL(List<Parameter> dataObjectList);

    /**
     * The timeout is given in seconds, followed by three boxed Booleans, one each for a card
     * swipe, a chip insertion and a key press.
     */
    void startVas(Integer timeoutInSeconds, Boolean canMagneticSwipeEventThatInteruptVASInDualMode, Boolean canChipCardInsertedEventThatInteruptVASInDualMode, Boolean canKeyPressEventThatInteruptVASInDualMode, DeviceResponseHandler deviceResponseHandler);

    /**
     * There is no handler here; it is the stop counterpart of waitForMagneticCardSwipe below.
     */
    void stopWaitingForMagneticCardSwipe();

    /**
     * The timeout is given in seconds as a boxed Integer.
     */
    void waitForCardRemoval(Integer timeoutInSeconds, DeviceResponseHandler deviceResponseHandler);

    void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler);
}
