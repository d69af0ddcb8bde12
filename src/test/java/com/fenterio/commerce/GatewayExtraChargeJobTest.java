/*
 * Runs token card sales of 1000 cents against a gateway stub whose merchant profile is switched
 * per test, and checks what the SDK hands the app partway through the transaction. DecisionRun
 * ends the wait as soon as the extra-charge decision is requested or the BIN lookup result
 * arrives, and keeps the object it was given. tokenSale starts the stub and the SDK with the
 * test's settings, so each test gets a fresh gateway, which the @After method stops.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;

import java.util.EnumSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7 against the gateway stand-in: with the merchant profile enabling them, a card sale runs
 * the credit-surcharge BIN lookup or the service-fee lookup up to the app's extra-charge decision
 * (requireExtraChargeDecision), and the healthcare BIN lookup up to handleBinLookupComplete.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayExtraChargeJobTest {

    private GatewayJobSupport gateway;

    @After
    public void stop() {
        // gateway is assigned only after start in tokenSale succeeds, so it stays null when a test
        // fails before then, and the stop must be skipped.
        if (gateway != null) {
            gateway.stop();
        }
    }

    private static ECLMoney usd(long cents) {
        return new ECLMoney(ECLCurrencyCode.USD, cents);
    }

    /** Stops at the extra-charge decision or the BIN lookup result, keeping what the SDK handed over. */
    static class DecisionRun extends GatewayJobSupport.Run {
        /**
         * Volatile because SDK callbacks write these fields and the test reads them after the
         * wait.
         */
        volatile ECLExtraChargeLookupOutcome decisionAsked;
        volatile ECLBinLookupResult binLookup;

        DecisionRun(ECLTransactionProcessorInterface processor) {
            super(processor);
        }

        @Override
        public void requireExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLExtraChargeLookupOutcome outcome, ECLTransactionProcessingCallbackListener callbackListener) {
            // Setting done without answering leaves the transaction waiting at the decision.
            // Unlike the base Run, this override cancels nothing, so the outcome can be inspected
            // exactly as it was handed over.
            decisionAsked = outcome;
            done = true;
        }

        @Override
        public void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
                ECLBinLookupResult result) {
            // Here done is set too, so a healthcare lookup ends the wait at this point rather than
            // at the transaction's end.
            binLookup = result;
            done = true;
        }
    }

    private DecisionRun tokenSale(Properties settings, long cents) throws Exception {
        gateway = GatewayJobSupport.start(settings);
        ECLCardTenderInterface card = gateway.processor().createCardTender();
        // Only token entry is allowed, so the card comes from the "card.token" setting rather than
        // from a reader.
        card.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.TOKEN));
        card.setTokenizedCardNumber(settings.getProperty("card.token"));
        DecisionRun run = new DecisionRun(gateway.processor());
        gateway.run(gateway.processor().createSaleTransactionWithSubtotal(usd(cents)), card, run);
        return run;
    }

    @Test
    public void creditSurchargeLookupAsksTheAppToDecide() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        settings.setProperty("profile.CreditSurcharge", "Y");
        DecisionRun run = tokenSale(settings, 1000);

        ECLExtraChargeLookupOutcome outcome = run.decisionAsked;
        assertNotNull(run.toString(), outcome);
        assertTrue(outcome.isAllowExtraCharge());
        assertEquals(ECLExtraChargeType.CREDIT_SURCHARGE, outcome.getExtraChargeType());
        // 3 percent of the 1000-cent base is 30 cents, which gives the 1030-cent total checked
        // below.
        assertEquals(3.0, outcome.getExtraChargePercent(), 0.0);
        assertEquals(usd(1000), outcome.getBaseAmount());
        assertEquals(usd(1030), outcome.getTotalAmount());
    }

    @Test
    public void serviceFeeLookupAsksTheAppToDecide() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        settings.setProperty("profile.ServiceFeeEnabled", "Y");
        DecisionRun run = tokenSale(settings, 1000);

        ECLExtraChargeLookupOutcome outcome = run.decisionAsked;
        assertNotNull(run.toString(), outcome);
        assertTrue(outcome.isAllowExtraCharge());
        assertEquals(ECLExtraChargeType.SERVICE_FEE_P, outcome.getExtraChargeType());
        // 2.5 percent of 1000 cents adds 25 cents, hence the 1025-cent total.
        assertEquals(2.5, outcome.getExtraChargePercent(), 0.0);
        assertEquals(usd(1000), outcome.getBaseAmount());
        assertEquals(usd(1025), outcome.getTotalAmount());
    }

    @Test
    public void healthcareBinLookupHandsTheResultToTheApp() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        settings.setProperty("profile.vm_healthcare", "Y");
        settings.setProperty("card.hsa", "Y");
        DecisionRun run = tokenSale(settings, 1000);

        assertNotNull(run.toString(), run.binLookup);
        assertTrue(run.binLookup.isHsaCard());
    }
}
