/*
 * Fans out card reader events to every registered listener by posting one runnable per event to
 * the shared ECLDispatcher. Registration goes through addListener and removeListener, which change
 * the listener list under a private lock and skip duplicates. Each event method captures its
 * arguments in a lambda. When that runnable runs, it takes a locked snapshot of the list through
 * getCopyOfListeners and calls the same method on each listener in registration order. Listeners
 * are therefore called from wherever the dispatcher runs its runnables, not during the call that
 * reported the event.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Collection of card reader listeners
class CardReaderListenersDispatcher implements ECLCardReaderListener {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderListenersDispatcher.class);
    /**
     * Wraps the SLF4J logger so the lock-tracing debug lines below go through the commerce logging
     * layer.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    /**
     * Guards every read and write of listeners, so the contains-then-add check in addListener
     * cannot interleave with another add, remove or snapshot.
     */
    private final Object lock = new Object();

    ECLDispatcher dispatcher;
    /**
     * Backed by a CopyOnWriteArrayList, where each add or remove copies the backing array; that
     * cost suits a list that changes rarely and is read once per event.
     */
    private List<ECLCardReaderListener> listeners;

    CardReaderListenersDispatcher(ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Duplicates are detected with equals, so registering the same listener twice leaves one
     * entry, and that listener still gets each event once.
     */
    void addListener(ECLCardReaderListener listener) {
        // The message before and the message after entering synchronized bracket the wait, so a
        // log showing the first line without the second points to a thread blocked on lock.
        commerceLogger.debug("CardReaderListenersDispatcher::addListener - require lock");
        synchronized (lock) {
            commerceLogger.debug("CardReaderListenersDispatcher::addListener - lock acquired");
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the first equal entry, and an unregistered listener is a no-op; because addListener
     * skips duplicates, there is at most one entry to remove.
     */
    void removeListener(ECLCardReaderListener listener) {
        commerceLogger.debug("CardReaderListenersDispatcher::removeListener - require lock");
        synchronized (lock) {
            commerceLogger.debug("CardReaderListenersDispatcher::removeListener - lock acquired");
            listeners.remove(listener);
        }
    }

    /**
     * Returns a fresh ArrayList built under lock, so each event loop iterates a list that no other
     * thread or listener callback can change mid-loop.
     */
    private List<ECLCardReaderListener> getCopyOfListeners() {

        commerceLogger.debug("CardReaderListenersDispatcher::getCopyOfListeners - require lock");
        synchronized (lock) {
            commerceLogger.debug("CardReaderListenersDispatcher::getCopyOfListeners - lock acquired");
            return new ArrayList<>(listeners);
        }
    }

    // ECLCardReaderListener methods
    public void cardReaderConnectedAndWillInitialize(final ECLCardReaderInterface cardReader) {
        // The snapshot is taken when the runnable runs, not when this method is called, so a
        // listener registered between the two still gets the event and one removed in between does
        // not.
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            // Listeners are called in registration order; an exception from one ends the loop, and
            // the later listeners miss this event.
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderConnectedAndWillInitialize(cardReader);
            }
        });
    }

    /**
     * Follows the same post-then-snapshot pattern as above, and the single error instance is
     * handed to every listener.
     */
    public void cardReaderConnectionOrInitializationError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderConnectionOrInitializationError(cardReader, error);
            }
        });
    }

    public void cardReaderReconnect(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderReconnect(cardReader);
            }
        });
    }

    public void cardReaderWillUpdateConfiguration(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderWillUpdateConfiguration(cardReader);
            }
        });
    }

    public void cardReaderUpdateSucceeded(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderUpdateSucceeded(cardReader);
            }
        });
    }

    public void cardReaderUpdateError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderUpdateError(cardReader, error);
            }
        });
    }

    public void cardReaderInitialized(final ECLCardReaderInterface cardReader,
                                      final ECLDeviceConnectionChangeReason flags) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderInitialized(cardReader, flags);
            }
        });
    }

    public void cardReaderWillReboot(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderWillReboot(cardReader);
            }
        });
    }

    /**
     * appliedPartialUpdate is a primitive captured when the event is reported, so every listener
     * sees that same value.
     */
    public void cardReaderShouldManuallyReboot(final ECLCardReaderInterface cardReader, final boolean appliedPartialUpdate) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderShouldManuallyReboot(cardReader, appliedPartialUpdate);
            }
        });
    }

    public void cardReaderRebootError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderRebootError(cardReader, error);
            }
        });
    }

    public void cardReaderWillReset(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderWillReset(cardReader);
            }
        });
    }

    public void cardReaderDidReset(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderDidReset(cardReader);
            }
        });
    }

    public void cardReaderResetError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderResetError(cardReader, error);
            }
        });
    }

    /**
     * All three arguments are captured at call time, and the same values reach every listener in
     * the snapshot.
     */
    public void cardReaderDisconnected(final ECLCardReaderInterface cardReader,
                                       final boolean transactionInProgress,
                                       final ECLDeviceConnectionChangeReason flags) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderDisconnected(cardReader, transactionInProgress, flags);
            }

        });
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> {
            List<ECLCardReaderListener> l = getCopyOfListeners();
            for (ECLCardReaderListener listener : l) {
                listener.cardReaderProgress(cardReader, progress);
            }
        });
    }

}
