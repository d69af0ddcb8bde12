package com.fenterio.commerce;

/**
 * Told ahead of the card reader's daily reboot, and when the reader reconnects after it.
 */
public interface ECLCardReaderDailyRebootNotificationListener {
    void cardReaderWillPerformDailyReboot(long millisUntilReboot);

    void cardReaderWillReconnect();
}
