package com.fenterio.commerce;

import dagger.Provides;

/**
 * Contributes the simulated printer provider of the simulator component.
 */
@dagger.Module
public class SimulatedPrintersModule {

    @SuppressWarnings("unchecked")
    @Provides(type = Provides.Type.SET)
    DeviceProvider<ECLPrinterInterface> createProvider(ECLDispatcher dispatcher) {
        return new SimulatedPrinterProvider(dispatcher);
    }
}
