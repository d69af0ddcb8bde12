/*
 * Dagger factory that gets the set of check reader providers from the module's
 * providesCheckReaders method, using the dispatcher from its provider, and rejects a null result.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class ConvergeCheckReadersModule_ProvidesCheckReadersFactory implements Factory<Set<DeviceProvider<ECLCheckReaderInterface>>> {
	/**
	 * Being true, this lets every check below pass, so nulls are stored and the AssertionError is
	 * never reached.
	 */
	private static final boolean assertionsOff = true;
	private final ConvergeCheckReadersModule module;
	private final Provider<ECLDispatcher> dispatcherProvider;
	
	
	public ConvergeCheckReadersModule_ProvidesCheckReadersFactory(ConvergeCheckReadersModule module, Provider<ECLDispatcher> dispatcherProvider)
	{
		if (assertionsOff || module != null)
		{
			this.module = module;
			if (assertionsOff || dispatcherProvider != null)
			{
				this.dispatcherProvider = dispatcherProvider;
				return;
			}
		}
		throw new AssertionError();
	}
	
	
	@Override
	public Set<DeviceProvider<ECLCheckReaderInterface>> get()
	{
		// No caching: each get asks the provider and the module again, so it may return a new set
		// every time.
		Set<DeviceProvider<ECLCheckReaderInterface>> set = module.providesCheckReaders(dispatcherProvider.get());
		if (set == null)
		{
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return set;
	}
	
	
	/**
	 * Only builds the factory; the module is not called until get.
	 */
	public static Factory<Set<DeviceProvider<ECLCheckReaderInterface>>> create(ConvergeCheckReadersModule module, Provider<ECLDispatcher> delegate)
	{
		return new ConvergeCheckReadersModule_ProvidesCheckReadersFactory(module, delegate);
	}
}
