/*
 * Checks DefaultTransactionFlow on its own, with a wrapper that has no reader, so every path stops
 * before the reader is asked. flow() builds a fresh flow whose listener turns each callback into a
 * short string in events, and the tests compare that list to the exact order expected. The static
 * signatureRequired check and the confirmation's cryptogram decoding are tested directly on
 * hand-made TLV data.
 */
package com.fenterio.terminal.roam.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.roam.CardReaderModes;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.fenterio.terminal.roam.RuaCardReaderMode;
import com.fenterio.terminal.roam.RuaSignatureRequestReason;
import com.fenterio.terminal.roam.RuaWrapperStatus;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationConfirmation;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowProperties;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.transaction.listener.RuaDefaultTransactionFlowListener;
import com.fenterio.terminal.roam.util.RuaTlvData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DefaultTransactionFlowTest {

    /**
     * The list is compared whole, so any extra callback, such as a status update, makes a test
     * fail.
     */
    private final List<String> events = new ArrayList<String>();

    private DefaultTransactionFlow flow() {
        // Null arguments leave no reader connected, which is what makes an otherwise valid sale
        // fail with DeviceNotConnected.
        DefaultTransactionFlow flow = new RuaTransactionFlowFactory(new RoamRuaWrapper(null, null, true)).getDefaultTransactionFlow();
        flow.setTransactionFlowListener(new RuaDefaultTransactionFlowListener() {
            public void onStatusUpdate(RuaWrapperStatus status) { events.add("status " + status); }
            public void onEmvApplicationSelectionRequired(List<ECLEmvApplication> applications) { events.add("select"); }
            public void onEmvAuthRequestDataAvailable(RuaEmvAuthorizationRequest request) { events.add("emvAuth"); }
            public void onEmvAuthConfirmationDataAvailable(RuaEmvAuthorizationConfirmation confirmation) { events.add("confirm"); }
            public void onAuthRequestDataAvailable(RuaTransactionFlowAuthorizationRequest request) { events.add("auth"); }
            public void onSignatureRequired(RuaSignatureRequestReason reason) { events.add("signature"); }
            public void onEmvTransactionCompleted() { events.add("completed"); }
            // Failures are recorded with their code, so the expected list can name the exact
            // reason.
            public void onEmvTransactionFailed(RuaWrapperError error) { events.add("failed " + error.getCode()); }
            public void onIgnoredAuthResponse() { events.add("ignoredAuth"); }
            public void onIgnoredEmvTransactionStart() { events.add("ignoredStart"); }
            public void onIgnoredEmvTransactionEnd() { events.add("ignoredEnd"); }
        });
        return flow;
    }

    private static RuaTransactionFlowProperties sale(long cents, RuaCardReaderMode... modes) {
        RuaTransactionFlowProperties properties = new RuaTransactionFlowProperties();
        properties.setTransactionBaseAmount(new ECLMoney(ECLCurrencyCode.USD, cents));
        // EnumSet.of needs a first element, so modes[0] is passed and is also repeated in the
        // varargs, where the set drops the duplicate; with no modes an empty set is used.
        properties.setSupportedCardReaderModes(new CardReaderModes(modes.length == 0
                ? EnumSet.noneOf(RuaCardReaderMode.class) : EnumSet.of(modes[0], modes)));
        return properties;
    }

    @Test
    public void transactionIsRefusedBeforeTheReaderIsAsked() {
        DefaultTransactionFlow flow = flow();
        // The checks run in a fixed order: with no modes the sale fails on modes before the amount
        // is looked at, a zero amount with chip fails on the amount, and only a valid sale reaches
        // the connection check. Each call gives one failure event and nothing else.
        flow.startTransaction(sale(1000));
        flow.startTransaction(sale(0, RuaCardReaderMode.CHIP));
        flow.startTransaction(sale(1000, RuaCardReaderMode.CHIP));

        assertEquals(Arrays.asList("failed NoAvailableModes", "failed AmountTooSmall", "failed DeviceNotConnected"), events);
    }

    @Test
    public void answersAndEndsOutsideTheirStepAreIgnored() {
        DefaultTransactionFlow flow = flow();
        // No transaction is running, so the authorization response and the end are each reported
        // as ignored and produce no failure.
        flow.sendEmvAuthResponse(new RuaEmvAuthorizationResponse(true));
        flow.endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);

        assertEquals(Arrays.asList("ignoredAuth", "ignoredEnd"), events);
    }

    @Test
    public void signatureFollowsTheCardholderVerificationTheCardPerformed() {
        // 0x1E is signature, so a signature is needed even with result byte 00.
        assertTrue(DefaultTransactionFlow.signatureRequired(cvm("1E0300")));
        // 0x43 with its 0x40 bit masked off is 0x03, a method that includes a signature; 0x42
        // gives 0x02, online PIN, which needs none.
        assertTrue(DefaultTransactionFlow.signatureRequired(cvm("430302")));
        assertFalse(DefaultTransactionFlow.signatureRequired(cvm("420302")));
        // No CVM required gives no signature, and missing TLV data gives false rather than an
        // exception.
        assertFalse(DefaultTransactionFlow.signatureRequired(cvm("1F0002")));
        assertFalse(DefaultTransactionFlow.signatureRequired(null));
    }

    /**
     * Builds TLV data holding only tag 9F34, the CVM results, in EMV format.
     */
    private static RuaTlvData cvm(String value) {
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("9F34", value);
        return new RuaTlvData(tags, null, null, null, RuaTrackDataFormat.EMV);
    }

    @Test
    public void cryptogramTypeIsTheTopTwoBitsOfTheCid() {
        // 0x41 AND 0xC0 is 0x40 and 0x01 gives 0x00: the low six bits are dropped and the result
        // stays two hex digits.
        assertEquals("40", new RuaEmvAuthorizationConfirmation(tag("9F27", "41"), null).getCryptogramInformationData());
        assertEquals("00", new RuaEmvAuthorizationConfirmation(tag("9F27", "01"), null).getCryptogramInformationData());
        // Without tag 9F27 the value is null.
        assertNull(new RuaEmvAuthorizationConfirmation(tag("9B", "6800"), null).getCryptogramInformationData());
    }

    private static RuaTlvData tag(String tag, String value) {
        return new RuaTlvData(Collections.singletonMap(tag, value), null, null, null, RuaTrackDataFormat.EMV);
    }
}
