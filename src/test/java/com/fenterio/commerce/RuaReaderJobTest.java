package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;

import nornelin.content.android.AndroidContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A RUA reader connects through RuaCardReader (its connection reaches the reader through the RUA
 * connection listeners) and reads a swiped card, reporting the wrapper's swipe prompt as card
 * entry progress. A scripted transport stands in for the reader link.
 */
@RunWith(RobolectricTestRunner.class)
public class RuaReaderJobTest {

    /** Answers each command as a reader would, from the command alone. */
    private static final class ScriptedReader implements CommunicationAdapterInterface {
        boolean connected;

        @Override
        public void open(DeviceConnectionInfo info, ConnectionCallback callback) {
            connected = true;
            callback.onOpenSuccess();
        }

        @Override
        public void execute(Command command, String commandString, int timeout, CommandCallback callback) {
            callback.onCommandSent(command, commandString);
            switch (command) {
                case ReadCapabilities:
                    callback.onSuccess(command, bytes(new byte[15], "SN0012345678901234567".getBytes()));
                    break;
                case ReadVersion:
                    callback.onSuccess(command, padded("RP750X", 190));
                    break;
                case EncryptedDataStatus:
                    callback.onSuccess(command, bytes(new byte[]{2, 0}, padded("FFFF9876543210E00001", 41), new byte[3],
                            new byte[]{3, 0x0A, 0x0B, 0x0C}));
                    break;
                case WaitForMagneticCardSwipe:
                    callback.onSuccess(command, bytes(track((byte) 0x20, "B4111111111111111^DOE/JOHN^2512101000"),
                            track((byte) 0x30, "4111111111111111=2512101000"), new byte[]{1}));
                    break;
                default:
                    callback.onSuccess(command, new byte[0]);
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

    /** Records what the reader reports to the state machine. */
    private static class Recorder extends CardReaderStateMachine.RetrieveCardDataStateListener {
        final List<Object> events = new ArrayList<>();

        @Override public void started() { }
        @Override public void completed() { events.add("completed"); }
        @Override public void alreadyThere() { }
        @Override public void inProgress() { }
        @Override public void failed(ECCError error) { events.add(error); }
        @Override public void progress(ECLTransactionProgress progress) { events.add(progress); }
        @Override public void providedEMVCardData(ECLEmvCardData cardData) { events.add(cardData); }
        @Override public void providedMagStripeCardData(ECLMagStripeCardData cardData) { events.add(cardData); }
    }

    @Before
    public void installScriptedReader() {
        // One reader manager per process: drop one left by an earlier test so this one uses the
        // scripted transport.
        RP750XDeviceManager.getInstance().release();
        LandiCommunicationManager communicationManager = new LandiCommunicationManager();
        communicationManager.setLandiCommunicationAdapter(new ScriptedReader());
        RP750XDeviceManager.getInstance(communicationManager);
    }

    @After
    public void releaseReader() {
        RP750XDeviceManager.getInstance().release();
    }

    @Test
    public void ruaReaderConnectsAndReadsASwipedCard() {
        RoamRuaWrapper wrapper = new RoamRuaWrapper(null, new AndroidContext(RuntimeEnvironment.getApplication()), true);
        RuaCardReader reader = new RuaCardReader(GatewayJobSupport.dispatcher(), wrapper, "00:11:22:33:44:55");

        Recorder connect = new Recorder();
        reader.connect(connect);
        GatewayJobSupport.await(() -> !connect.events.isEmpty(), "RUA connect");
        assertEquals("completed", connect.events.get(0));
        assertEquals("SN0012345678901234567", reader.getSerialNumber());

        reader.initialize(new Recorder());
        Recorder read = new Recorder();
        reader.retrieveCardData(read, EnumSet.of(ECLCardEntryType.SWIPE));
        GatewayJobSupport.await(() -> read.events.contains("completed") || read.events.stream().anyMatch(e -> e instanceof ECCError), "RUA swipe");
        assertTrue(read.events.toString(), read.events.contains(ECLTransactionProgress.CARD_ENTRY_PROMPTED));
        ECLMagStripeCardData card = (ECLMagStripeCardData) read.events.stream().filter(e -> e instanceof ECLMagStripeCardData).findFirst().orElse(null);
        assertTrue(read.events.toString(), card != null);
        assertNull(read.events.stream().filter(e -> e instanceof ECCError).findFirst().orElse(null));
    }
}
