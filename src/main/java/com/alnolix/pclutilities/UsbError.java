package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * POJO representing a USB error event.
 * <br>
 * It contains the corresponding USB device and a textual message.
 */
public class UsbError {

    /**
     * Log tag shared by all UsbError instances; every reported event is logged under it.
     */
    private static final String TAG = "PCLUTIL_2.13.00-" + UsbError.class.getSimpleName();
    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Starts as USB_NO_ERROR so getInfo() never returns null before the first report. This is also
     * the old value passed with the first change event.
     */
    private Event mEvent = new Event(Type.USB_NO_ERROR, null, null);

    /**
     * Type of error.
     */
    public enum Type {
        /**
         * No Error.
         */
        USB_NO_ERROR,
        /**
         * Missing permission error.
         */
        USB_HAS_NOT_PERMISSION,
        /**
         * Read error.
         */
        USB_CAN_NOT_READ,
        /**
         * No response error.
         */
        USB_NO_RESPONSE,
        /**
         * Response too long error.
         */
        USB_RESPONSE_TOO_LONG
    }

    /**
     * Abstract class to subclass in order to handle {@link UsbError} events.
     * <br>
     * You must subclass it and override the onUsbErrorEvent method you are interested in.
     * Events are delivered on the main thread.
     */
    public static abstract class EventListener implements PropertyChangeListener {

        /**
         * Bound to the main looper when the listener is built, so a listener created on any thread
         * still gets its callbacks on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Method called when a USB error is reported.
         * <br>
         * By default it forwards the event's type, device and message to
         * {@link #onUsbErrorEvent(Type, UsbDevice, String)}.
         *
         * @param error The {@link Event} which contains the error type, its {@link UsbDevice} and a message.
         */
        protected void onUsbErrorEvent(Event error) {
            onUsbErrorEvent(error.getType(), error.getDevice(), error.getMessage());
        }

        /**
         * Does nothing by default. A subclass that overrides the Event overload without calling
         * super never reaches this one.
         */
        protected void onUsbErrorEvent(Type type, UsbDevice device, String message) {
        }

        /**
         * Final so that delivery through the main-thread handler cannot be bypassed. The callback
         * runs later, so getInfo() may already hold a newer event when it does.
         */
        @Override
        public final void propertyChange(final PropertyChangeEvent evt) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUsbErrorEvent((Event) evt.getNewValue());
                }
            });
        }
    }

    /**
     * Type used as UsbError object.
     */
    public static class Event extends Pair<Type, Pair<UsbDevice, String>> {

        public Event(Type type, UsbDevice device, String message) {
            // Device and message sit in a nested Pair, so Pair equality compares all three values.
            super(type, new Pair<>(device, message));
        }

        /**
         * Get the {@link UsbError.Type} error of the event.
         *
         * @return The {@link UsbError} error.
         */
        public Type getType() {
            return first;
        }

        /**
         * Get the {@link UsbDevice} of the event.
         *
         * @return The {@link UsbDevice}
         */
        public UsbDevice getDevice() {
            return second.first;
        }

        /**
         * Get the message of the event.
         *
         * @return The event message
         */
        public String getMessage() {
            return second.second;
        }
    }

    void addEventListener(EventListener l) {
        mPropertyChangeSupport.addPropertyChangeListener(l);
    }

    void removeEventListener(EventListener l) {
        mPropertyChangeSupport.removePropertyChangeListener(l);
    }

    void setInfo(Type type, UsbDevice device, String message) {
        Event evt = new Event(type, device, message);
        // Logged at warning level for every report, USB_NO_ERROR included.
        Log.w(TAG, evt.toString());
        setInfo(evt);
    }

    void setInfo(Event evt) {
        Event oldEvt = mEvent;
        mEvent = evt;
        // PropertyChangeSupport skips firing when the old and new values are equal and non-null.
        // Reporting the same type, device and message twice in a row therefore notifies listeners
        // only once.
        mPropertyChangeSupport.firePropertyChange("error", oldEvt, evt);
    }

    /**
     * Get the reported error information.
     *
     * @return the reported error information
     */
    public Event getInfo() {
        return mEvent;
    }
}
