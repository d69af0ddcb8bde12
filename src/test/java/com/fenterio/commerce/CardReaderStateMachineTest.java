/*
 * Drives a CardReader against a fake driver, using a dispatcher whose handler runs each posted
 * runnable at once. Each state sequence therefore finishes inside the call that starts it and can
 * be asserted on the next line. ECLCommerce.commerceFactories is static, so it is swapped before
 * each test and restored after, leaving other tests unaffected.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;

import nornelin.os.Handler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connecting a card reader runs through the machine's states (disconnected, connecting,
 * connected, initializing, initialized) down to the driver, and a disconnect reported by the
 * driver brings it back.
 */
public class CardReaderStateMachineTest {

    private static final ECLDispatcher NOW = new ECLDispatcher(new Handler() {
        @Override public boolean post(Runnable runnable) { runnable.run(); return true; }
        // Delays are ignored and cancel does nothing, so timed steps run immediately and can never
        // be withdrawn.
        @Override public boolean postDelayed(Runnable runnable, int delayMillis) { runnable.run(); return true; }
        @Override public void cancel(Runnable runnable) { }
        @Override public void cleanup() { }
        @Override public void restart() { }
    });

    /** A driver that connects and initializes at once and records the calls it gets. */
    private static class FakeDriver extends CardReaderImplInterfaceDefaultImplementation {
        final List<String> calls = new ArrayList<>();
        DisconnectListener disconnectListener;

        /**
         * Completing the listener inside the call moves the machine to its next state
         * synchronously. That is why the calls list shows connect then initialize.
         */
        @Override public void connect(StateMachineStateListener listener) { calls.add("connect"); listener.completed(); }
        @Override public void initialize(StateMachineStateListener listener) { calls.add("initialize"); listener.completed(); }
        /**
         * Reporting up to date keeps the reader off the update path, which the isBeingUpdated
         * assertion checks.
         */
        @Override public boolean isUpToDate() { return true; }
        /**
         * Keeps the listener the reader registers, so the test can later fire a disconnect as a
         * real driver would.
         */
        @Override public void addDisconnectListener(DisconnectListener listener) { disconnectListener = listener; }
    }

    private CommerceFactories previousFactories;

    @Before
    public void useImmediateDispatcher() {
        previousFactories = ECLCommerce.commerceFactories;
        // The proxy returns the immediate dispatcher for getDispatcher and null for every other
        // method, so this test only exercises code that uses the dispatcher.
        ECLCommerce.commerceFactories = (CommerceFactories) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CommerceFactories.class},
                (proxy, method, args) -> method.getName().equals("getDispatcher") ? NOW : null);
    }

    @After
    public void restoreFactories() {
        ECLCommerce.commerceFactories = previousFactories;
    }

    @Test
    public void connectInitializesThroughTheStatesAndDriverDisconnectEndsThem() {
        FakeDriver driver = new FakeDriver();
        CardReader cardReader = new CardReader(NOW, driver);
        assertFalse(cardReader.isConnectedAndInitialized());

        cardReader.connectAndInitialize(false);
        assertEquals(List.of("connect", "initialize"), driver.calls);
        assertTrue(cardReader.isConnectedAndInitialized());
        assertFalse(cardReader.isBeingUpdated());

        // A driver-reported disconnect alone must take the reader out of the
        // connected-and-initialized state.
        driver.disconnectListener.onDisconnect(ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
        assertFalse(cardReader.isConnectedAndInitialized());
    }
}
