/*
 * Wires together a component that supplies the commerce library's shared services for a
 * hardware-backed setup. The Nornelin module provides a dispatcher, context, bitmap factory,
 * Base64, connections and network manager. The component also supplies sets of card-reader,
 * printer and check-reader providers, account creators and version info. Callers get a Builder
 * from builder(), set the required Nornelin module and any others, and call build(). The private
 * constructor then runs initialize once, which turns each module into a provider and chains
 * providers where one value is an input to another. Each getter asks its provider for a value at
 * call time, and this class keeps no results of its own.
 */
package com.fenterio.commerce;

import dagger.internal.MembersInjectors;
import dagger.internal.SetFactory;

import nornelin.NornelinAndroidModule;
import nornelin.NornelinAndroidModule_ProvidesBase64Factory;
import nornelin.NornelinAndroidModule_ProvidesBitmapFactory;
import nornelin.NornelinAndroidModule_ProvidesBitmapFactoryFactory;
import nornelin.NornelinAndroidModule_ProvidesConnectionsFactory;
import nornelin.NornelinAndroidModule_ProvidesContextFactory;
import nornelin.NornelinAndroidModule_ProvidesHandlerFactory;
import nornelin.NornelinAndroidModule_ProvidesNetworkManagerFactory;
import nornelin.content.Context;
import nornelin.graphics.Bitmap;
import nornelin.graphics.BitmapFactory;
import nornelin.hardware.Connections;
import nornelin.network.NetworkManager;
import nornelin.os.Handler;
import nornelin.util.Base64;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * Only Builder.build() can create this class, since the constructor is private. Every provider
 * field is assigned once in initialize and never reassigned afterwards.
 */
public final class DaggerCommerceFactoriesAndroid implements CommerceFactoriesAndroid {
    private static final boolean $assertionsOff;
    private Provider<Handler> handlerProvider;
    private Provider<ECLDispatcher> dispatcherProvider;
    private Provider<Context> contextProvider;
    private Provider<Bitmap> bitmapProvider;
    private Provider<BitmapFactory> bitmapFactoryProvider;
    private Provider<Set<DeviceProvider<ECLCardReaderInterface>>> cardReadersProvider;
    private Provider<Set<DeviceProvider<ECLPrinterInterface>>> starMicronicsPrinterProvider;
    private Provider<Set<DeviceProvider<ECLPrinterInterface>>> convergePrintersProvider;
    private Provider<Set<DeviceProvider<ECLCheckReaderInterface>>> convergeCheckReadersProvider;
    private Provider<Base64> base64Provider;
    private Provider<Set<AccountCreator>> accountCreatorProvider;
    private Provider<Set<AccountCreator>> accountCreatorsProvider;
    private Provider<Connections> connectionsProvider;
    private Provider<NetworkManager> networkManagerProvider;
    private Provider<Set<List<ECLVersionInfo>>> commerceVersionInfoProvider;
    private Provider<Set<List<ECLVersionInfo>>> androidVersionInfoProvider;
    private Provider<Set<List<ECLVersionInfo>>> versionInfoProvider;

    static {
        $assertionsOff = true;
    }

