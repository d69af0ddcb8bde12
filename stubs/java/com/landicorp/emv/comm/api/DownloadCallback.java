/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: progress and outcome of a firmware download.
 */
package com.landicorp.emv.comm.api;

public interface DownloadCallback {
    void onDownloadProgress(int completed, int total);

    void onDownloadComplete();

    void onDownloadError(int errorCode);
}
