/*
 * Notified ahead of a reader's daily reboot, with the milliseconds left, and of its reconnect.
 */
package com.fenterio.terminal.ingenico;

public interface IngenicoRbaWrapperDailyRebootNotificationListener {
    void onCardReaderWillPerformDailyReboot(long millisUntilReboot);
    void onCardReaderWillReconnect();
}
