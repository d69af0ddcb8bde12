/*
 * Callbacks for a file sharing server's lifecycle and a file download, with progress arriving as
 * an int.
 */
package com.fenterio.terminal.ingenico.tms;

public interface IngenicoPclFileSharingServerListener {
    void onError();
    void onFileDownloadStarted();
    void onFileDownloadStatus(int value);
    void onFileDownloaded();
    void onReadyToShareFile();
    void onStarted();
    void onStopped();
}
