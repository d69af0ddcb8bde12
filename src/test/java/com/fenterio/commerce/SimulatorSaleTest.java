/*
 * Runs one card sale end to end against a gateway stub started on its default port, with the SDK's
 * simulator serving the card reader. The steps run in a fixed order: start the stub, set the
 * reader's files, initialise the simulator, then narrow the connection criteria before the account
 * is created. The sale is processed only after the account listener has received information or an
 * error. Both waits run the Robolectric main looper with a moving clock. tearDown stops the stub
 * even when the test fails.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.gatewaystub.GatewayStub;

import nornelin.content.android.AndroidContext;

import java.time.Duration;
import java.util.EnumSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The simulator as the sample app joins it: initializeSimulator, USB enabled in the connection
 * criteria, a Converge account against the gateway stand-in; a card sale is then served by the
 * simulated card reader (built-in swiped card) and approved.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorSaleTest {

    /**
     * The stub is kept in a field so tearDown can stop it. It stays null when the test fails
     * before the stub starts.
     */
    private GatewayStub stub;

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void simulatedCardReaderServesAnApprovedSwipedSale() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        stub = GatewayStub.start(GatewayStub.DEFAULT_PORT, settings);
        Application app = RuntimeEnvironment.getApplication();
        SimulatedCardReader.setOptionsFile("");
        SimulatedCardReader.setMagCardFile("");
        // initializeSimulator returns null on success, and the connection criteria are set only
        // after it.
        assertNull(ECLCommerceAndroid.initializeSimulator(app));
        ECLConnectionConfiguration.getInstance().setConnectionCriteria(new ECLConnectionCriteria.Builder()
                .setEnabledDeviceProviderTypes(EnumSet.of(ECLDeviceProviderType.INGENICO_RBA_UPP))
                .setEnabledDeviceTypes(EnumSet.of(ECLDeviceType.CARD_READER))
                .setEnabledConnectionTypes(EnumSet.of(ECLConnectionType.USB)).build());

        GatewayJobSupport.Listener listener = new GatewayJobSupport.Listener(new AndroidContext(app), settings);
        ECLCommerce.createAccount(listener, GatewayJobSupport.dispatcher());
        // The wait ends on either result of account creation, so a failure stops it early instead
        // of timing out. The error is then asserted to be null.
        awaitAdvancingClock(() -> listener.information != null || listener.retrievalError != null);
        assertNull(listener.retrievalError);

        ECLTransactionProcessorInterface processor = listener.account.getTransactionProcessor();
        ECLCurrencyTransactionInterface sale = processor.createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, 1200L));
        GatewayJobSupport.Run run = new GatewayJobSupport.Run(processor);
        processor.processTransaction(sale, processor.createCardTender(), run);
        awaitAdvancingClock(() -> run.done);

        // run.toString() is the failure message, so a decline or an error shows what the run
        // recorded.
        assertTrue(run.toString(), run.outcome != null && run.outcome.isApproved());
    }

    /** Runs the main looper and moves the clock on, so the simulated reader's delayed steps come. */
    private static void awaitAdvancingClock(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time. Each pass moves the looper's clock 100 ms but sleeps
        // only 10 ms in real time, so delayed steps come quickly while worker threads still get
        // time to run.
        long end = System.currentTimeMillis() + GatewayJobSupport.TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report this as a test failure.
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
