/*
 * Stand-in for the reader vendor's firmware download library (com.landicorp.download), which
 * can't be had. It sends the firmware file to the open reader in blocks of 1024 bytes, each as
 * one exchange that the reader answers before the next block goes, and reports progress in
 * blocks. Error codes: -4 file missing or unreadable, -6 reader not open, -8 no answer to a
 * block, -11 link lost, -14 cancelled.
 */
package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class download {

    static final int BLOCK_SIZE = 1024;
    private static final int BLOCK_TIMEOUT_MILLIS = 10000;

    private volatile boolean cancelled;

    public void cancelDownload() {
        cancelled = true;
    }

    public void downLoad(final CommunicationManagerBase manager, String path, final DownloadCallback callback, boolean isUsb) {
        cancelled = false;
        final byte[] firmware;
        try {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                callback.onDownloadError(-4);
                return;
            }
            firmware = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            callback.onDownloadError(-4);
            return;
        }
        if (!manager.isConnected()) {
            callback.onDownloadError(-6);
            return;
        }
        final int total = (firmware.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        sendBlock(manager, firmware, 0, total, callback);
    }

    private void sendBlock(final CommunicationManagerBase manager, final byte[] firmware, final int block, final int total,
                           final DownloadCallback callback) {
        if (cancelled) {
            callback.onDownloadError(-14);
            return;
        }
        if (block >= total) {
            callback.onDownloadComplete();
            return;
        }
        int from = block * BLOCK_SIZE;
        int to = Math.min(firmware.length, from + BLOCK_SIZE);
        List<Byte> data = new ArrayList<Byte>(to - from);
        for (int i = from; i < to; i++) {
            data.add(firmware[i]);
        }
        int result = manager.exchangeData(data, BLOCK_TIMEOUT_MILLIS, new CommunicationCallBack() {
            @Override
            public void onSendOK() {
            }

            @Override
            public void onReceive(byte[] reply) {
                callback.onDownloadProgress(block + 1, total);
                sendBlock(manager, firmware, block + 1, total, callback);
            }

            @Override
            public void onProgress(byte[] progress) {
            }

            @Override
            public void onTimeout() {
                callback.onDownloadError(-8);
            }

            @Override
            public void onError(int code, String message) {
                callback.onDownloadError(cancelled ? -14 : -11);
            }
        });
        if (result != 0) {
            callback.onDownloadError(-6);
        }
    }
}
