package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLTime;

/**
 * Receives the card reader's daily reboot time. rebootTime may be null when the reader has none.
 */
public interface ECLCardReaderGetDailyRebootTimeListener {
    void cardReaderGetDailyRebootTimeSuccess(ECLCardReaderInterface cardReader, ECLTime rebootTime);

    void cardReaderGetDailyRebootTimeError(ECLCardReaderInterface cardReader, ECCError error);
}
