/*
 * Loads three native libraries in a static initializer, then starts the wrapper with French,
 * Canadian and CAD settings and searches for a device. From the connection hook, it asks for a
 * card by contactless stripe, contactless chip, contact chip or swipe. The libraries are loaded
 * once, before main runs, so every later wrapper call happens with them already in place.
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

public class NativeCardReadDemo extends DemoWrapperListener {

    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new NativeCardReadDemo().startDemo();
    }

    static {
        // The working directory and library path are printed first so that a failed load can be
        // checked against them. Each name is mapped to a platform file name. A library that cannot
        // be found throws UnsatisfiedLinkError, and the class then fails to initialize and main
        // never runs.
        System.out.println("user.dir=" + System.getProperty("user.dir"));
        System.out.println("java.library.path=" + System.getProperty("java.library.path"));
        System.loadLibrary("csdkutility");
        System.loadLibrary("RBA_SDK");
        System.loadLibrary("rbaconnector");
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        LOG = LoggerFactory.getLogger(NativeCardReadDemo.class);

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
        // Each call builds a new IngenicoOperation on the inherited wrapper, after the request has
        // all four entry methods enabled.
        new IngenicoOperation(wrapper).startCardRead(cardReadRequest);
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        readCards();
    }
}
