package com.fenterio.commerce;

import dagger.Provides;

/**
 * Contributes the simulated check reader provider of the simulator component.
 */
@dagger.Module
public class SimulatedCheckReadersModule {

    @Provides(type = Provides.Type.SET)
    DeviceProvider<ECLCheckReaderInterface> createProvider(ECLDispatcher dispatcher) {
        return new SimulatedCheckReaderProvider(dispatcher);
    }
}
