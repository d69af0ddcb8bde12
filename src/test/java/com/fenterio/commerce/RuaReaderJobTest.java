/*
 * Works below the account API. It builds a RoamRuaWrapper directly, finds the simulated USB reader
 * by name, and wraps it in a RuaCardReader using the shared dispatcher. connect, initialize and
 * retrieveCardData each take a Recorder whose callbacks append to its events list, and the test
 * polls that list. Connect must complete, and a swipe must produce a CARD_ENTRY_PROMPTED progress
 * and mag-stripe data with no error. Before and after each test, the process-wide reader manager
 * is released and the simulated reader is attached or detached.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.terminal.roam.ConnectivitySettings;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.fenterio.terminal.roam.connectivity.RuaDeviceFindListener;
import com.landicorp.usb.manager.SimulatedReader;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;

import nornelin.content.android.AndroidContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A RUA reader connects through RuaCardReader (its connection reaches the reader through the RUA
 * connection listeners) and reads a swiped card, reporting the wrapper's swipe prompt as card
 * entry progress. The reader is the comm library stand-in's simulated USB reader, found by a search.
 */
@RunWith(RobolectricTestRunner.class)
public class RuaReaderJobTest {

    /** Records what the reader reports to the state machine. */
    private static class Recorder extends CardReaderStateMachine.RetrieveCardDataStateListener {
        /**
         * Holds the string "completed", errors, progress values and card data, in the order they
         * arrive.
         */
        final List<Object> events = new ArrayList<>();

        /**
         * started, alreadyThere and inProgress record nothing, so no wait can depend on them.
         */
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
    public void attachSimulatedReader() {
        // One reader manager per process: drop one left by an earlier test so this one opens the
        // simulated reader afresh.
        RP750XDeviceManager.getInstance().release();
        Properties card = new Properties();
        // This serial number is read back from the reader after it connects.
        card.setProperty("serial", "SN0012345678901234567");
        card.setProperty("pan", "4111111111111111");
        card.setProperty("name", "DOE/JOHN");
        SimulatedReader.attach(card);
    }

    @After
    public void releaseReader() {
        RP750XDeviceManager.getInstance().release();
        SimulatedReader.detach();
    }

    @Test
    public void ruaReaderConnectsAndReadsASwipedCard() {
        RoamRuaWrapper wrapper = new RoamRuaWrapper(null, new AndroidContext(RuntimeEnvironment.getApplication()), true);
        List<String> found = new ArrayList<>();
        wrapper.findDevices(new RuaDeviceFindListener() {
            public void ruaDeviceFound(String name, ConnectivitySettings.ConnectivityType type) { found.add(name); }
            public void ruaDeviceSearchDone() { }
        }, EnumSet.of(ConnectivitySettings.ConnectivityType.USB));
        // Waits only until the first name is found, not for the search to finish; found.get(0) is
        // the reader used.
        GatewayJobSupport.await(() -> !found.isEmpty(), "USB reader search");
        RuaCardReader reader = new RuaCardReader(GatewayJobSupport.dispatcher(), wrapper, found.get(0));

        Recorder connect = new Recorder();
        reader.connect(connect);
        // Any first event ends the wait, and that event must be "completed" rather than an error.
        GatewayJobSupport.await(() -> !connect.events.isEmpty(), "RUA connect");
        assertEquals("completed", connect.events.get(0));
        assertEquals("SN0012345678901234567", reader.getSerialNumber());

        // This Recorder is never read; the card request is made right after.
        reader.initialize(new Recorder());
        Recorder read = new Recorder();
        reader.retrieveCardData(read, EnumSet.of(ECLCardEntryType.SWIPE));
        // Ends on completion or on any error, so a failure shows up in the asserts below instead
        // of as a timeout.
        GatewayJobSupport.await(() -> read.events.contains("completed") || read.events.stream().anyMatch(e -> e instanceof ECCError), "RUA swipe");
        // The swipe prompt is expected to arrive as a CARD_ENTRY_PROMPTED progress value.
        assertTrue(read.events.toString(), read.events.contains(ECLTransactionProgress.CARD_ENTRY_PROMPTED));
        // Takes the first mag-stripe data recorded, or null if none arrived.
        ECLMagStripeCardData card = (ECLMagStripeCardData) read.events.stream().filter(e -> e instanceof ECLMagStripeCardData).findFirst().orElse(null);
        assertTrue(read.events.toString(), card != null);
        assertNull(read.events.stream().filter(e -> e instanceof ECCError).findFirst().orElse(null));
    }
}
