package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the result of setting the card reader's daily reboot time.
 */
public interface ECLCardReaderSetDailyRebootTimeListener {
    void cardReaderSetDailyRebootTimeSuccess(ECLCardReaderInterface cardReader);

    void cardReaderSetDailyRebootTimeError(ECLCardReaderInterface cardReader, ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}
