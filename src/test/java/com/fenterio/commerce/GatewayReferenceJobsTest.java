/*
 * Exercises transactions that depend on an earlier one, plus a standalone refund and a balance
 * inquiry. Each test starts a GatewayJobSupport and creates transactions from its processor. It
 * runs each transaction with a tender through gateway.run, and the Run it gets back holds either
 * an outcome or errors. A token sale or pre-auth comes first and yields the identifier that later
 * refunds, voids, pre-auth follow-ups and tip adjusts refer to, each paired with a credit-only
 * tender. The settings field is filled by start and read by tokenCard, so start must run before
 * any token tender is built.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5 against the gateway stand-in: transactions that refer to an earlier one (linked refund,
 * void, pre-auth complete / increment / delete, tip adjust), standalone refund and balance
 * inquiry, each created through the account's transaction processor as the sample app does.
 * Card sales use the test card's token on file (card.token), since no card reader is attached;
 * the balance inquiry (debit, swiped only) uses the simulated reader with a debit card file.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayReferenceJobsTest {

    /**
     * Null until a test starts a gateway, which lets stop skip tests that failed before that
     * point.
     */
    private GatewayJobSupport gateway;
    /**
     * Needed by tokenCard for card.token, so it must be assigned before the first token tender is
     * built.
     */
    private Properties settings;

    @After
    public void stop() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * Amounts are whole cents, so usd(1000) is ten dollars.
     */
    private static ECLMoney usd(long cents) {
        return new ECLMoney(ECLCurrencyCode.USD, cents);
    }

    /**
     * Allowing only token entry makes the sale use the card.token value on file rather than wait
     * for a reader.
     */
    private ECLCardTenderInterface tokenCard() {
        ECLCardTenderInterface tender = gateway.processor().createCardTender();
        tender.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.TOKEN));
        tender.setTokenizedCardNumber(settings.getProperty("card.token"));
        return tender;
    }

    /**
     * Sets no token or card number; the referring transaction carries the earlier identifier, and
     * the tender only limits the card type to credit.
     */
    private ECLCardTenderInterface creditCard() {
        ECLCardTenderInterface tender = gateway.processor().createCardTender();
        tender.setAllowedCardTypes(EnumSet.of(ECLCardType.CREDIT));
        return tender;
    }

    private void start(Properties settings) throws Exception {
        this.settings = settings;
        gateway = GatewayJobSupport.start(settings);
    }

    /**
     * Puts the whole Run in the failure message when no outcome came back, then checks approval
     * and type; the returned outcome supplies identifiers and amounts to the caller.
     */
    private static ECLTransactionOutcome approved(GatewayJobSupport.Run run, ECLTransactionType type) {
        if (run.outcome == null) {
            fail("no outcome: " + run);
        }
        assertEquals(run.toString(), ECLTransactionAuthorizationResult.APPROVED, run.outcome.getAuthorizationResult());
        assertEquals(type, run.outcome.getTransactionType());
        return run.outcome;
    }

    /**
     * Fails unless at least one error came back; only the first error's code is returned, and the
     * cast assumes it is an ECLCommerceError.
     */
    private static ECLCommerceError.Codes failure(GatewayJobSupport.Run run) {
        if (run.errors == null || run.errors.isEmpty()) {
            fail("expected a failure: " + run);
        }
        return ((ECLCommerceError) run.errors.get(0)).getCode();
    }

    /**
     * Returns the approved sale's identifier, which is the reference every later linked
     * transaction needs.
     */
    private String tokenSale(long cents) {
        ECLTransactionInterface sale = gateway.processor().createSaleTransactionWithSubtotal(usd(cents));
        return approved(gateway.run(sale, tokenCard()), ECLTransactionType.SALE).getIdentifier();
    }

    @Test
    public void linkedRefundOfACardSaleIsApprovedAndNotAboveWhatIsLeft() throws Exception {
        start(GatewayJobSupport.settings());
        String saleId = tokenSale(1000);

        // Refunds 400 of the 1000 sale, leaving 600 refundable.
        ECLTransactionOutcome refund = approved(gateway.run(
                gateway.processor().createLinkedRefundTransactionWithTotal(usd(400), saleId), creditCard()),
                ECLTransactionType.REFUND);
        assertEquals(usd(400), refund.getAmountAuthorized());

        // Another 700 would bring refunds to 1100 against a 1000 sale, so the gateway must refuse
        // it and return no outcome.
        GatewayJobSupport.Run tooMuch = gateway.run(
                gateway.processor().createLinkedRefundTransactionWithTotal(usd(700), saleId), creditCard());
        assertEquals(tooMuch.toString(), null, tooMuch.outcome);
        assertEquals(ECLCommerceError.Codes.ECLTransactionRefundExceedsAmountAllowed, failure(tooMuch));
    }

    @Test
    public void standaloneRefundInCashIsApproved() throws Exception {
        start(GatewayJobSupport.settings());
        // Has no earlier identifier and uses a cash tender, so no card is involved at all.
        ECLTransactionOutcome refund = approved(gateway.run(
                gateway.processor().createStandaloneRefundTransactionWithTotal(usd(500)),
                gateway.processor().createCashTender()), ECLTransactionType.REFUND);
        assertEquals(usd(500), refund.getAmountAuthorized());
    }

    @Test
    public void voidOfACardSaleIsApprovedOnceOnly() throws Exception {
        start(GatewayJobSupport.settings());
        String saleId = tokenSale(1200);

        approved(gateway.run(gateway.processor().createVoidTransactionWithTotal(usd(1200), saleId), creditCard()),
                ECLTransactionType.VOID);
        // Voids the same sale a second time.
        GatewayJobSupport.Run again = gateway.run(
                gateway.processor().createVoidTransactionWithTotal(usd(1200), saleId), creditCard());
        // Passes if the outcome is missing or is not approved; only a second approval fails the
        // test.
        assertTrue(again.toString(), again.outcome == null || !again.outcome.isApproved());
    }

    @Test
    public void preAuthIsIncrementedCompletedAndAnotherDeleted() throws Exception {
        start(GatewayJobSupport.settings());
        ECLTransactionInterface preAuth = gateway.processor().createPreAuthTransactionWithSubtotal(usd(2000));
        String authId = approved(gateway.run(preAuth, tokenCard()), ECLTransactionType.PRE_AUTH).getIdentifier();

        // The increment still reports PRE_AUTH as its type, and it raises the hold to 2000 + 500 =
        // 2500, which covers the 2300 completion below.
        approved(gateway.run(gateway.processor().createPreAuthIncrementTransactionWithSubtotal(usd(500), authId),
                creditCard()), ECLTransactionType.PRE_AUTH);
        ECLTransactionOutcome complete = approved(gateway.run(
                gateway.processor().createPreAuthCompleteTransactionWithTotal(usd(2300), authId), creditCard()),
                ECLTransactionType.PRE_AUTH_COMPLETE);
        assertEquals(usd(2300), complete.getAmountAuthorized());

        // A separate 900 pre-auth is deleted with its own identifier and total, so the delete
        // leaves the completed hold alone.
        String otherId = approved(gateway.run(gateway.processor().createPreAuthTransactionWithSubtotal(usd(900)),
                tokenCard()), ECLTransactionType.PRE_AUTH).getIdentifier();
        approved(gateway.run(gateway.processor().createPreAuthDeleteTransactionWithTotal(usd(900), otherId),
                creditCard()), ECLTransactionType.PRE_AUTH_DELETE);
    }

    @Test
    public void tipAdjustOfACardSaleNeedsAServiceAccount() throws Exception {
        Properties settings = GatewayJobSupport.settings();
        // Tip adjust is only allowed when the profile's market segment is SERVICE; the next test
        // shows the default settings refuse it.
        settings.setProperty("profile.vm_market_segment", "SERVICE");
        start(settings);
        String saleId = tokenSale(1500);

        ECLTransactionOutcome tip = approved(gateway.run(
                gateway.processor().createTipAdjustTransaction(saleId, usd(300), false), creditCard()),
                ECLTransactionType.TIP_ADJUST);
        // Checks the outcome's tip amount (300 on the 1500 sale), not its authorized amount.
        assertEquals(usd(300), tip.getTipAmount());
    }

    @Test
    public void tipAdjustIsRefusedForAnAccountWithoutGratuity() throws Exception {
        start(GatewayJobSupport.settings());
        // The refusal is raised when the transaction is created, so any identifier works and
        // nothing reaches the gateway.
        try {
            gateway.processor().createTipAdjustTransaction("any", usd(300), false);
            fail("tip adjust created for an account without gratuity");
        } catch (ECLCommerceException e) {
            assertEquals(ECLCommerceError.Codes.ECLTransactionTipNotAllowedForAccount, e.getCode());
        }
    }

    @Test
    public void balanceInquiryOfASwipedDebitCardReportsTheBalance() throws Exception {
        // The debit card file is read by the simulated reader; the finally block clears that
        // setting and deletes the file so later tests do not swipe this card.
        File debitCard = File.createTempFile("debit-card", ".json");
        try {
            Files.write(debitCard.toPath(), ("{\"source\":\"SWIPE\",\"maskedPan\":\"476173******0010\",\"expirationDate\":\"1230\","
                    + "\"cardType\":\"DEBIT\",\"accountType\":\"CHECKING\",\"ksn\":\"FFFF445566001840000D\","
                    + "\"encryptedTrack2Data\":\"00112233445566778899AABBCCDDEEFF\",\"cardReaderPin\":{\"ksn\":\"FFFF445566001840000E\","
                    + "\"pin\":\"0123456789ABCDEF\",\"encryptionMethod\":\"DUKPT\"}}").getBytes(StandardCharsets.UTF_8));
            SimulatedCardReader.setOptionsFile("");
            SimulatedCardReader.setMagCardFile(debitCard.getPath());
            // Assigned here because this test starts the gateway without going through start.
            settings = GatewayJobSupport.settings();
            gateway = GatewayJobSupport.start(settings, true);
            ECLCardTenderInterface debit = gateway.processor().createCardTender();
            debit.setAllowedCardTypes(EnumSet.of(ECLCardType.DEBIT));

            ECLTransactionOutcome inquiry = approved(gateway.run(gateway.processor().createBalanceInquiryTransaction(), debit),
                    ECLTransactionType.BALANCE_INQUIRY);
            // The balance is only available on the card outcome subtype, hence the cast; the
            // expected value is 12345 cents.
            assertEquals(usd(12345), ((ECLCardTransactionOutcome) inquiry).getAccountBalance());
        } finally {
            SimulatedCardReader.setMagCardFile("");
            debitCard.delete();
        }
    }
}
