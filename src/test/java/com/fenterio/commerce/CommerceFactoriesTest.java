/*
 * Builds the Dagger simulator component over a Robolectric application. It checks that the first
 * provider of each device kind is the simulated one and that two version entries exist. It then
 * installs the component as the static factories and checks that only Converge is reported as
 * supported.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nornelin.NornelinAndroidModule;

import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The simulator component hands out the simulated device providers, the Converge account creator
 * and both version lists, through the modules its factories call.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceFactoriesTest {

    /**
     * Captured when the test instance is built, before the test runs, so the After method restores
     * the earlier factories whatever the test installed.
     */
    private final CommerceFactories previousFactories = ECLCommerce.commerceFactories;

    @After
    public void restoreFactories() {
        ECLCommerce.commerceFactories = previousFactories;
    }

    @Test
    public void simulatorComponentWiresSimulatedDevicesAndConvergeAccounts() {
        CommerceFactories factories = DaggerCommerceFactoriesAndroidSimulator.builder()
                .nornelinAndroidModule(new NornelinAndroidModule(RuntimeEnvironment.getApplication()))
                .build();

        assertTrue(factories.getCardReaders().iterator().next() instanceof SimulatedCardReaderProvider);
        assertTrue(factories.getConvergePrinters().iterator().next() instanceof SimulatedPrinterProvider);
        assertTrue(factories.getConvergeCheckReaders().iterator().next() instanceof SimulatedCheckReaderProvider);
        // The count of two comes from the two version lists the component combines.
        assertEquals(2, factories.getVersionInfo().size());

        // The supported-type check below runs only after this component is installed as the static
        // factories.
        ECLCommerce.commerceFactories = factories;
        assertEquals(EnumSet.of(ECLHostAccountType.Converge), ECLCommerce.getSupportedHostAccountType());
    }
}
