package com.fenterio.commerce;

/**
 * Told when a CardReaderServiceInterface has started (card readers can be searched through it) and
 * when it has stopped.
 */
public interface CardReaderServiceListener {

    void cardReaderServiceDidStart();

    void cardReaderServiceDidStop();
}