    /**
     * Builds the whole provider graph from the builder's modules in one pass. The builder must
     * already have every module field it reads filled in, and build() ensures this before calling
     * here.
     */
    private DaggerCommerceFactoriesAndroid(Builder builder) {
        if (!$assertionsOff && builder == null) {
            throw new AssertionError();
        }
        this.initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters here: a provider must be assigned before it is passed to another factory. So
     * the handler comes before the dispatcher, the dispatcher before every device provider, and
     * the bitmap before the bitmap factory. Swapping any of these would pass a still-null field
     * into the later factory.
     */
    private void initialize(Builder builder) {
        this.handlerProvider = NornelinAndroidModule_ProvidesHandlerFactory.create(builder.nornelinAndroidModule);
        // Card readers, printers and check readers all share this one dispatcher provider, which
        // is built on the Nornelin handler.
        this.dispatcherProvider = ECLDispatcher_Factory.create(handlerProvider);
        this.contextProvider = NornelinAndroidModule_ProvidesContextFactory.create(builder.nornelinAndroidModule);
        this.bitmapProvider = NornelinAndroidModule_ProvidesBitmapFactory.create(builder.nornelinAndroidModule);
        // The bitmap factory provider gets the bitmap provider as a dependency, which is why the
        // bitmap provider has to be assigned on the line before it.
        this.bitmapFactoryProvider = NornelinAndroidModule_ProvidesBitmapFactoryFactory.create(builder.nornelinAndroidModule, bitmapProvider);
        // Card readers are the only device kind here that also needs the context provider. The
        // module's provider already yields a whole set, and getCardReaders returns that set as is,
        // with no merge step.
        this.cardReadersProvider =
                ConvergeCardReadersModule_ProvidesCardReaderProvidersFactory.create(
                        builder.convergeCardReadersModuleBuilderModule,
                        dispatcherProvider,
                        contextProvider);
        this.starMicronicsPrinterProvider =
                ConvergePrintersModule_ProvidesStarMicronicsFactory.create(
                        builder.convergePrintersModuleBuilderModule,
                        dispatcherProvider);
        // SetFactory merges the sets from every provider it is given into one set on each get().
        // With only the Star Micronics provider passed in, the printer set holds exactly what that
        // provider returns.
        this.convergePrintersProvider =
                SetFactory.<DeviceProvider<ECLPrinterInterface>>create(starMicronicsPrinterProvider);
        // Like card readers, check readers come straight from their module's set provider without
        // passing through SetFactory.
        this.convergeCheckReadersProvider =
                ConvergeCheckReadersModule_ProvidesCheckReadersFactory.create(
                        builder.convergeCheckReadersModuleBuilderModule,
                        dispatcherProvider);
        this.base64Provider = NornelinAndroidModule_ProvidesBase64Factory.create(builder.nornelinAndroidModule);
        // This provider yields a set, not a single creator, so it can be fed into SetFactory on
        // the next line.
        this.accountCreatorProvider =
                AccountsModule_ProvidesConvergeAccountCreatorFactory.create(
                        builder.accountsModuleBuilderModule);
        // This is the same single-source merge as for printers: the resulting set contains
        // whatever the accounts module provides.
        this.accountCreatorsProvider =
                SetFactory.<AccountCreator>create(accountCreatorProvider);
        this.connectionsProvider = NornelinAndroidModule_ProvidesConnectionsFactory.create(builder.nornelinAndroidModule);
        this.networkManagerProvider =
                NornelinAndroidModule_ProvidesNetworkManagerFactory.create(builder.nornelinAndroidModule);
        this.commerceVersionInfoProvider =
                ConvergeVersionInfoModule_ProvidesConvergeCommerceVersionInfoFactory.create(
                        builder.convergeVersionInfoModuleBuilderModule);
        this.androidVersionInfoProvider =
                ConvergeVersionInfoModule_ProvidesAndroidConvergeCommerceVersionInfoFactory.create(
                        builder.convergeVersionInfoModuleBuilderModule);
        // Two sources are merged here. If the commerce provider yields {c} and the Android
        // provider yields {a}, getVersionInfo returns {c, a}. A list equal to one already present
        // appears only once, as in any Set.
        this.versionInfoProvider =
                SetFactory.<List<ECLVersionInfo>>create(
                        commerceVersionInfoProvider,
                        androidVersionInfoProvider);
    }

    @Override
    public ECLDispatcher getDispatcher() {
        // Each getter asks its provider again on every call. Whether two calls return the same
        // object depends on the module behind the provider, because this class caches nothing.
        return dispatcherProvider.get();
    }

    @Override
    public Context getContext() {
        return contextProvider.get();
    }

    @Override
    public BitmapFactory getBitmapFactory() {
        return bitmapFactoryProvider.get();
    }

    @Override
    public Set<DeviceProvider<ECLCardReaderInterface>> getCardReaders() {
        return cardReadersProvider.get();
    }

    @Override
    public Set<DeviceProvider<ECLPrinterInterface>> getConvergePrinters() {
        return convergePrintersProvider.get();
    }

    @Override
    public Set<DeviceProvider<ECLCheckReaderInterface>> getConvergeCheckReaders() {
        return convergeCheckReadersProvider.get();
    }

    @Override
    public Base64 getBase64() {
        return base64Provider.get();
    }

    @Override
    public void injectTransport(HttpTransport transport) {
        // The transport goes through a no-op members injector, so this component sets none of its
        // fields.
        MembersInjectors.<Object>noOp().injectMembers(transport);
    }

    @Override
    public Set<AccountCreator> getAccountCreators() {
        return accountCreatorsProvider.get();
    }

    @Override
    public Connections getConnections() {
        return connectionsProvider.get();
    }

    @Override
    public NetworkManager getNetworkManager() {
        return networkManagerProvider.get();
    }

    @Override
    public Set<List<ECLVersionInfo>> getVersionInfo() {
        return versionInfoProvider.get();
    }

    /**
     * Any module left unset gets a default instance in build(). The exception is
     * nornelinAndroidModule, which has no default and must be supplied.
     */
    public static final class Builder {
        private AndroidModule androidModule;
        private ConvergeCheckReadersModule convergeCheckReadersModuleBuilderModule;
        private ConvergeVersionInfoModule convergeVersionInfoModuleBuilderModule;
        private ConvergePrintersModule convergePrintersModuleBuilderModule;
        private ConvergeCardReadersModule convergeCardReadersModuleBuilderModule;
        /**
         * This is the one module with no default. Every handler, context, bitmap, Base64,
         * connections and network manager provider in initialize reads it.
         */
        private NornelinAndroidModule nornelinAndroidModule;
        private AccountsModule accountsModuleBuilderModule;

        /**
         * The constructor is private, so the static builder() method is the only way to get a
         * Builder.
         */
        private Builder() {
        }

        /**
         * Defaults are filled in only for fields that are still null, so modules set earlier are
         * kept. Example: calling only nornelinAndroidModule(m) and then build() gives a component
         * using m plus new instances of the other six modules.
         */
        public CommerceFactoriesAndroid build() {
            if (androidModule == null) {
                this.androidModule = new AndroidModule();
            }
            if (convergeCardReadersModuleBuilderModule == null) {
                this.convergeCardReadersModuleBuilderModule = new ConvergeCardReadersModule();
            }
            if (convergePrintersModuleBuilderModule == null) {
                this.convergePrintersModuleBuilderModule = new ConvergePrintersModule();
            }
            if (convergeCheckReadersModuleBuilderModule == null) {
                this.convergeCheckReadersModuleBuilderModule = new ConvergeCheckReadersModule();
            }
            if (accountsModuleBuilderModule == null) {
                this.accountsModuleBuilderModule = new AccountsModule();
            }
            if (convergeVersionInfoModuleBuilderModule == null) {
                this.convergeVersionInfoModuleBuilderModule = new ConvergeVersionInfoModule();
            }
            // This check comes after the defaults. A missing Nornelin module throws
            // IllegalStateException, and no component is created.
            if (nornelinAndroidModule == null) {
                throw new IllegalStateException("nornelinAndroidModule must be set");
            }
            // Each call makes a new component. All components built from the same builder share
            // its module instances, including defaults filled in by an earlier build() call.
            return new DaggerCommerceFactoriesAndroid(this);
        }

        /**
         * Each setter follows the same pattern. It rejects null with a NullPointerException naming
         * the argument, replaces any module set earlier, and returns the builder for chaining, so
         * the last call for a module wins.
         */
        public Builder androidModule(AndroidModule androidModule) {
            if (androidModule == null) {
                throw new NullPointerException("androidModule");
            }
            this.androidModule = androidModule;
            return this;
        }

        public Builder convergeCheckReadersModule(ConvergeCheckReadersModule convergeCheckReadersModule) {
            if (convergeCheckReadersModule == null) {
                throw new NullPointerException("convergeCheckReadersModule");
            }
            this.convergeCheckReadersModuleBuilderModule = convergeCheckReadersModule;
            return this;
        }

        public Builder convergeVersionInfoModule(ConvergeVersionInfoModule convergeVersionInfoModule) {
            if (convergeVersionInfoModule == null) {
                throw new NullPointerException("convergeVersionInfoModule");
            }
            this.convergeVersionInfoModuleBuilderModule = convergeVersionInfoModule;
            return this;
        }

        public Builder convergePrintersModule(ConvergePrintersModule convergePrintersModule) {
            if (convergePrintersModule == null) {
                throw new NullPointerException("convergePrintersModule");
            }
            this.convergePrintersModuleBuilderModule = convergePrintersModule;
            return this;
        }

        public Builder convergeCardReadersModule(ConvergeCardReadersModule convergeCardReadersModule) {
            if (convergeCardReadersModule == null) {
                throw new NullPointerException("convergeCardReadersModule");
            }
            this.convergeCardReadersModuleBuilderModule = convergeCardReadersModule;
            return this;
        }

        /**
         * This must be called before build(), because initialize draws seven providers from this
         * module, starting with the handler behind the dispatcher.
         */
        public Builder nornelinAndroidModule(NornelinAndroidModule nornelinAndroidModule) {
            if (nornelinAndroidModule == null) {
                throw new NullPointerException("nornelinAndroidModule");
            }
            this.nornelinAndroidModule = nornelinAndroidModule;
            return this;
        }

        public Builder accountsModule(AccountsModule accountsModule) {
            if (accountsModule == null) {
                throw new NullPointerException("accountsModule");
            }
            this.accountsModuleBuilderModule = accountsModule;
            return this;
        }
    }
}
