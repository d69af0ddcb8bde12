package com.fenterio.commerce;

import nornelin.content.Context;

/**
 * Platform part of the RBA card reader provider: hands out the card reader service (if any) the
 * RBA connections start before searching over it.
 */
public interface RBAFactory {

    /**
     * @return the card reader service for this platform, or null when there is none
     */
    CardReaderServiceInterface getCardReaderService(Context context);
}
