/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: the audio-jack channel. The vendor's audio modem that talks to a reader through
 * the headset socket isn't rebuilt here: only an attached SimulatedReader can be opened (else
 * openDevice answers -1, open failed), each command exchanged with it is answered on a thread of
 * its own; while none is open an exchange answers -2 (not connected). A calibration ends with -1
 * (failed).
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import com.landicorp.usb.manager.SimulatedReader;

import java.util.ArrayList;
import java.util.List;

public class AudioJackManager extends CommunicationManagerBase {

    private static AudioJackManager instance;

    private CommunicationCallBack callBack;
    private volatile boolean open;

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
        open = SimulatedReader.attached() != null;
        return open ? 0 : -1;
    }

    @Override
    public int openDevice(String info, CommParameter param, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(info, callback, mode);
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
        SimulatedReader reader = SimulatedReader.attached();
        if (!open || reader == null) {
            return -2;
        }
        byte[] command = new byte[sendData.size()];
        for (int i = 0; i < command.length; i++) {
            command[i] = sendData.get(i);
        }
        callback.onSendOK();
        reader.answerLater(command, callback::onReceive);
        return 0;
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
        open = false;
    }

    @Override
    public void closeResource() {
    }

    @Override
    public boolean isConnected() {
        return open;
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
