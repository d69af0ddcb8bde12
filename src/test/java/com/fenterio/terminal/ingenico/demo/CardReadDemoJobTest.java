package com.fenterio.terminal.ingenico.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

/**
 * The card-read job as CardReadDemo joins it: the wrapper searches USB-HID, connects to the found
 * reader, and on connect the demo starts a read with every entry mode. The native RBA library is the
 * rbaconnector stand-in, whose simulated terminal swipes its configured test card. Robolectric,
 * because another Robolectric test loads the same native library (one class loader per library).
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadDemoJobTest {

    private CardReadDemo demo;

    @After
    public void disconnect() {
        if (demo != null && demo.wrapper != null) {
            demo.wrapper.disconnect();
        }
    }

    @Test
    public void connectedReaderReadsTheSwipedCard() throws Exception {
        final CompletableFuture<IngenicoCardReadResponse> read = new CompletableFuture<>();
        demo = new CardReadDemo() {
            @Override
            public void onCardReadDataAvailable(IngenicoCardReadResponse response) {
                read.complete(response);
            }
        };
        DemoWrapperListener.LOG = LoggerFactory.getLogger(CardReadDemo.class);
        demo.initialize(new IngenicoTerminalConfiguration(ECLLanguageCode.FRENCH, ECLLanguageCode.FRENCH,
                ECLCountryCode.CA, ECLCurrencyCode.CAD, null));
        demo.findDevice();

        IngenicoCardData card = read.get(30, TimeUnit.SECONDS).getCardData();
        assertEquals(IngenicoCardSource.SWIPE, card.getCardSource());
        assertEquals("476173******0010", card.getPan());
        assertEquals("CARDHOLDER/TEST", card.getCardholderName());
        assertEquals("3012", card.getExpirationDate());
        assertTrue(card.getTrack2(), card.getTrack2().startsWith("476173******0010=3012201"));
        assertTrue(demo.wrapper.isDeviceConnected());
    }
}
