package com.fenterio.terminal.roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.terminal.roam.dto.RuaAmountVerificationResponse;
import com.fenterio.terminal.roam.dto.RuaAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaCardData;
import com.fenterio.terminal.roam.dto.RuaCardReadRequest;
import com.fenterio.terminal.roam.dto.RuaCardReadResponse;
import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateResponse;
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
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import nornelin.content.android.AndroidContext;

/**
 * Connect, swipe read and a contact EMV sale through the wrapper, the reader API and the reader's command layer, with
 * a scripted transport in place of the reader link.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamRuaWrapperCardReadTest {

    private static final String KSN = "FFFF9876543210E00001";
    private static final Map<Parameter, String> CARD = new EnumMap<Parameter, String>(Parameter.class);
    private static final Map<Parameter, String> CARD_FINAL = new EnumMap<Parameter, String>(Parameter.class);

    static {
        CARD.put(Parameter.ApplicationIdentifier, "A0000000031010");
        CARD.put(Parameter.ApplicationLabel, "VISA");
        CARD.put(Parameter.AmountAuthorizedNumeric, "000000001000");
        CARD.put(Parameter.CryptogramInformationData, "80");
        CARD.put(Parameter.ApplicationCryptogram, "1122334455667788");
        CARD.put(Parameter.KSN, KSN);
        CARD.put(Parameter.EncryptedTrack, "0A0B0C");
        CARD_FINAL.putAll(CARD);
        CARD_FINAL.put(Parameter.CryptogramInformationData, "40");
        CARD_FINAL.put(Parameter.CardholderVerificationMethodResults, "1E0300");
        CARD_FINAL.put(Parameter.TransactionStatusInformation, "6800");
    }

    /** Answers each command as a reader would, from the command alone. */
    private static final class ScriptedReader implements CommunicationAdapterInterface {
        final List<Command> commands = new ArrayList<Command>();
        final List<String> sent = new ArrayList<String>();
        boolean connected;

        @Override
        public void open(DeviceConnectionInfo info, ConnectionCallback callback) {
            assertEquals(DeviceConnectionInfo.BLUETOOTH, info.getCommunicationChannel());
            connected = true;
            callback.onOpenSuccess();
        }

        @Override
        public void execute(Command command, String commandString, int timeout, CommandCallback callback) {
            commands.add(command);
            sent.add(commandString);
            callback.onCommandSent(command, commandString);
            callback.onSuccess(command, reply(command));
        }

        private static byte[] reply(Command command) {
            switch (command) {
                case ReadCapabilities:
                    return bytes(new byte[15], "SN0012345678901234567".getBytes());
                case ReadVersion:
                    return padded("RP750X", 190);
                case WaitForMagneticCardSwipe:
                    return bytes(track((byte) 0x20, "B4111111111111111^DOE/JOHN^2512101000"),
                            track((byte) 0x30, "4111111111111111=2512101000"), new byte[]{1});
                case EMVStartTransaction:
                    return bytes(new byte[]{0}, encode(new ArrayList<Parameter>(RoamRuaWrapper.AMOUNT_DOL), CARD));
                case EMVTransactionData:
                    return bytes(new byte[]{1}, encode(new ArrayList<Parameter>(RoamRuaWrapper.ONLINE_DOL), CARD));
                case EMVCompleteTransaction:
                    List<Parameter> responseDol = new ArrayList<Parameter>(RoamRuaWrapper.RESPONSE_DOL);
                    responseDol.add(Parameter.KSN);
                    responseDol.add(Parameter.EncryptedTrack);
                    return bytes(new byte[]{0}, encode(responseDol, CARD_FINAL));
                case EncryptedDataStatus:
                    return bytes(new byte[]{2, 0}, padded(KSN, 41), new byte[3], new byte[]{3, 0x0A, 0x0B, 0x0C});
                default:
                    return new byte[0];
            }
        }

        /** The data objects in list order, each as the reader's reply lays it out. */
        private static byte[] encode(List<Parameter> list, Map<Parameter, String> values) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Parameter parameter : list) {
                String value = values.get(parameter);
                byte[] data = value == null ? new byte[parameter.getMinLength()]
                        : parameter.getTagValueFormat() == ValueFormat.BINARY || parameter.getTagValueFormat() == ValueFormat.NUMERIC
                        ? HexUtils.convertHexToByteArray(value) : value.getBytes();
                if (parameter.isProprietary() || (parameter.isVariableLength() && parameter.getTagValueFormat() == ValueFormat.BINARY)) {
                    out.write(data.length >> 8);
                    out.write(data.length);
                    out.write(data, 0, data.length);
                } else {
                    out.write(Arrays.copyOf(data, parameter.getMaxLength()), 0, parameter.getMaxLength());
                }
            }
            return out.toByteArray();
        }

        private static byte[] track(byte offset, String text) {
            byte[] data = new byte[text.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (text.charAt(i) - offset);
            }
            return bytes(new byte[]{0, 0, (byte) data.length}, data);
        }

        private static byte[] padded(String text, int length) {
            byte[] data = new byte[length];
            Arrays.fill(data, (byte) ' ');
            System.arraycopy(text.getBytes(), 0, data, 0, text.length());
            return data;
        }

        private static byte[] bytes(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                out.write(part, 0, part.length);
            }
            return out.toByteArray();
        }

        @Override public boolean cancelExecute() { return true; }
        @Override public void cancelFirmwareUpdate() { }
        @Override public void cancelOpen() { }
        @Override public void close(String message, ConnectionCallback callback) { connected = false; callback.onClose(message); }
        @Override public CommunicationType getActiveCommunicationType() { return CommunicationType.Bluetooth; }
        @Override public boolean isConnected() { return connected; }
        @Override public void startCalibration(CalibrationListener listener) { }
        @Override public void stopCalibration() { }
        @Override public void triggerRki(String vendor, DeviceConnectionInfo info, CommandCallback callback) { }
        @Override public void updateFirmware(String path, DeviceConnectionInfo info, CommandCallback callback, ConnectionCallback connection) { }
    }

    private static ScriptedReader reader;
    private final List<Object> results = new ArrayList<Object>();
    private RoamRuaWrapper wrapper;

    @Before
    public void connectReader() {
        if (reader == null) {
            reader = new ScriptedReader();
            LandiCommunicationManager communicationManager = new LandiCommunicationManager();
            communicationManager.setLandiCommunicationAdapter(reader);
            RP750XDeviceManager.getInstance(communicationManager);
        }
        reader.connected = false;
        reader.commands.clear();
        wrapper = new RoamRuaWrapper(null, new AndroidContext(RuntimeEnvironment.getApplication()), true);
        wrapper.addWrapperConnectionListener(new RuaWrapperConnectionListener() {
            public void onDeviceConnect(RuaDeviceInformation information) { results.add(information); }
            public void onDeviceConnectFailure(RuaWrapperError error) { results.add(error); }
            public void onDeviceDisconnect() { results.add("disconnected"); }
        });
        wrapper.setWrapperOperationListener(new OperationRecorder(results));
        wrapper.connect("00:11:22:33:44:55");
    }

    @Test
    public void swipedCardArrivesMaskedWithItsKsnAndEncryptedTracks() {
        RuaDeviceInformation information = (RuaDeviceInformation) results.get(0);
        assertEquals("SN0012345678901234567", information.getSerialNumber());
        assertTrue(reader.commands.contains(Command.SubmitAIDsList));

        RuaCardReadRequest request = new RuaCardReadRequest();
        request.enableMagstripe(true);
        wrapper.startCardRead(request);

        RuaCardData card = ((RuaCardReadResponse) results.get(results.size() - 1)).getCardData();
        assertEquals(RuaCardReadSource.MAGSTRIPE, card.getCardReadSource());
        assertEquals("DOE", card.getCardholderLastName());
        assertEquals("JOHN", card.getCardholderFirstName());
        assertEquals("2512", card.getExpirationDate());
        assertNotNull(card.getPan());
        assertTrue(card.getPan().endsWith("1111") && !card.getPan().contains("41111111"));
        assertEquals(KSN, card.getEncryptionKsn());
        assertEquals("0A0B0C", card.getTrackAllEncrypted());
        assertNull(card.getCardEncryptionFormat());
    }

    @Test
    public void contactSaleGoesOnlineAndEndsWithTheCardsAnswer() {
        final List<Object> events = new ArrayList<Object>();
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
        sale.setSupportedCardReaderModes(new CardReaderModes(EnumSet.of(RuaCardReaderMode.CHIP)));

        flow.startTransaction(sale);
        RuaEmvAuthorizationRequest request = (RuaEmvAuthorizationRequest) events.get(0);
        assertEquals(RuaCardReadSource.EMV_CONTACT, request.getCardSource());
        assertEquals("000000001000", request.getTlvData().getEmvTagValue("9F02"));
        assertEquals("1122334455667788", request.getTlvData().getEmvTagValue("9F26"));
        assertEquals(KSN, request.getTlvData().getEncryptionKsn());
        assertFalse(wrapper.bypassCreditSurcharge());

        RuaEmvAuthorizationResponse approval = new RuaEmvAuthorizationResponse(true);
        approval.putEmvTagValue("8A", "3030");
        flow.sendEmvAuthResponse(approval);

        String complete = reader.sent.get(reader.sent.size() - 1);
        assertTrue(complete.startsWith("FF811500") && complete.contains("8A023030"));
        assertEquals("40", ((RuaEmvAuthorizationConfirmation) events.get(1)).getCryptogramInformationData());
        assertEquals(Arrays.asList(RuaSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED, "completed"),
                events.subList(2, events.size()));
    }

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
