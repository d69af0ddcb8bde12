package com.fenterio.commerce;

import dagger.Provides;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides the check reader providers of the Android component. No check reader hardware is
 * supported there, so the set is empty (never null).
 */
@dagger.Module
public class ConvergeCheckReadersModule {

    @Provides
    Set<DeviceProvider<ECLCheckReaderInterface>> providesCheckReaders(ECLDispatcher dispatcher) {
        return new LinkedHashSet<>();
    }
}
