package com.fenterio.commerce;

/**
 * Component of an Android application with real devices (DaggerCommerceFactoriesAndroid).
 */
@dagger.Component(modules = {
        nornelin.NornelinAndroidModule.class,
        AndroidModule.class,
        ConvergeCardReadersModule.class,
        ConvergePrintersModule.class,
        ConvergeCheckReadersModule.class,
        AccountsModule.class,
        ConvergeVersionInfoModule.class})
public interface CommerceFactoriesAndroid extends CommerceFactories {
}
