package com.fenterio.commerce;

import dagger.Provides;

/**
 * Contributes the printer providers of the Android component: the Star Micronics provider.
 */
@dagger.Module
public class ConvergePrintersModule {

    @Provides(type = Provides.Type.SET)
    DeviceProvider<ECLPrinterInterface> providesStarMicronics(ECLDispatcher dispatcher) {
        return new StarMicronicsPrinterProviderAndroid(dispatcher);
    }
}
