package com.fenterio.commerce;

import dagger.Provides;

/**
 * Contributes the simulated card reader provider of the simulator component.
 */
@dagger.Module
public class SimulatedCardReadersModule {

    @SuppressWarnings("unchecked")
    @Provides(type = Provides.Type.SET)
    DeviceProvider<ECLCardReaderInterface> createProvider(ECLDispatcher dispatcher) {
        return new SimulatedCardReaderProvider(dispatcher);
    }
}
