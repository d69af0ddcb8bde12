package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

/**
 * Link parameters found by an audio-jack calibration (or set for Bluetooth), used when the
 * device is opened.
 */
public class CalibrationParameters {

    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
