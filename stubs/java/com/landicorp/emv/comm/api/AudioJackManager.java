/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: the audio-jack channel. The vendor's audio modem that talks to a reader through
 * the headset socket isn't rebuilt here, so an audio-jack reader can't be opened: openDevice
 * answers -1 (open failed), an exchange answers -2 (not connected) and a calibration ends with
 * -1 (failed).
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioJackManager extends CommunicationManagerBase {

    private static AudioJackManager instance;

    private CommunicationCallBack callBack;

    private AudioJackManager() {
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        return instance;
    }

    /** Gives up the audio input and output (nothing is held here). */
    public void closeAudioResource() {
    }

    @Override
    public int openDevice(String info) {
        return -1;
    }

    @Override
    public int openDevice(String info, CommParameter param) {
        return -1;
    }

    @Override
    public int openDevice(String info, CommunicationCallBack callback) {
        return -1;
    }

    @Override
    public int openDevice(String info, CommunicationCallBack callback, CommunicationMode mode) {
        return -1;
    }

    @Override
    public int openDevice(String info, CommParameter param, CommunicationCallBack callback, CommunicationMode mode) {
        return -1;
    }

    @Override
    public int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback) {
        return -1;
    }

    @Override
    public int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callback, CommunicationMode mode) {
        return -1;
    }

    @Override
    public int exchangeData(List<Byte> sendData, long timeout) {
        return -2;
    }

    @Override
    public int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callback) {
        return -2;
    }

    @Override
    public int cancelExchange() {
        return -1;
    }

    @Override
    public boolean calibrateCommParameter(String info, CalibrateParamCallback callback) {
        callback.onComplete(-1, null);
        return false;
    }

    @Override
    public void stopCalibrate() {
    }

    @Override
    public void breakOpenProcess() {
    }

    @Override
    public void closeDevice() {
    }

    @Override
    public void closeResource() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return new ArrayList<DeviceInfo>();
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return callBack;
    }

    @Override
    public void setCallBack(CommunicationCallBack callback) {
        callBack = callback;
    }

    @Override
    public int getCommunicationMode() {
        return 1;
    }

    /** -6: the device isn't open. */
    @Override
    public void downLoad(String fileName, DownloadCallback callback) {
        callback.onDownloadError(-6);
    }

    @Override
    public void newDownload(String fileName, DownloadCallback callback) {
        downLoad(fileName, callback);
    }

    @Override
    public void cancelDownload() {
    }
}
