package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import dagger.Provides;

import nornelin.content.Context;

import java.lang.reflect.Constructor;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@dagger.Module
public class ConvergeCardReadersModule {
    // Cached so that the same provider instance is reused
    private static DeviceProvider<ECLCardReaderInterface> rbaProvider;
    /**
     * Static, so one RUA provider is shared by every module instance once it has been built, just
     * like the RBA provider above.
     */
    private static DeviceProvider<ECLCardReaderInterface> ruaProvider;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConvergeCardReadersModule.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(LOGGER);


    @Provides
    Set<DeviceProvider<ECLCardReaderInterface>> providesCardReaderProviders(
            ECLDispatcher dispatcher,
            Context context) {

        DeviceProvider<ECLCardReaderInterface> provider;
        // The linked set keeps the order providers are added in: Nomad, RBA, MagTek audio, MagTek
        // Bluetooth, then RUA. Reordering these blocks changes the order consumers see. Each null
        // result is skipped, so a missing reader library just leaves that provider out.
        final Set<DeviceProvider<ECLCardReaderInterface>> listOfProviders = new LinkedHashSet<>();

        // Every provider is looked up by name through this loader. This way the module works when
        // only some reader libraries are packaged with the app.
        final ClassLoader classLoader = this.getClass().getClassLoader();

        if ((provider = createNomadProvider(classLoader, dispatcher, context)) != null) {
            listOfProviders.add(provider);
        }

        if ((provider = provideRbaProvider(classLoader, dispatcher, context)) != null) {
            listOfProviders.add(provider);
        }

        if ((provider = createMagTekAudioProvider(classLoader, dispatcher, context)) != null) {
            listOfProviders.add(provider);
        }

        if ((provider = createMagTekBluetoothProvider(classLoader, dispatcher, context)) != null) {
            listOfProviders.add(provider);
        }

        if ((provider = provideRuaProvider(classLoader, dispatcher, context)) != null) {
            listOfProviders.add(provider);
        }

        return listOfProviders;
    }


    DeviceProvider<ECLCardReaderInterface> createMagTekAudioProvider(
            ClassLoader classLoader,
            ECLDispatcher dispatcher,
            Context context) {
        try {
            // Passing false loads the class without running its static initializers. When the
            // class is absent, the exception is caught and null is returned, so no MagTek audio
            // provider is offered.
            Class<?> magtekAudioCardReaderProviderClass = Class.forName("com.fenterio.commerce.MagTekAudioCardReaderProvider", false, classLoader);

            if (magtekAudioCardReaderProviderClass != null) {
                Constructor<?> magtekAudioCardReaderProviderConstructor = magtekAudioCardReaderProviderClass.getDeclaredConstructor(ECLDispatcher.class, Context.class);
                return (DeviceProvider<ECLCardReaderInterface>) magtekAudioCardReaderProviderConstructor.newInstance(dispatcher, context);
            }
        } catch (Exception exception) {
            // No MagTek audio card reader provider available
        }

        return null;
    }


    DeviceProvider<ECLCardReaderInterface> createMagTekBluetoothProvider(
            ClassLoader classLoader,
            ECLDispatcher dispatcher,
            Context context) {
        try {
            Class<?> magtekBluetoothCardReaderProviderClass = Class.forName("com.fenterio.commerce.MagTekBluetoothCardReaderProvider", false, classLoader);

            if (magtekBluetoothCardReaderProviderClass != null) {
                Constructor<?> magtekBluetoothCardReaderProviderConstructor = magtekBluetoothCardReaderProviderClass.getDeclaredConstructor(ECLDispatcher.class, Context.class);
                return (DeviceProvider<ECLCardReaderInterface>) magtekBluetoothCardReaderProviderConstructor.newInstance(dispatcher, context);
            }
        } catch (Exception exception) {
            // No MagTek Bluetooth card reader provider available
        }

        return null;
    }


