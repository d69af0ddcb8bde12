/*
 * Drives the RUA reader through the public account API, with a simulated reader attached and a
 * gateway started before each test, and both stopped after it. Connection events reach a dynamic
 * proxy listener that records callback method names in a synchronized list, which the tests poll
 * with GatewayJobSupport.await. The list is cleared before any wait that must see a fresh event.
 * Searches go through a helper listener, and pairing goes through a listener that confirms or
 * cancels the LED sequence. Both tests check the command log the simulated reader keeps.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLConnectionMethod;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.landicorp.usb.manager.SimulatedReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The ROAM reader through the SDK's public API, on the Landi stand-in's simulated reader and the
 * gateway stand-in: LED pairing of a reader found as pairable on the audio jack, and a reader that
 * is disconnected, connected again and then serves a chip sale.
 */
@RunWith(RobolectricTestRunner.class)
public class RuaPairingAndReconnectTest {

    private GatewayJobSupport gateway;
    /**
     * Synchronized because reader callbacks append from other threads while the test thread polls.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // Empty properties attach a reader with its default data; the pairing test attaches again
        // with its own.
        SimulatedReader.attach(new Properties());
        gateway = GatewayJobSupport.start();
    }

    @After
    public void stop() {
        // A reader left selected is disconnected, and the disconnect is awaited, before the
        // simulated reader is detached.
        ECLCardReaderInterface reader = gateway.account().getCardReaders().getSelectedDevice();
        if (reader != null) {
            // Cleared first so that a disconnect event from the test body cannot satisfy this
            // wait.
            events.clear();
            reader.disconnect();
            GatewayJobSupport.await(() -> events.contains("cardReaderDisconnected"), "disconnect");
        }
        SimulatedReader.detach();
        gateway.stop();
    }

    /** The reader's connection events, as the app's listener sees them. */
    private ECLCardReaderListener recorder() {
        // The proxy implements every listener method without naming them, recording each call's
        // method name.
        return (ECLCardReaderListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ECLCardReaderListener.class}, (proxy, method, args) -> {
                    // toString, equals and hashCode are forwarded to the test instance instead of
                    // being recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    events.add(method.getName());
                    // Returning null only works for void methods; a listener method with a
                    // primitive return type would throw.
                    return null;
                });
    }

    /** Runs a search through the listener the search call is given; returns the names found. */
    private List<String> search(java.util.function.Function<ECLDevicesSearchingListener, ECCError> start) {
        List<String> found = new ArrayList<>();
        boolean[] done = {false};
        // The search call's own return value is the immediate error; the results arrive later
        // through the listener.
        ECCError error = start.apply(new ECLDevicesSearchingListener() {
            public void uponSearchingDevice(ECLConnectionMethod connectionMethod) { }
            public void devicesSearchFound(String name, ECLDeviceConnectionType connectionType) { found.add(name); }
            public void devicesSearchDone(List<ECLDeviceSearchResult> searchResults) { done[0] = true; }
        });
        // A non-null error means the search never started, so waiting for it would only time out.
        assertEquals(null, error);
        GatewayJobSupport.await(() -> done[0], "reader search");
        return found;
    }

    @Test
    public void disconnectedReaderConnectsAgainAndServesAnApprovedChipSale() {
        ECLDevicesInterface<ECLCardReaderInterface> readers = gateway.account().getCardReaders();
        List<String> found = search(listener -> readers.findDevices(listener, EnumSet.of(ECLDeviceConnectionType.WIRED),
                EnumSet.of(ECLDeviceProviderType.ROAM_RUA), 10));
        assertTrue(found.toString(), found.contains(SimulatedReader.DEVICE_NAME));
        // Selected by the simulated reader's name, over USB.
        ECLCardReaderInterface reader = readers.selectDevice(SimulatedReader.DEVICE_NAME, EnumSet.of(ECLConnectionType.USB));
        reader.addConnectionListener(recorder());

        reader.connectAndInitialize(true);
        GatewayJobSupport.await(() -> events.contains("cardReaderInitialized"), "first connection");
        reader.disconnect();
        GatewayJobSupport.await(() -> events.contains("cardReaderDisconnected"), "disconnect");
        // Cleared after the disconnect so the second wait needs a new initialized event, not the
        // one from the first connection.
        events.clear();
        reader.connectAndInitialize(true);
        GatewayJobSupport.await(() -> events.contains("cardReaderInitialized"), "second connection");

        ECLTransactionProcessorInterface processor = gateway.processor();
        ECLCurrencyTransactionInterface sale = processor.createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, 1500L));
        // This tender sets no allowed entry types, so the card comes from the connected reader.
        GatewayJobSupport.Run run = gateway.run(sale, processor.createCardTender());
        assertTrue(run.toString(), run.outcome != null && run.outcome.isApproved());
        // The simulated reader logs every command it receives; the chip sale must have sent one
        // with this prefix.
        assertTrue(SimulatedReader.attached().received().stream().anyMatch(command -> command.startsWith("FF8115")));
    }

    /** Answers each LED sequence it is shown by confirming or cancelling it; records what it is told. */
    private ECLDeviceLedPairingListener ledPairing(List<Object> outcome, boolean confirm) {
        return new ECLDeviceLedPairingListener() {
            public void deviceLedPairingSequence(ECLDeviceInterface device, List ledSequence, ECLLedDevicePairingConfirmationInterface confirmation) {
                // Records the step count as text so the tests can match, for example, "4 LED
                // steps".
                outcome.add(ledSequence.size() + " LED steps");
                if (confirm) {
                    confirmation.confirm();
                } else {
                    confirmation.cancel();
                }
            }
            public void devicePairingSucceeded(ECLDeviceInterface device) { outcome.add("succeeded"); }
            public void devicePairingFailed(ECLDeviceInterface device, ECCError error) { outcome.add("failed"); }
            public void devicePairingProgress(ECLDeviceInterface device, ECLTransactionProgress progress) { }
        };
    }

    /**
     * Gives each call a fresh list, so the cancelled and confirmed runs keep separate records.
     */
    private List<Object> pair(ECLCardReaderInterface reader, boolean confirm) {
        List<Object> outcome = Collections.synchronizedList(new ArrayList<>());
        ECLDeviceLedPairingListener listener = ledPairing(outcome, confirm);
        reader.addDevicePairingListener(listener);
        reader.pair(listener);
        // The wait ends at the first success or failure; anything recorded later still lands in
        // the returned list.
        GatewayJobSupport.await(() -> outcome.contains("succeeded") || outcome.contains("failed"), "pairing");
        return outcome;
    }

    @Test
    public void readerOnTheAudioJackPairsByLedSequenceOnceConfirmed() {
        Properties card = new Properties();
        card.setProperty("bluetoothAddress", "00:11:22:AA:BB:CC");
        // Attaches again, replacing the reader from the setup step, this time with a Bluetooth
        // address in its data.
        SimulatedReader.attach(card);
        // the reader is in the headset socket
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        ECLDevicesInterface<ECLCardReaderInterface> readers = gateway.account().getCardReaders();
        List<String> found = search(listener -> readers.findPairableDevices(listener, EnumSet.of(ECLDeviceProviderType.ROAM_RUA), 10));
        // Exactly one pairable reader is expected, named AUDIOJACK.
        assertEquals(Collections.singletonList("AUDIOJACK"), found);
        ECLCardReaderInterface reader = readers.selectDevice(found.get(0), EnumSet.of(ECLConnectionType.AUDIO));
        reader.addConnectionListener(recorder());
        reader.connectAndInitialize(true);
        // the reader manager opens the audio jack reader when told it is plugged in
        Intent plugged = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1);
        // The plug broadcast is sent only once a receiver is registered; sent earlier, it would
        // reach no one and the reader would never connect.
        GatewayJobSupport.await(() -> Shadows.shadowOf(app).hasReceiverForIntent(plugged), "headset listener");
        app.sendBroadcast(plugged);
        GatewayJobSupport.await(() -> events.contains("cardReaderInitialized"), "connection");
        // disconnected, the reader is paired over Bluetooth, as the device information it gave allows
        reader.disconnect();
        GatewayJobSupport.await(() -> events.contains("cardReaderDisconnected"), "disconnect");
        // The reader must report it can pair once it is disconnected.
        assertTrue(reader.isCapableOfPairing());

        // Cancelling must show the four LED steps and then fail; confirming must show the steps
        // and succeed.
        List<Object> cancelled = pair(reader, false);
        assertTrue(cancelled.toString(), cancelled.contains("4 LED steps") && cancelled.contains("failed") && !cancelled.contains("succeeded"));
        List<Object> confirmed = pair(reader, true);
        assertTrue(confirmed.toString(), confirmed.contains("4 LED steps") && confirmed.contains("succeeded") && !confirmed.contains("failed"));
        // Only the confirmed pairing is checked against this command in the reader's log.
        assertTrue(SimulatedReader.attached().received().contains("FFFFFFFF02"));
    }
}
