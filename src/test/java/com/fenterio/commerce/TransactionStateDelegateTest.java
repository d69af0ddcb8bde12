/*
 * Drives a sale through CommerceTransactionProcessor's state handling with no gateway and no
 * looper. RecordingProcessor overrides the three operations the states hand work back to, and logs
 * each one. RecordingListener logs completion, cancellation and failure codes. NOW runs every
 * posted task at once, so all effects can be seen when a processor call returns. The tests check
 * which state object the sale holds after each call, whether it may be cancelled, and the exact
 * order of recorded calls and events.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

import nornelin.os.Handler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * A sale created by the processor goes through its states as the processor's strategies drive
 * them: start (initial state), continue and cancel (manual state), then the final state.
 */
public class TransactionStateDelegateTest {

    /** Runs each runnable at once, so listener calls arrive before the processor call returns. */
    private static final ECLDispatcher NOW = new ECLDispatcher(new Handler() {
        @Override public boolean post(Runnable runnable) { runnable.run(); return true; }
        // A delayed task also runs on the spot, so timed steps happen synchronously.
        @Override public boolean postDelayed(Runnable runnable, int delayMillis) { runnable.run(); return true; }
        // Nothing is ever queued, so cancel, cleanup and restart have nothing to do.
        @Override public void cancel(Runnable runnable) { }
        @Override public void cleanup() { }
        @Override public void restart() { }
    });

    /** The processor without a gateway: records what the states hand back to it. */
    private static class RecordingProcessor extends CommerceTransactionProcessor {
        final List<String> calls = new ArrayList<>();

        RecordingProcessor() {
            // NOW is passed as the dispatcher, and null for the four other collaborators, which
            // none of the overrides below use.
            super(null, NOW, null, null, null);
        }

        @Override
        public void prvProcessTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
            calls.add("process");
        }

        @Override
        public void prvContinueTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
            calls.add("continue");
        }

        @Override
        ECCError doCancelTransaction(Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
            calls.add("cancel");
            // The cancel path reports to the listener itself, which is how "cancel" reaches the
            // listener's events. It returns null as no error.
            listener.transactionDidCancel(transaction, tender);
            return null;
        }
    }

    private static class RecordingListener extends ECLTransactionProcessingListener {
        final List<String> events = new ArrayList<>();

        /**
         * Prompts and lookups are left empty because these tests never answer them. Only the three
         * end events below are recorded.
         */
        @Override public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) { }
        @Override public void needsPaymentAccountTypeSelection(ECLTransactionInterface transaction, ECLTenderInterface tender, EnumSet<ECLTransactionPaymentAndAccountType> types, ECLTransactionProcessingCallbackListener callback) { }
        @Override public void requireAvsFieldInformation(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLAVSField field, ECLTransactionProcessingCallbackListener callback) { }
        @Override public void shouldProvideInformation(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionRequirementsInterface transactionRequirements, ECLTenderRequirementsInterface tenderRequirements) { }
        @Override public void shouldSetCardReaderToUse(ECLTransactionInterface transaction, ECLTenderInterface tender, List<String> serialNumbers) { }
        @Override public void requireExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome outcome, ECLTransactionProcessingCallbackListener callback) { }
        @Override public void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome outcome) { }
        @Override public void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLBinLookupResult result) { }
        @Override public void transactionDidComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome outcome) { events.add("complete"); }
        @Override public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender) { events.add("cancel"); }

        @Override
        public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {
            // The first error is cast to ECLCommerceError so its code can be compared with the
            // ECLCommerceError.Codes values.
            events.add("fail " + ((ECLCommerceError) errors.get(0)).getCode());
        }
    }

    @Test
    public void saleGoesFromStartThroughContinueAndCancelToCompleted() {
        RecordingProcessor processor = new RecordingProcessor();
        RecordingListener listener = new RecordingListener();
        // The cast to Transaction gives access to getState and canCancel, which are checked below.
        Transaction sale = (Transaction) processor.createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, 1000L));
        ECLTenderInterface cash = processor.createCashTender();
        // Before processing, the sale is in the TransactionExecutor start state, which does not
        // allow cancelling.
        assertTrue(sale.getState() instanceof TransactionExecutor);
        assertFalse(sale.canCancel());

        // Because of NOW, prvProcessTransaction has already run and logged "process" when this
        // call returns.
        processor.processTransaction(sale, cash, listener);
        // This processor allows cancelling, so the sale runs in the manual (cancellable) state.
        assertTrue(sale.getState() instanceof ActiveTransactionState);
        assertTrue(sale.canCancel());
        assertTrue(sale.getState().isManual());

        processor.continueProcessingTransaction(sale, cash, listener);
        // null means the cancel was accepted.
        assertNull(processor.cancelTransaction(sale, cash, listener));

        // The order shows that each processor call reached its override exactly once. The listener
        // saw only the cancel, with no completion.
        assertEquals(List.of("process", "continue", "cancel"), processor.calls);
        assertEquals(List.of("cancel"), listener.events);
        // After the cancel, the sale is in the final CompletedTransactionHandler state and can no
        // longer be cancelled.
        assertTrue(sale.getState() instanceof CompletedTransactionHandler);
        assertFalse(sale.canCancel());
    }

    @Test
    public void busyProcessorRejectsAnotherStartAndFinishedSaleCannotRestart() {
        RecordingProcessor processor = new RecordingProcessor();
        RecordingListener listener = new RecordingListener();
        Transaction sale = (Transaction) processor.createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, 1000L));
        ECLTenderInterface cash = processor.createCashTender();

        // The first start puts the sale in the manual state and logs "process".
        processor.processTransaction(sale, cash, listener);
        // A second start while the first is still open fails with
        // ECLTransactionOtherTransactionBeingProcessed, reported through transactionDidFail.
        processor.processTransaction(sale, cash, listener);
        assertEquals(List.of("fail " + ECLCommerceError.Codes.ECLTransactionOtherTransactionBeingProcessed), listener.events);

        // The cancel moves the sale to the final state. Clearing the events leaves only the later
        // failures to compare.
        processor.cancelTransaction(sale, cash, listener);
        listener.events.clear();
        // A restart and a continue on the finished sale both fail with
        // ECLTransactionAlreadyCompleted.
        processor.processTransaction(sale, cash, listener);
        processor.continueProcessingTransaction(sale, cash, listener);
        assertEquals(List.of("fail " + ECLCommerceError.Codes.ECLTransactionAlreadyCompleted,
                "fail " + ECLCommerceError.Codes.ECLTransactionAlreadyCompleted), listener.events);
        // None of the rejected calls reached an override: only the first start and the cancel are
        // logged, and "continue" never appears.
        assertEquals(List.of("process", "cancel"), processor.calls);
    }
}
