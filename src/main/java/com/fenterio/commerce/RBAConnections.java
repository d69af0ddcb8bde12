/*
 * Runs a sequential search for an RBA card reader over a list of connection methods.
 * tryFindDevices stores the list, and tryNextConnectionType takes and removes its head and starts
 * the matching wrapper search. The wrapper callbacks rbaDeviceFound and rbaDeviceSearchFailed then
 * post the next attempt to the dispatcher. Finding a reader does not end the search; the remaining
 * methods are still tried, and only an empty list leads to finishSearch, which reports done to the
 * provider. BLUETOOTH_PCL starts the card reader service first and searches only after the service
 * reports that it started.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.fenterio.terminal.ingenico.RbaDeviceFindListener;
import com.fenterio.terminal.ingenico.connectivity.BluetoothConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.BluetoothSerialConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.InetConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.PclBluetoothConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.UsbConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.UsbHidConnectivitySettings;
import com.fenterio.terminal.ingenico.connectivity.UsbSerialConnectivitySettings;

import nornelin.content.Context;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RBAConnections implements RbaDeviceFindListener {
    /**
     * Callbacks into the provider: one per found reader, then done once the method list runs out.
     */
    interface RbaSearchListener {
        void rbaDeviceFound(String name, ECLConnectionType eclConnectionType);
        void rbaDeviceSearchDone();
    }

    private static final Logger logger = LoggerFactory.getLogger(RBAConnections.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    private RbaSearchListener searchListener;
    private IngenicoRbaWrapper rbaWrapper;
    private ECLDispatcher dispatcher;
    private Context context;
    /**
     * Methods still to try. The list passed in is shrunk in place, both as methods are tried and
     * by dropBluetoothFallback.
     */
    private List<RbaConnectionMethod> connectionMethods;
    private CardReaderServiceInterface cardReaderService;
    /**
     * Method whose search is in progress; dropBluetoothFallback checks it.
     */
    private RbaConnectionMethod currentMethod;

    RBAConnections(RbaSearchListener findListener,
                   IngenicoRbaWrapper rba,
                   ECLDispatcher dispatcher,
                   Context context,
                   CardReaderServiceInterface pclService) {
        this.searchListener = findListener;
        this.rbaWrapper = rba;
        this.dispatcher = dispatcher;
        this.context = context;
        this.cardReaderService = pclService;
    }

    /**
     * Tries the given connection methods one after another.
     * Android: USB, BLUETOOTH_PCL, BLUETOOTH, INET
     * NOT android: USB_SERIAL, USB_HID, BLUETOOTH_SERIAL, INET
     */
    void tryFindDevices(List<RbaConnectionMethod> connectionTypesToTry) {
        commerceLogger.info("RBAConnections: tryToFind, connectionTypesToTry = {}", connectionTypesToTry.toString());
        // With no wrapper or an empty list, done is posted to the dispatcher rather than called
        // directly, and the method list is left untouched.
        if (rbaWrapper == null || connectionTypesToTry.size() == 0) {
            dispatcher.postRunnable(searchListener::rbaDeviceSearchDone);
        } else {
            connectionMethods = connectionTypesToTry;
            tryNextConnectionType();
        }

    }

    private void tryToFindUsb() {
        commerceLogger.info("RBAConnections: tryToFindUsb");
        findDeviceWith(new UsbConnectivitySettings(true));
    }

    private void tryToFindUsbHid() {
        commerceLogger.info("RBAConnections: tryToFindUsbHid");
        findDeviceWith(new UsbHidConnectivitySettings(true));
    }

    private void tryToFindUsbSerial() {
        commerceLogger.info("RBAConnections: tryToFindUsbSerial");
        findDeviceWith(new UsbSerialConnectivitySettings(false, null));
    }

    private void tryToFindBluetoothSerial() {
        commerceLogger.info("RBAConnections: tryToFindBluetoothSerial");
        findDeviceWith(new BluetoothSerialConnectivitySettings(false, null));
    }

    private void tryToFindBluetooth() {
        commerceLogger.info("RBAConnections: tryToFindBluetooth");
        findDeviceWith(new BluetoothConnectivitySettings(context));
    }

    /**
     * Used only for BLUETOOTH_PCL. When the service is available, its listener is replaced and the
     * service is started; the search itself waits for cardReaderServiceDidStart. If the service
     * stops, a connected reader is disconnected. An absent or unavailable service moves straight
     * on to the next method.
     */
    private void tryCardReaderService(final RbaConnectionMethod connectionMethod) {
        if (cardReaderService != null && cardReaderService.isCardReaderAvailable(connectionMethod)) {
            cardReaderService.setCardReaderServiceListener(new CardReaderServiceListener() {
                @Override
                public void cardReaderServiceDidStart() {
                    dispatcher.postRunnable(() -> {
                        // The check limits the callback to BLUETOOTH_PCL, the only method routed
                        // through the service.
                        if (connectionMethod == RbaConnectionMethod.BLUETOOTH_PCL)
                            tryToFindBluetoothPcl();
                    });
                }

                @Override
                public void cardReaderServiceDidStop() {
                    dispatcher.postRunnable(() -> {
                        if (rbaWrapper.isDeviceConnected())
                            rbaWrapper.disconnect();
                    });
                }
            });

            cardReaderService.startCardReaderService();
        } else {
            commerceLogger.debug("Card reader not available for {}", connectionMethod);
            dispatcher.postRunnable(this::tryNextConnectionType);
        }
    }

    private void tryToFindBluetoothPcl() {
        commerceLogger.info("RBAConnections: tryToFindBluetoothPcl");
        // Posts once more, so the search begins on a later dispatcher turn than the service start
        // callback.
        dispatcher.postRunnable(() -> findDeviceWith(new PclBluetoothConnectivitySettings()));
    }

    private void tryToFindInet() {
        commerceLogger.info("RBAConnections: tryToFindInet");
        // The address and parameters come from the global ECLConnectionConfiguration, not from the
        // criteria given to the provider's findDevice.
        ECLConnectionConfiguration connectionConfiguration = ECLConnectionConfiguration.getInstance();

        ECLConnectionCriteria connCriteria = connectionConfiguration.getConnectionCriteria();
        ECLInetAddress inetAddress = connCriteria.getInetAddress();
        commerceLogger.debug("ECLInetAddress: host: {} port: {} encryption scheme: {}", inetAddress.host, inetAddress.port, inetAddress.encryptionScheme);

        InetConnectivitySettings inetConnSettings = new InetConnectivitySettings(inetAddress, connCriteria.getConnectionParameters());
        findDeviceWith(inetConnSettings);
    }

    /**
     * Registers this object for the wrapper's results before starting the search, so
     * rbaDeviceFound or rbaDeviceSearchFailed come back here.
     */
    private void findDeviceWith(ConnectivitySettings connectivitySettings) {
        rbaWrapper.setFindDevicesListener(this);
        rbaWrapper.findDevice(connectivitySettings);
        commerceLogger.debug("RBAConnections: Finished asking IngenicoRbaWrapper to find device");
    }

    /**
     * Takes the head of the list; remove(Object) drops the first matching element, which is that
     * head. Each step ends by starting one wrapper search or the service, so the next step arrives
     * through a callback.
     */
    private void tryNextConnectionType() {
        Iterator<RbaConnectionMethod> it = connectionMethods.iterator();
        if (it.hasNext()) {
            currentMethod = it.next();
            connectionMethods.remove(currentMethod);

            // Short pause before trying the next connection method
            try {
                // Sleeps on the calling thread, which is the dispatcher for callback-driven steps,
                // so each step holds up other posted work for 100 ms.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                commerceLogger.warn("RBAConnections: Interrupted while sleeping", e);
            }

            commerceLogger.info("RBAConnections: tryNextType - {}", currentMethod);

            switch (currentMethod) {
                case USB_SERIAL:
                    tryToFindUsbSerial();
                    break;
                case USB_HID:
                    tryToFindUsbHid();
                    break;
                case USB:
                    tryToFindUsb();
                    break;
                case BLUETOOTH_PCL:
                    tryCardReaderService(currentMethod);
                    break;
                case BLUETOOTH_SERIAL:
                    tryToFindBluetoothSerial();
                    break;
                case BLUETOOTH:
                    tryToFindBluetooth();
                    break;
                case INET:
                    tryToFindInet();
                    break;
                default:
                    commerceLogger.warn("RBAConnections: currentType unknown: {}", currentMethod);
                    break;
            }
        } else {
            finishSearch();
        }
    }

    /**
     * Unregisters from the wrapper before notifying the provider, so a late wrapper result no
     * longer reaches this object.
     */
    private void finishSearch() {
        commerceLogger.info("RBAConnections: done searching for devices");
        rbaWrapper.setFindDevicesListener(null);
        searchListener.rbaDeviceSearchDone();
    }

    /**
     * Tells the provider at once, then keeps going: the remaining methods are still tried on a
     * later dispatcher turn, so one search can report several readers.
     */
    @Override
    public void rbaDeviceFound(String name, ECLConnectionType eclConnectionType) {
        commerceLogger.info("RBAConnections: rbaDeviceFound - {} : {}", name, eclConnectionType);
        searchListener.rbaDeviceFound(name, eclConnectionType);
        dropBluetoothFallback();
        dispatcher.postRunnable(this::tryNextConnectionType);
    }

    /**
     * A failure only moves on to the next method and is not passed to the provider.
     */
    @Override
    public void rbaDeviceSearchFailed() {
        commerceLogger.error("RBAConnections: rbaDeviceSearchFailed");
        dispatcher.postRunnable(this::tryNextConnectionType);
    }

    // Once a device has been found through BLUETOOTH_PCL, the plain
    // BLUETOOTH method is no longer tried.
    private void dropBluetoothFallback() {
        // Example: with the list USB, BLUETOOTH_PCL, BLUETOOTH, a USB miss followed by a PCL hit
        // removes BLUETOOTH. The list is then empty, and the next step finishes the search.
        if (currentMethod == RbaConnectionMethod.BLUETOOTH_PCL) {
            connectionMethods.remove(RbaConnectionMethod.BLUETOOTH);
        }
    }
}
