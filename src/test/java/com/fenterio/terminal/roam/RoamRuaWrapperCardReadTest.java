package com.fenterio.terminal.roam;

import static org.junit.Assert.assertEquals;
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
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nornelin.content.android.AndroidContext;

/**
 * Connect and swipe read through the wrapper, the reader API and the reader's command layer, with
 * a scripted transport in place of the reader link.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamRuaWrapperCardReadTest {

    private static final String KSN = "FFFF9876543210E00001";

    /** Answers each command as a reader would, from the command alone. */
    private static final class ScriptedReader implements CommunicationAdapterInterface {
        final List<Command> commands = new ArrayList<Command>();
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
                case EncryptedDataStatus:
                    return bytes(new byte[]{2, 0}, padded(KSN, 41), new byte[3], new byte[]{3, 0x0A, 0x0B, 0x0C});
                default:
                    return new byte[0];
            }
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

    @Test
    public void swipedCardArrivesMaskedWithItsKsnAndEncryptedTracks() {
        ScriptedReader reader = new ScriptedReader();
        LandiCommunicationManager communicationManager = new LandiCommunicationManager();
        communicationManager.setLandiCommunicationAdapter(reader);
        RP750XDeviceManager.getInstance(communicationManager);

        final List<Object> results = new ArrayList<Object>();
        RoamRuaWrapper wrapper = new RoamRuaWrapper(null, new AndroidContext(RuntimeEnvironment.getApplication()), true);
        wrapper.addWrapperConnectionListener(new RuaWrapperConnectionListener() {
            public void onDeviceConnect(RuaDeviceInformation information) { results.add(information); }
            public void onDeviceConnectFailure(RuaWrapperError error) { results.add(error); }
            public void onDeviceDisconnect() { results.add("disconnected"); }
        });
        wrapper.setWrapperOperationListener(new OperationRecorder(results));

        wrapper.connect("00:11:22:33:44:55");
        RuaDeviceInformation information = (RuaDeviceInformation) results.get(0);
        assertEquals("SN0012345678901234567", information.getSerialNumber());
        assertTrue(reader.commands.contains(Command.SubmitAIDsList));

        RuaCardReadRequest request = new RuaCardReadRequest();
        request.enableMagstripe(true);
        wrapper.startCardRead(request);

        RuaCardData card = ((RuaCardReadResponse) results.get(results.size() - 1)).getCardData();
        assertEquals(RuaCardReadSource.MAGSTRIPE, card.getCardReadSource());
        assertEquals("DOE", card.getCardholderLastName());
        assertEquals("2512", card.getExpirationDate());
        assertNotNull(card.getPan());
        assertTrue(card.getPan().endsWith("1111") && !card.getPan().contains("41111111"));
        assertEquals(KSN, card.getEncryptionKsn());
        assertEquals("0A0B0C", card.getTrackAllEncrypted());
        assertNull(card.getCardEncryptionFormat());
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
