package com.fenterio.commerce;

/**
 * Component of an Android application with simulated devices
 * (DaggerCommerceFactoriesAndroidSimulator).
 */
@dagger.Component(modules = {
        nornelin.NornelinAndroidModule.class,
        AndroidModule.class,
        SimulatedCardReadersModule.class,
        SimulatedPrintersModule.class,
        SimulatedCheckReadersModule.class,
        AccountsModule.class,
        ConvergeVersionInfoModule.class})
public interface CommerceFactoriesAndroidSimulator extends CommerceFactories {
}
