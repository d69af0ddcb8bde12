/*
 * Starts the wrapper with French, Canadian and CAD settings, searches for a device, and then asks
 * the device to accept a card by any of four entry methods. Control goes from main to startDemo
 * and into the inherited initialize and findDevice. The card read starts only from the
 * onReaderConnected override, never from startDemo.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;

import org.slf4j.LoggerFactory;

public class CardReadDemo extends DemoWrapperListener {

    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new CardReadDemo().startDemo();
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        // LOG is inherited from DemoWrapperListener and is reassigned here so that log output
        // carries this class's name.
        LOG = LoggerFactory.getLogger(CardReadDemo.class);

        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.FRENCH, ECLLanguageCode.FRENCH,
                ECLCountryCode.CA, ECLCurrencyCode.CAD, null);
        initialize(tc);
        findDevice();
    }

    private void readCards() {
        IngenicoCardReadRequest cardReadRequest = new IngenicoCardReadRequest();
        cardReadRequest.enableMsdProximity(true);
        cardReadRequest.enableChipProximity(true);
        cardReadRequest.enableChipContact(true);
        cardReadRequest.enableSwipe(true);
        // The request enables contactless stripe data, contactless chip, contact chip and swipe.
        // Each call builds a new IngenicoOperation on the inherited wrapper.
        new IngenicoOperation(wrapper).startCardRead(cardReadRequest);
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        readCards();
    }
}
