/*
 * Supplies an empty implementation of each card reader callback in ECLCardReaderListener. A caller
 * can extend it and override only the events it cares about. Every method here ignores its
 * arguments and returns at once, so any callback left alone has no effect. There is no shared
 * state and no required call order.
 */
package com.fenterio.commerce.sample.util.adapters;

import com.fenterio.commerce.ECLCardReaderInterface;
import com.fenterio.commerce.ECLCardReaderListener;
import com.fenterio.commerce.ECLTransactionProgress;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;

/**
 * Subclasses inherit an empty body for each callback. A new callback added to the interface must
 * also get an empty override here, or this class no longer compiles.
 */
public class CardReaderListenerAdapter implements ECLCardReaderListener
{
    @Override
    public void cardReaderConnectedAndWillInitialize(ECLCardReaderInterface cardReader)
    {
    }

    @Override
    public void cardReaderInitialized(ECLCardReaderInterface cardReader, ECLDeviceConnectionChangeReason reason)
    {
    }

    /**
     * Errors are dropped silently unless a subclass overrides this. Connection or initialization
     * failures then leave no trace.
     */
    @Override
    public void cardReaderConnectionOrInitializationError(ECLCardReaderInterface cardReader, ECCError error)
    {
    }

    @Override
    public void cardReaderWillUpdateConfiguration(ECLCardReaderInterface cardReader)
    {
    }

    @Override
    public void cardReaderUpdateSucceeded(ECLCardReaderInterface cardReader)
    {
    }

    @Override
    public void cardReaderUpdateError(ECLCardReaderInterface cardReader, ECCError error)
    {
    }

    @Override
    public void cardReaderWillReboot(ECLCardReaderInterface cardReader)
    {
    }

    /**
     * The didUpdate flag is ignored here. A subclass that must prompt for a manual reboot has to
     * override this method.
     */
    @Override
    public void cardReaderShouldManuallyReboot(ECLCardReaderInterface cardReader, boolean didUpdate)
    {
    }

    @Override
    public void cardReaderRebootError(ECLCardReaderInterface cardReader, ECCError error)
    {
    }

    @Override
    public void cardReaderReconnect(ECLCardReaderInterface eclCardReaderInterface)
    {
    }

    @Override
    public void cardReaderWillReset(ECLCardReaderInterface cardReader)
    {
    }

    @Override
    public void cardReaderDidReset(ECLCardReaderInterface cardReader)
    {
    }

    @Override
    public void cardReaderResetError(ECLCardReaderInterface cardReader, ECCError error)
    {
    }

    /**
     * The isStillTransacting and reason arguments are not used. Code that must react to a
     * disconnect in the middle of a transaction needs its own override.
     */
    @Override
    public void cardReaderDisconnected(ECLCardReaderInterface cardReader, boolean isStillTransacting,
            ECLDeviceConnectionChangeReason reason)
    {
    }

    @Override
    public void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress)
    {
    }
}
