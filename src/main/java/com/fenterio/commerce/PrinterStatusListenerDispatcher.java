package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.ArrayList;
import java.util.List;

/**
 * The default printer status listener dispatcher for the Fenterio Commerce library
 * Multi-cast dispatcher to which multiple listeners can be added
 * Forwards refresh status events to the listeners through the dispatcher
 */
public class PrinterStatusListenerDispatcher implements ECLPrinterStatusListener
{
    ECLDispatcher dispatcher;
    /**
     * Listeners are kept in insertion order and are called in that order.
     */
    List<ECLPrinterStatusListener> listeners;

    /**
     * Constructor
     * set the dispatcher
     * allocate the list
     * @param dispatcher
     */
    PrinterStatusListenerDispatcher(ECLDispatcher dispatcher)
    {
        this.dispatcher=dispatcher;
        this.listeners= new ArrayList<ECLPrinterStatusListener>();
    }

    /**
     * Add a listener to the list
     * @param listener
     */
    void addListener(ECLPrinterStatusListener listener)
    {
        // Duplicates are detected by equals, so adding the same listener twice still gives one
        // callback per event.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener from the list
     * @param listener
     */
    void removeListener(ECLPrinterStatusListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Connection-state, power-state and printer-condition events are not forwarded. Only
     * refresh-status events reach the listeners.
     */
    @Override
    public void deviceConnectionStateChanged(ECLDeviceInterface device, ECLDeviceConnectionState deviceConnectionState) {}

    @Override
    public void devicePowerStateChanged(ECLDeviceInterface device, ECLDevicePowerState devicePowerState) {}

    @Override
    public void refreshStatusDidFail(ECLDeviceInterface printer, List<ECCError> errors)
    {
        // Delivery goes through the dispatcher rather than the calling thread. The list is read
        // when the runnable runs, so listeners added or removed before then affect who is called.
        dispatcher.postRunnable( () -> {
            for (ECLPrinterStatusListener listener : listeners)
            {
                listener.refreshStatusDidFail(printer, errors);
            }
        });
    }

    @Override
    public void refreshStatusDidComplete()
    {
        dispatcher.postRunnable( () -> {
            for (ECLPrinterStatusListener listener : listeners)
            {
                listener.refreshStatusDidComplete();
            }
        });
    }

    // ECLPrinterStatusListener

    @Override
    public void printerCoverOpen(ECLPrinterInterface printer) {
    }

    @Override
    public void printerOverTemp(ECLPrinterInterface printer)
    {
    }

    @Override
    public void printerUnrecoverableError(ECLPrinterInterface printer, ECCError error)
    {
    }

    @Override
    public void printerPaperSizeError(ECLPrinterInterface printer, ECCError error)
    {
    }

    @Override
    public void printerCutterError(ECLPrinterInterface printer, ECCError error)
    {
    }

    @Override
    public void printerMechanicalError(ECLPrinterInterface printer, ECCError error)
    {
    }
}
