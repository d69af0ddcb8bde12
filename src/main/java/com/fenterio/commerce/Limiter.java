/*
 * Serializes access to audio and Bluetooth with two static single-permit semaphores shared by
 * every Limiter in the process. Each instance keeps its own volatile flags for the permits it
 * holds, so acquiring twice from one instance does not block, and releasing does nothing unless
 * that instance holds the permit. acquire takes audio before Bluetooth and gives back a permit it
 * holds when the other request fails, so a false result leaves no partial hold from that call.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits access to audio and bluetooth. Enforces only one active access to the resource.
 */
class Limiter {
    /**
     * The per-instance flags below only record what this instance took from these shared permits.
     */
    private static final Semaphore audioSemaphore = new Semaphore(1);
    private static final Semaphore bluetoothSemaphore = new Semaphore(1);
    private static final Logger logger = LoggerFactory.getLogger(Limiter.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * volatile so a release on one thread is seen by acquire on another.
     */
    private volatile boolean audioAcquired;
    private volatile boolean bluetoothAcquired;

    /**
     * acquires device
     * @param tag for logging
     * @param timeoutInSeconds
     * @param doAudio device access
     * @param doBluetooth device access
     * @return true if all requested accesses are acquired, otherwise false
     */
    public boolean acquire(String tag, int timeoutInSeconds, boolean doAudio, boolean doBluetooth) {
        boolean localAudioAcquired = false;
        boolean localBluetoothAcquired = false;
        if (doAudio) {
            localAudioAcquired = this.acquireAudio(tag, timeoutInSeconds);
        }
        if (doBluetooth) {
            localBluetoothAcquired = this.acquireBluetooth(tag, timeoutInSeconds);
            // Rollback: if audio was taken but Bluetooth timed out, audio is given up, so
            // acquire(tag, 5, true, true) returns false holding nothing.
            if (!localBluetoothAcquired && localAudioAcquired) {
                releaseAudio();
            }
            else if (doAudio && !localAudioAcquired && localBluetoothAcquired) {
                releaseBluetooth();
            }
        }
        // Unrequested resources count as satisfied, so acquire(tag, 5, false, true) returns true
        // whenever Bluetooth is obtained.
        return (!doAudio || localAudioAcquired) && (!doBluetooth || localBluetoothAcquired);
    }

    private boolean acquireAudio(String tag, int timeoutInSeconds) {
        try {
            // make sure only one operation is ongoing at a time
            if (!audioAcquired) {
                commerceLogger.debug(tag + " tries to acquire audio from " + audioSemaphore + " with " + audioSemaphore.availablePermits());
                // Waits up to timeoutInSeconds; a timeout of 0 or less makes tryAcquire return at
                // once.
                if (audioSemaphore.tryAcquire(1, timeoutInSeconds, TimeUnit.SECONDS)) {
                    audioAcquired = true;
                }
            }
            else {
                commerceLogger.debug("audio already acquired");
            }
            return audioAcquired;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag for callers and reports failure, leaving audioAcquired
            // false.
            Thread.currentThread().interrupt();
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    private boolean acquireBluetooth(String tag, int timeoutInSeconds) {
        try {
            if (!bluetoothAcquired) {
                commerceLogger.debug(tag + "tries to acquire bluetooth from " + bluetoothSemaphore + " with " + bluetoothSemaphore.availablePermits());
                bluetoothAcquired = bluetoothSemaphore.tryAcquire(1, timeoutInSeconds, TimeUnit.SECONDS);
            }
            else {
                commerceLogger.debug("bluetooth already acquired");
            }
            return bluetoothAcquired;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Releases device
     * @param doAudio device access
     * @param doBluetooth device access
     */
    public void release(boolean doAudio, boolean doBluetooth) {
        if (doAudio) {
            releaseAudio();
        }

        if (doBluetooth) {
            releaseBluetooth();
        }
    }

    private void releaseAudio() {
        // Both conditions must hold, so a repeated release, or one from an instance that never
        // acquired, does not add a second permit.
        if (audioAcquired && audioSemaphore.availablePermits() == 0) {
            audioAcquired = false;
            commerceLogger.debug("releasing audio");
            audioSemaphore.release();
        }
    }

    private void releaseBluetooth() {
        if (bluetoothAcquired && bluetoothSemaphore.availablePermits() == 0) {
            bluetoothAcquired = false;
            commerceLogger.debug("releasing bluetooth");
            bluetoothSemaphore.release();
        }
    }
}
