package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.RbaConnectionMethod;

/**
 * A platform service a card reader is reached through (for example a PCL bridge). It is started
 * before connecting and reports start and stop to its CardReaderServiceListener.
 */
public interface CardReaderServiceInterface {

    boolean isCardReaderAvailable(RbaConnectionMethod connectionMethod);

    void startCardReaderService();

    void stopCardReaderService();

    void setCardReaderServiceListener(CardReaderServiceListener listener);
}
