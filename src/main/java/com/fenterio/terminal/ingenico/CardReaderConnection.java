/*
 * Holds the single card-reader connection and turns the SDK's signal-based connect into a blocking
 * call that waits for a completion signal. connect and disconnectAndConnect both run
 * connectAndWait under the instance lock: clear old permits, try each connection through the
 * settings until one succeeds or the attempts run out, then wait up to 30 seconds for a connected
 * or device-found signal. The on*Signal methods are called from outside to update the connected
 * flag and release the semaphore. Disconnect clears the flag at once after a successful call
 * rather than waiting for a signal, and returns success when already disconnected.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.commerce.rbaconnector.TagParamData;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;

import nornelin.hardware.Connections;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardReaderConnection
{
    /**
     * Longest time connectAndWait blocks for a signal after a successful connect call before
     * reporting not connected.
     */
    private static final int connectTimeoutSeconds = 30;

    private static final String logPrefix = CardReaderConnection.class.getSimpleName() + ": ";
    private static final String disconnectPrefix = logPrefix + "disconnect -- ";
    private static final String connectPrefix = logPrefix + "connect -- ";
    private static final String disconnectAndConnectPrefix = logPrefix + "disconnectAndConnect -- ";

    private static final Logger logger = LoggerFactory.getLogger(CardReaderConnection.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * The only instance; the private constructor stops others being made, so every caller shares
     * one flag and one semaphore.
     */
    public static final CardReaderConnection INSTANCE = new CardReaderConnection();

    /**
     * Starts with zero permits, so a waiter blocks until a connected or device-found signal
     * releases one.
     */
    private final Semaphore connectSignal = new Semaphore(0);
    /**
     * Volatile because signal callbacks write it on other threads while isConnected and disconnect
     * read it without taking the lock.
     */
    private volatile boolean connected = false;

    private CardReaderConnection()
    {
        //Intentionally empty
    }

    public ERROR_ID connect(final ConnectivitySettings connectivitySettings, final Connections nornelinConnections,
                             final IngenicoConfigurationHelper ingenicoConfigurationHelper)
    {
        // Holding the instance lock keeps connect, disconnect and disconnectAndConnect from
        // overlapping, including the up to 30-second wait.
        synchronized(this)
        {
            commerceLogger.info(connectPrefix + "connecting card reader");
            return connectAndWait(connectivitySettings, nornelinConnections, ingenicoConfigurationHelper,
                                  connectPrefix);
        }
    }

    ERROR_ID disconnect()
    {
        synchronized(this)
        {
            return disconnectCardReader(disconnectPrefix);
        }
    }

    ERROR_ID disconnectAndConnect(final IngenicoRbaWrapper rbaWrapper, final ConnectivitySettings connectivitySettings, final Connections nornelinConnections,
                                   final IngenicoConfigurationHelper ingenicoConfigurationHelper)
    {
        synchronized(this)
        {
            // A failed disconnect stops here and its error is returned without trying to connect;
            // when already disconnected the disconnect reports success and the connect goes ahead.
            final ERROR_ID disconnectResult = disconnectCardReader(disconnectAndConnectPrefix);
            if (disconnectResult != ERROR_ID.RESULT_SUCCESS)
            {
                return disconnectResult;
            }
            commerceLogger.info(disconnectAndConnectPrefix + "pin pad disconnected and connecting card reader");
            // Only IP-based settings tell the wrapper that a reconnect is under way before the new
            // connect starts.
            if(connectivitySettings.isIPBased())
            {
                rbaWrapper.notifyReconnectingDevice();
            }
            return connectAndWait(connectivitySettings, nornelinConnections, ingenicoConfigurationHelper,
                                  disconnectAndConnectPrefix);

        }
    }

    boolean isConnected()
    {
        return connected;
    }

    public ERROR_ID processMessage(final MESSAGE_ID message, final List<ParamData> parameters,
                                   final List<TagParamData> tagParameters)
    {
        return RbaOperation.processMessageWithParameters(message, parameters, tagParameters);
    }

    public ERROR_ID sendCustomMessage(final String message, final boolean hasResponse)
    {
        return RbaOperation.sendCustomMessage(message, hasResponse);
    }


    /**
     * Sets the flag before releasing the permit, so a thread woken in connectAndWait already sees
     * connected as true.
     */
    void onConnectedSignal()
    {
        connected = true;
        commerceLogger.info(logPrefix + "received connected signal");
        connectSignal.release();
    }

    void onDisconnectedSignal()
    {
        connected = false;
        commerceLogger.info(logPrefix + "received disconnected signal");
    }

    /**
     * Releases the same permit as the connected signal without setting the flag, so either signal
     * ends the wait in connectAndWait.
     */
    void onDeviceFoundSignal()
    {
        commerceLogger.info(logPrefix + "received device found signal");
        connectSignal.release();
    }

    private ERROR_ID connectWithRetries(final ConnectivitySettings connectivitySettings,
                                          final Connections nornelinConnections,
                                          final IngenicoConfigurationHelper ingenicoConfigurationHelper,
                                          final String loggingPrefix)
    {
        ERROR_ID result;
        // Without settings no connect is tried and the result is not connected.
        if (connectivitySettings == null)
        {
            result = ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }else
        {
            // Connection information and the timeout are set once before the loop; the settings
            // object then decides through connectionExhausted when to stop trying.
            connectivitySettings.retrieveConnectionInformation(nornelinConnections);
            connectivitySettings.setConnectionTimeout();

            while (!connectivitySettings.connectionExhausted())
            {
                result = connectivitySettings.connect(ingenicoConfigurationHelper, commerceLogger, loggingPrefix);
                // Already connected counts as success, so a second connect still goes on to wait
                // for a signal.
                if (result == ERROR_ID.RESULT_SUCCESS || result == ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED)
                {
                    return result;
                }
                commerceLogger.error(loggingPrefix + "RBA_API.Connect(...) ERROR: {}", result);
            }
            // Reached only after every attempt failed, so the last SDK error is logged above but
            // never returned.
            result = ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }
        return result;
    }

    private ERROR_ID disconnectCardReader(final String loggingPrefix)
    {
        ERROR_ID result;
        // When not connected no SDK call is made and success is returned, which lets
        // disconnectAndConnect continue to the connect step.
        if (!connected)
        {
            result = ERROR_ID.RESULT_SUCCESS;
            commerceLogger.debug(loggingPrefix + "already disconnected");
        }else
        {
            commerceLogger.debug(loggingPrefix + "disconnecting card reader");
            result = RbaOperation.disconnect();
            if (result != ERROR_ID.RESULT_SUCCESS)
            {
                commerceLogger.error(loggingPrefix + "failed to disconnect card reader: " + result.name());
            }else
            {
                commerceLogger.info(loggingPrefix + "issued disconnect");
                // The flag is cleared here because no disconnect-complete signal is expected to do
                // it; on a failed disconnect it stays true.
                connected = false;
                commerceLogger.info(loggingPrefix + "does not expect disconnect complete signal, so disconnected");
            }
        }
        return result;
    }

    private ERROR_ID connectAndWait(final ConnectivitySettings connectivitySettings,
                                        final Connections nornelinConnections, final IngenicoConfigurationHelper ingenicoConfigurationHelper,
                                        final String loggingPrefix)
    {
        // Drops permits left by earlier signals, such as a device-found signal, so the wait below
        // only ends on a signal that arrives after this connect starts.
        connectSignal.drainPermits();
        final ERROR_ID result = connectWithRetries(connectivitySettings, nornelinConnections, ingenicoConfigurationHelper, loggingPrefix);

        switch (result)
        {
            case RESULT_SUCCESS:
            case RESULT_ERROR_ALREADY_CONNECTED:
                try
                {
                    // Takes one permit with a timeout of connectTimeoutSeconds; if no signal
                    // arrives in 30 seconds the connect is reported as not connected even though
                    // the SDK call succeeded.
                    if (!connectSignal.tryAcquire(1, connectTimeoutSeconds, TimeUnit.SECONDS))
                    {
                        commerceLogger.info(loggingPrefix + "failed to wait for connect complete signal, timed out");
                        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
                    }
                    commerceLogger.info(loggingPrefix + "connected");
                    return ERROR_ID.RESULT_SUCCESS;
                } catch (InterruptedException e)
                {
                    commerceLogger.info(loggingPrefix + "failed to wait for connect complete signal, interrupted");
                    return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
                }
            // Every other SDK result, including not connected after the retries ran out, is
            // reported as RESULT_ERROR_NOT_CONNECTED.
            default:
                commerceLogger.warn(loggingPrefix + "failed to connect");
                return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }
    }
}
