/*
 * Before the test, writes a temporary mag-card file for a manually entered card, points the
 * simulated card reader at it and starts the gateway stub and SDK in simulator mode. After the
 * test, it stops the stub, clears the reader's file setting and deletes the file. keyedSale runs a
 * sale limited to manual entry, with card presence answered NO, and the test checks one approval
 * and one decline.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTriState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card sale keyed by hand against the gateway stand-in, as the app does it with manual entry
 * chosen: the card number is keyed on the card reader (here the simulated reader, whose keyed
 * card comes from its mag-card file with source MANUALLY_ENTERED), the card is not present.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayKeyedSaleJobTest {

    private GatewayJobSupport gateway;
    private File keyedCard;

    @Before
    public void setUp() throws Exception {
        keyedCard = File.createTempFile("keyed-card", ".json");
        Files.write(keyedCard.toPath(), ("{\"source\":\"MANUALLY_ENTERED\",\"maskedPan\":\"411111******1111\","
                + "\"expirationDate\":\"1230\",\"firstName\":\"KEYED\",\"lastName\":\"CARDHOLDER\",\"cardType\":\"CREDIT\","
                + "\"ksn\":\"FFFF445566001840000D\",\"encryptedTrack2Data\":\"00112233445566778899AABBCCDDEEFF\"}")
                .getBytes(StandardCharsets.UTF_8));
        // Both reader files must be set before the simulator-mode start; the options file is
        // cleared here.
        SimulatedCardReader.setOptionsFile("");
        SimulatedCardReader.setMagCardFile(keyedCard.getPath());
        gateway = GatewayJobSupport.start(GatewayJobSupport.settings(), true);
    }

    @After
    public void tearDown() {
        gateway.stop();
        // Resetting the mag-card file keeps this card out of any later simulator test in the same
        // process.
        SimulatedCardReader.setMagCardFile("");
        keyedCard.delete();
    }

    private GatewayJobSupport.Run keyedSale(long cents) {
        ECLTransactionInterface sale = gateway.processor().createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, cents));
        ECLCardTenderInterface card = gateway.processor().createCardTender();
        card.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.MANUALLY_ENTERED));
        GatewayJobSupport.Run run = new GatewayJobSupport.Run(gateway.processor());
        // If the SDK asks for card presence, Run answers NO from this field; left null, that
        // request would cancel the sale.
        run.cardPresent = ECLTriState.NO;
        return gateway.run(sale, card, run);
    }

    @Test
    public void keyedSaleIsApprovedAndOneTheGatewayDeclinesIsReportedDeclined() {
        GatewayJobSupport.Run approved = keyedSale(2000);
        assertNotNull(approved.toString(), approved.outcome);
        assertEquals(ECLTransactionAuthorizationResult.APPROVED, approved.outcome.getAuthorizationResult());
        // Casting to the card outcome type gives access to the entry type, confirming that the
        // keyed path was taken.
        assertEquals(ECLCardEntryType.MANUALLY_ENTERED, ((ECLCardTransactionOutcome) approved.outcome).getCardEntryType());

        // the stand-in's decline rule: cents .05
        GatewayJobSupport.Run declined = keyedSale(2005);
        assertNotNull(declined.toString(), declined.outcome);
        assertEquals(ECLTransactionAuthorizationResult.DECLINED, declined.outcome.getAuthorizationResult());
    }
}
