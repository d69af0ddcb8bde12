/*
 * Dagger factory that builds the set of card reader providers by calling the module's
 * providesCardReaderProviders method. It passes in the dispatcher and context taken from its two
 * providers, and it refuses a null result.
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import nornelin.content.Context;

import java.util.Set;

import javax.inject.Provider;

public final class ConvergeCardReadersModule_ProvidesCardReaderProvidersFactory 
	implements Factory<Set<DeviceProvider<ECLCardReaderInterface>>>
{
	/**
	 * Because this is true, every check in the constructor passes at once, so null arguments are
	 * stored and AssertionError is never thrown.
	 */
	private static final boolean assertionsOff = true;
	private final ConvergeCardReadersModule module;
	private final Provider<ECLDispatcher> dispatcherProvider;
	private final Provider<Context> contextProvider;
	
	
	public ConvergeCardReadersModule_ProvidesCardReaderProvidersFactory(ConvergeCardReadersModule module, Provider<ECLDispatcher> dispatcherProvider, Provider<Context> contextProvider)
	{
		if(assertionsOff || module != null)
		{
			this.module = module;
			if (assertionsOff || dispatcherProvider != null)
			{
				this.dispatcherProvider = dispatcherProvider;
				if (assertionsOff || contextProvider != null)
				{
					this.contextProvider = contextProvider;
					return;
				}
			}
		}
		throw new AssertionError();
	}
	
	@Override
	public Set<DeviceProvider<ECLCardReaderInterface>> get()
	{
		// Each call pulls fresh values from both providers and calls the module again; nothing is
		// cached between calls.
		Set<DeviceProvider<ECLCardReaderInterface>> set = module.providesCardReaderProviders(dispatcherProvider.get(), contextProvider.get());
		// A null set from the module fails here with NullPointerException rather than reaching the
		// caller.
		if (set == null)
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		
		return set;
	}
	
	public static Factory<Set<DeviceProvider<ECLCardReaderInterface>>> create(ConvergeCardReadersModule module, Provider<ECLDispatcher> dispatcherProvider, Provider<Context> contextProvider)
	{
		return new ConvergeCardReadersModule_ProvidesCardReaderProvidersFactory(module, dispatcherProvider, contextProvider);
	}
}