    DeviceProvider<ECLCardReaderInterface> createNomadProvider(
            ClassLoader classLoader,
            ECLDispatcher dispatcher,
            Context context) {
        Object nomad;

        try {
            // All four Nomad classes must load, or the exception ends the attempt and null is
            // returned.
            Class<?> nomadCardReaderProviderClass = Class.forName("com.fenterio.commerce.NomadCardReaderProvider", false, classLoader);
            Class<?> nomadClass = Class.forName("com.fenterio.commerce.Nomad", false, classLoader);
            Class<?> nomadAndroidFactoryClass = Class.forName("com.fenterio.commerce.NomadAndroidFactory", false, classLoader);
            Class<?> nomadFactoryClass = Class.forName("com.fenterio.commerce.NomadFactory", false, classLoader);

            if (nomadCardReaderProviderClass != null && nomadClass != null && nomadAndroidFactoryClass != null && nomadFactoryClass != null) {
                // Generate nomad object
                Constructor<?> nomadAndroidFactoryConstructor = nomadAndroidFactoryClass.getDeclaredConstructor(Context.class);
                // Order matters here: the Android factory is built first, the Nomad object is
                // built from it, and the provider is built from the Nomad object last.
                Object nomadAndroidFactory = nomadAndroidFactoryConstructor.newInstance(context);
                // The constructor is found by the NomadFactory parameter type, so the Android
                // factory instance must be assignable to that type.
                Constructor<?> nomadConstructor = nomadClass.getDeclaredConstructor(nomadFactoryClass);
                nomad = nomadConstructor.newInstance(nomadAndroidFactory);

                // generate Nomad card reader provider.
                Constructor<?> nomadCardReaderProviderConstructor = nomadCardReaderProviderClass.getDeclaredConstructor(nomadClass, ECLDispatcher.class);
                return (DeviceProvider<ECLCardReaderInterface>) nomadCardReaderProviderConstructor.newInstance(nomad, dispatcher);
            }
        } catch (Exception exception) {
            // No Nomad classes available
        }

        return null;
    }


    DeviceProvider<ECLCardReaderInterface> provideRbaProvider(
            ClassLoader classLoader,
            ECLDispatcher dispatcher,
            Context context) {
        // Read the cached value once. If it is already set, it is returned without taking the
        // lock.
        DeviceProvider<ECLCardReaderInterface> providerReference = rbaProvider;

        if (providerReference != null) {
            return providerReference;
        } else {
            // The field is checked again inside the lock, so two callers racing here build only
            // one provider.
            synchronized (this) {
                if (rbaProvider == null) {
                    try {
                        Class<?> rbaCardReaderProviderClass = Class.forName("com.fenterio.commerce.RBACardReaderProvider", false, classLoader);
                        Class<?> rbaAndroidFactoryClass = Class.forName("com.fenterio.commerce.RBAAndroidFactory", false, classLoader);

                        if (rbaCardReaderProviderClass != null && rbaAndroidFactoryClass != null) {
                            // Construct RBAAndroidFactoryClass
                            Constructor<?> rbaAndroidFactoryConstructor = rbaAndroidFactoryClass.getDeclaredConstructor();
                            Object rbaAndroidFactory = rbaAndroidFactoryConstructor.newInstance();
                            Constructor<?> rbaCardReaderProviderConstructor = rbaCardReaderProviderClass.getDeclaredConstructor(ECLDispatcher.class, Context.class, RBAFactory.class, boolean.class);
                            // The boolean argument is always true from this module.
                            rbaProvider = (DeviceProvider<ECLCardReaderInterface>) rbaCardReaderProviderConstructor.newInstance(dispatcher, context, rbaAndroidFactory, true);
                        }

                    } catch (Exception exception) {
                        // On failure the cache stays null, so null is returned and the next call
                        // tries to build the provider again. This differs from the MagTek and
                        // Nomad factories, which fail silently.
                        commerceLogger.error("New Error in providesRBACardReaderProvider: ", exception);
                    }
                }
            }

        }
        return rbaProvider;
    }


    DeviceProvider<ECLCardReaderInterface> provideRuaProvider(
            ClassLoader classLoader,
            ECLDispatcher dispatcher,
            Context context) {

        DeviceProvider<ECLCardReaderInterface> providerReference = ruaProvider;

        if (providerReference != null) {
            return providerReference;
        } else {
            synchronized (this) {
                if (ruaProvider == null) {
                    try {
                        Class<?> ruaCardReaderProviderClass = Class.forName("com.fenterio.commerce.RuaCardReaderProvider", false, classLoader);

                        if (ruaCardReaderProviderClass != null) {
                            Constructor<?> ruaCardReaderProviderConstructor = ruaCardReaderProviderClass.getDeclaredConstructor(ECLDispatcher.class, Context.class, boolean.class);
                            // The boolean argument is always true from this module.
                            ruaProvider = (DeviceProvider<ECLCardReaderInterface>) ruaCardReaderProviderConstructor.newInstance(dispatcher, context, true);
                        }

                    } catch (Exception exception) {
                        // On failure the cache stays null, so the next call tries to build the
                        // provider again.
                        commerceLogger.error("New Error in providesRuaCardReaderProvider: ", exception);
                    }
                }
            }

        }
        return ruaProvider;
    }
}
