package com.fenterio.commerce;

import nornelin.content.Context;

/**
 * Android part of the RBA card reader provider, loaded by ConvergeCardReadersModule through
 * reflection: RBA readers on Android are reached through the PCL bridge service.
 */
public class RBAAndroidFactory implements RBAFactory {

    public RBAAndroidFactory() {
    }

    @Override
    public CardReaderServiceInterface getCardReaderService(Context context) {
        return new IngenicoPclServiceAndroid(context);
    }
}
