/*
 * Callbacks for the file activation result, with no details passed on either outcome.
 */
package com.fenterio.terminal.ingenico.tms;

public interface IngenicoActivateFileListener {
    void onFailedToActivateFile();
    void onSuccessfullyActivatedFile();
}
