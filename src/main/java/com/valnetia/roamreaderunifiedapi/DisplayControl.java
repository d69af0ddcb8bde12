/*
 * This interface covers the reader's display; BaseDeviceManager.getNotSupportedDisplayControl
 * answers each of its calls with NOT_SUPPORTED_BY_READER.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

/**
 * The reader's display.
 */
public interface DisplayControl {
    void clearDisplay(DeviceResponseHandler handler);

    void enableBackLight(boolean enable, DeviceResponseHandler handler);

    void returnToHomeScreen(DeviceResponseHandler handler);

    void showMenuOptions(String title, List<String> options, DisplayTextCharset charset, DeviceResponseHandler handler);

    /**
     * Row and column are boxed Integers, so either can be passed as null.
     */
    void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler);
}
