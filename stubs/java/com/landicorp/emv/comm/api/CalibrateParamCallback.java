/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: progress and result of an audio-jack link calibration.
 */
package com.landicorp.emv.comm.api;

public interface CalibrateParamCallback {
    void onProgress(double progress);

    void onInformation(String information);

    void onComplete(int result, CommParameter parameter);
}
