/*
 * Drives the wrapper end to end over USB only, against SimulatedReader holding one test card.
 * Before each test, connectReader attaches the card and releases the device manager singleton. It
 * then registers listeners that append every callback to the shared results list, searches for
 * readers and connects to the first one found. releaseReader undoes both after each test. One test
 * swipes the card and checks the masked card data; the other runs a chip sale through
 * DefaultTransactionFlow, approves its online request and checks the last command sent to the
 * reader.
 */
package com.fenterio.terminal.roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.terminal.roam.connectivity.RuaDeviceFindListener;
import com.fenterio.terminal.roam.dto.RuaAmountVerificationResponse;
import com.fenterio.terminal.roam.dto.RuaAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaCardData;
import com.fenterio.terminal.roam.dto.RuaCardReadRequest;
import com.fenterio.terminal.roam.dto.RuaCardReadResponse;
import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateResponse;
import com.fenterio.commerce.GatewayJobSupport;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationConfirmation;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowProperties;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.transaction.DefaultTransactionFlow;
import com.fenterio.terminal.roam.transaction.listener.RuaDefaultTransactionFlowListener;
import com.landicorp.usb.manager.SimulatedReader;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import nornelin.content.android.AndroidContext;

/**
 * Search, connect, swipe read and a contact EMV sale through the wrapper, the reader API, the reader's command layer
 * and the comm library's USB link, against the comm library stand-in's simulated reader holding a test card.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamRuaWrapperCardReadTest {

    /**
     * The test card's KSN with its last counter digit advanced by one; each test attaches a fresh
     * card, so both the swipe and the chip sale expect exactly one increment.
     */
    private static final String KSN_AFTER_ONE_READ = "FFFF9876543210E00001";

    /** The test card in the simulated reader (the rest takes the reader's defaults). */
    private static Properties testCard() {
        Properties card = new Properties();
        card.setProperty("serial", "SN0012345678901234567");
        card.setProperty("ksn", "FFFF9876543210E00000");
        card.setProperty("pan", "4111111111111111");
        card.setProperty("name", "DOE/JOHN");
        card.setProperty("expiry", "2512");
        card.setProperty("aid", "A0000000031010");
        card.setProperty("label", "VISA");
        // This CVM result names a signature, which is why the chip sale ends by asking for one.
        card.setProperty("cvm", "1E0300");
        return card;
    }

    /**
     * Shared sink for connection and operation callbacks in arrival order; the tests read its last
     * element to see the newest outcome.
     */
    private final List<Object> results = new ArrayList<Object>();
    private RoamRuaWrapper wrapper;

    @Before
    public void connectReader() {
        SimulatedReader.attach(testCard());
        // Releasing the singleton first drops any connection left from an earlier test, so the
        // search sees the freshly attached simulated reader.
        RP750XDeviceManager.getInstance().release();
        wrapper = new RoamRuaWrapper(null, new AndroidContext(RuntimeEnvironment.getApplication()), true);
        wrapper.addWrapperConnectionListener(new RuaWrapperConnectionListener() {
            public void onDeviceConnect(RuaDeviceInformation information) { results.add(information); }
            public void onDeviceConnectFailure(RuaWrapperError error) { results.add(error); }
            public void onDeviceDisconnect() { results.add("disconnected"); }
        });
        wrapper.setWrapperOperationListener(new OperationRecorder(results));
        final List<String> found = new ArrayList<String>();
        wrapper.findDevices(new RuaDeviceFindListener() {
            public void ruaDeviceFound(String name, ConnectivitySettings.ConnectivityType type) { found.add(name); }
            public void ruaDeviceSearchDone() { }
        }, EnumSet.of(ConnectivitySettings.ConnectivityType.USB));
        // await polls until the condition holds, so the connect below runs only after the search
        // has reported at least one reader name.
        GatewayJobSupport.await(() -> !found.isEmpty(), "USB reader search");
        wrapper.connect(found.get(0));
        // Either a device information object or a connect error ends this wait; the tests cast the
        // first result and so fail loudly if connecting failed.
        GatewayJobSupport.await(() -> !results.isEmpty(), "reader connect");
    }

    @After
    public void releaseReader() {
        // Runs in the reverse order of connectReader, so the next test starts with no connection
        // and no attached card.
        RP750XDeviceManager.getInstance().release();
        SimulatedReader.detach();
    }

    @Test
    public void swipedCardArrivesMaskedWithItsKsnAndEncryptedTracks() {
        RuaDeviceInformation information = (RuaDeviceInformation) results.get(0);
        assertEquals("SN0012345678901234567", information.getSerialNumber());
        // During connection the reader must have received a command starting with this prefix.
        assertTrue(SimulatedReader.attached().received().stream().anyMatch(command -> command.startsWith("FF810000")));

        RuaCardReadRequest request = new RuaCardReadRequest();
        request.enableMagstripe(true);
        wrapper.startCardRead(request);
        // Waits on the last recorded result, because results already holds the connect outcome at
        // index 0.
        GatewayJobSupport.await(() -> results.get(results.size() - 1) instanceof RuaCardReadResponse, "swipe read");

        RuaCardData card = ((RuaCardReadResponse) results.get(results.size() - 1)).getCardData();
        assertEquals(RuaCardReadSource.MAGSTRIPE, card.getCardReadSource());
        // The card's name field holds the last name, a slash and the first name, and the wrapper
        // splits it at the slash.
        assertEquals("DOE", card.getCardholderLastName());
        assertEquals("JOHN", card.getCardholderFirstName());
        assertEquals("2512", card.getExpirationDate());
        assertNotNull(card.getPan());
        // The PAN must end with its real last four digits but must not contain its first eight in
        // a row, so the middle digits are masked.
        assertTrue(card.getPan().endsWith("1111") && !card.getPan().contains("41111111"));
        assertEquals(KSN_AFTER_ONE_READ, card.getEncryptionKsn());
        // The message argument is the value itself, so a failure shows what came back; 64
        // uppercase hex digits are 32 bytes of encrypted tracks.
        assertTrue(card.getTrackAllEncrypted(), card.getTrackAllEncrypted().matches("[0-9A-F]{64}"));
    }

    @Test
    public void contactSaleGoesOnlineAndEndsWithTheCardsAnswer() {
        final List<Object> events = new ArrayList<Object>();
        // The flow comes from the connected wrapper's factory, so it uses the reader connection
        // set up in connectReader.
        DefaultTransactionFlow flow = wrapper.getTransactionFlowFactory().getDefaultTransactionFlow();
        flow.setTransactionFlowListener(new RuaDefaultTransactionFlowListener() {
            public void onStatusUpdate(RuaWrapperStatus status) { }
            public void onEmvApplicationSelectionRequired(List<ECLEmvApplication> applications) { events.add("select"); }
            public void onEmvAuthRequestDataAvailable(RuaEmvAuthorizationRequest request) { events.add(request); }
            public void onEmvAuthConfirmationDataAvailable(RuaEmvAuthorizationConfirmation confirmation) { events.add(confirmation); }
            public void onAuthRequestDataAvailable(RuaTransactionFlowAuthorizationRequest request) { events.add("swipe"); }
            public void onSignatureRequired(RuaSignatureRequestReason reason) { events.add(reason); }
            public void onEmvTransactionCompleted() { events.add("completed"); }
            public void onEmvTransactionFailed(RuaWrapperError error) { events.add(error); }
            public void onIgnoredAuthResponse() { events.add("ignored"); }
            public void onIgnoredEmvTransactionStart() { events.add("ignored"); }
            public void onIgnoredEmvTransactionEnd() { events.add("ignored"); }
        });
        RuaTransactionFlowProperties sale = new RuaTransactionFlowProperties();
        sale.setTransactionBaseAmount(new ECLMoney(ECLCurrencyCode.USD, 1000L));
        // Chip only, so the simulated card is read by contact and no swipe path runs.
        sale.setSupportedCardReaderModes(new CardReaderModes(EnumSet.of(RuaCardReaderMode.CHIP)));

        flow.startTransaction(sale);
        // The first event must be the online authorization request; the cast below fails if the
        // flow asked for application selection or failed instead.
        GatewayJobSupport.await(() -> !events.isEmpty(), "online request");
        RuaEmvAuthorizationRequest request = (RuaEmvAuthorizationRequest) events.get(0);
        assertEquals(RuaCardReadSource.EMV_CONTACT, request.getCardSource());
        // 1000 cents becomes the amount tag as twelve zero-padded digits: "000000001000".
        assertEquals("000000001000", request.getTlvData().getEmvTagValue("9F02"));
        // Sixteen hex digits make an eight-byte cryptogram.
        assertTrue(request.getTlvData().getEmvTagValue("9F26").matches("[0-9A-F]{16}"));
        // The KSN travels inside the TLV data, with the same single increment as in the swipe
        // test.
        assertEquals(KSN_AFTER_ONE_READ, request.getTlvData().getEncryptionKsn());
        assertFalse(wrapper.bypassCreditSurcharge());

        RuaEmvAuthorizationResponse approval = new RuaEmvAuthorizationResponse(true);
        // Tag 8A carries the approval's response code, and the reader must get it back TLV-encoded
        // as 8A, length 02, value 3030.
        approval.putEmvTagValue("8A", "3030");
        flow.sendEmvAuthResponse(approval);
        // The wait also ends once more than three events have arrived, so a failure or an extra
        // event stops it early and the assertions below report it.
        GatewayJobSupport.await(() -> events.contains("completed") || events.size() > 3, "completion");

        List<String> received = SimulatedReader.attached().received();
        // The last command the reader received is the completion, sent after the approval.
        String complete = received.get(received.size() - 1);
        assertTrue(complete.startsWith("FF811500") && complete.contains("8A023030"));
        // The confirmation follows the request; its cryptogram information data keeps only the top
        // two bits of tag 9F27, here 40.
        assertEquals("40", ((RuaEmvAuthorizationConfirmation) events.get(1)).getCryptogramInformationData());
        // The card's CVM result names a signature and the device cannot capture one, so the flow
        // asks for it and then completes; nothing else may follow.
        assertEquals(Arrays.asList(RuaSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED, "completed"),
                events.subList(2, events.size()));
    }

    /**
     * Records only card read and cancel outcomes into the shared list; the other operation
     * callbacks do nothing, since these tests do not use them.
     */
    private static final class OperationRecorder implements RoamRuaWrapperOperationListener {
        private final List<Object> results;

        OperationRecorder(List<Object> results) {
            this.results = results;
        }

        public void onStatusUpdate(RuaWrapperStatus status) { }
        public void onCardReadDataAvailable(RuaCardReadResponse response) { results.add(response); }
        public void onCardReadFailure(RuaWrapperError error) { results.add(error); }
        public void onCancelCardReadCompleted() { results.add("cancelled"); }
        public void onCancelCardReadFailed(RuaWrapperError error) { results.add(error); }
        public void onAuthorizationRequest(RuaAuthorizationRequest request) { }
        public void onEmvAuthorizationRequest(RuaEmvAuthorizationRequest request) { }
        public void onEmvCapkUpdateCompleted(RuaEmvCapkUpdateResponse response) { }
        public void onEmvCapkUpdateFailure(RuaWrapperError error) { }
        public void onAmountVerificationAvailable(RuaAmountVerificationResponse response) { }
        public void onAmountVerificationFailure(RuaWrapperError error) { }
        public void onRebootDeviceStarting() { }
        public void onRebootDeviceFailure(RuaWrapperError error) { }
        public void onResetDeviceStateSuccess() { }
        public void onResetDeviceStateFailure(RuaWrapperError error) { }
        public void onDeviceStatusCompleted(RuaDeviceStatusResponse response) { }
        public void onDeviceStatusFailure(RuaWrapperError error) { }
    }
}
