package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * The ROAM reader through the SDK's public API, on the Landi stand-in's simulated reader and the
 * gateway stand-in: LED pairing of a reader found as pairable, and a reader that is disconnected,
 * connected again and then serves a chip sale.
 */
@RunWith(RobolectricTestRunner.class)
public class RuaPairingAndReconnectTest {

    private GatewayJobSupport gateway;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        SimulatedReader.attach(new Properties());
        gateway = GatewayJobSupport.start();
    }

    @After
    public void stop() {
        ECLCardReaderInterface reader = gateway.account().getCardReaders().getSelectedDevice();
        if (reader != null) {
            reader.disconnect();
            GatewayJobSupport.await(() -> true, "disconnect");
        }
        SimulatedReader.detach();
        gateway.stop();
    }

    /** The reader's connection events, as the app's listener sees them. */
    private ECLCardReaderListener recorder() {
        return (ECLCardReaderListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ECLCardReaderListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    events.add(method.getName());
                    return null;
                });
    }

    /** Runs a search through the listener the search call is given; returns the names found. */
    private List<String> search(java.util.function.Function<ECLDevicesSearchingListener, ECCError> start) {
        List<String> found = new ArrayList<>();
        boolean[] done = {false};
        ECCError error = start.apply(new ECLDevicesSearchingListener() {
            public void uponSearchingDevice(ECLConnectionMethod connectionMethod) { }
            public void devicesSearchFound(String name, ECLDeviceConnectionType connectionType) { found.add(name); }
            public void devicesSearchDone(List<ECLDeviceSearchResult> searchResults) { done[0] = true; }
        });
        assertEquals(null, error);
        GatewayJobSupport.await(() -> done[0], "reader search");
        return found;
    }

    @Test
    public void disconnectedReaderConnectsAgainAndServesAnApprovedChipSale() {
        ECLDevicesInterface<ECLCardReaderInterface> readers = gateway.account().getCardReaders();
        List<String> found = search(listener -> readers.findDevices(listener, EnumSet.of(ECLDeviceConnectionType.WIRED),
                EnumSet.of(ECLDeviceProviderType.ROAM_RUA), 10));
        assertEquals(Collections.singletonList(SimulatedReader.DEVICE_NAME), found);
        ECLCardReaderInterface reader = readers.selectDevice(SimulatedReader.DEVICE_NAME, EnumSet.of(ECLConnectionType.USB));
        reader.addConnectionListener(recorder());

        reader.connectAndInitialize(true);
        GatewayJobSupport.await(() -> events.contains("cardReaderInitialized"), "first connection");
        reader.disconnect();
        GatewayJobSupport.await(() -> events.contains("cardReaderDisconnected"), "disconnect");
        events.clear();
        reader.connectAndInitialize(true);
        GatewayJobSupport.await(() -> events.contains("cardReaderInitialized"), "second connection " + events);

        ECLTransactionProcessorInterface processor = gateway.processor();
        ECLCurrencyTransactionInterface sale = processor.createSaleTransactionWithSubtotal(new ECLMoney(ECLCurrencyCode.USD, 1500L));
        GatewayJobSupport.Run run = gateway.run(sale, processor.createCardTender());
        assertTrue(run.toString(), run.outcome != null && run.outcome.isApproved());
        assertTrue(SimulatedReader.attached().received().stream().anyMatch(command -> command.startsWith("FF8115")));
    }
}
