/*
 * Watches one Bluetooth device by name and forwards Android broadcasts to registered listeners: an
 * ACL disconnect from a device whose name matches triggers onDisconnect, and the adapter reaching
 * on or off triggers onBluetoothOn or onBluetoothOff. Both receivers are registered in the
 * constructor only when a name is given, so a connection built with a null name never notifies
 * listeners. It also lists bonded devices, optionally filtered by address prefix, and switches the
 * adapter on or off.
 */
package nornelin.hardware.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import nornelin.content.android.AndroidContext;
import nornelin.hardware.ConnectionListener;
import nornelin.hardware.DeviceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidBluetoothDeviceConnection implements DeviceConnection {
    private static final Logger logger = LoggerFactory.getLogger(AndroidBluetoothDeviceConnection.class);

    private final String bluetoothName;
    /**
     * A copy-on-write list lets the receivers iterate a snapshot while listeners are added or
     * removed from other threads, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ConnectionListener> connectionListeners;

    public AndroidBluetoothDeviceConnection(
            nornelin.content.Context context,
            String deviceName
    ) {
        this.bluetoothName = deviceName;
        connectionListeners = new CopyOnWriteArrayList<>();

        // The shared context must be an AndroidContext or the cast throws; the receiver fields are
        // already set at this point because instance initializers run before the constructor body.
        Context androidContext = ((AndroidContext)context).getContext();
        if(deviceName != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            androidContext.registerReceiver(bluetoothDeviceDisconnectReceiver, filter);
            logger.debug("AndroidBluetoothDeviceConnection:registered for disconnects, name={}",
                    deviceName);


            IntentFilter bluetoothAdapterFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            androidContext.registerReceiver(bluetoothStateChangeReceiver, bluetoothAdapterFilter);
            logger.debug("AndroidBluetoothDeviceConnection:registered for bluetooth state change, name={}",
                    deviceName);

        } else {
            logger.debug("AndroidBluetoothDeviceConnection: null name so not registering for disconnects");
        }
    }

    @Override
    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    private final BroadcastReceiver bluetoothDeviceDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            logger.debug("AndroidBluetoothDeviceConnection::bluetoothDeviceDisconnectReceiver.onReceive for {} - our device ({})", deviceName, bluetoothName);
            // Names are compared ignoring case, so "Pen" matches "PEN"; a device with a null name,
            // or any other device, is logged and ignored.
            if (deviceName == null || !deviceName.equalsIgnoreCase(bluetoothName)) {
                logger.warn("AndroidBluetoothDeviceConnection::bluetoothDeviceDisconnectReceiver.onReceive: device is null or mismatch");
                return;
            }
            logger.debug("received event: {} for device: {}", action, deviceName);
            // The action is checked again before notifying, so only ACL disconnect broadcasts
            // reach the listeners.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                for(ConnectionListener connectionListener : connectionListeners) {
                    connectionListener.onDisconnect();
                }
            }
        }
    };

    private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("AndroidBluetoothDeviceConnection::bluetoothStateChangeReceiver.onReceive action {}", action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; it and the transitional
                // turning-on and turning-off states match no case, so listeners hear only the
                // final on or off state.
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        logger.debug("AndroidBluetoothDeviceConnection: BT turned on");
                        for(ConnectionListener connectionListener : connectionListeners)
                            connectionListener.onBluetoothOn();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        logger.debug("AndroidBluetoothDeviceConnection: BT turned off");
                        for(ConnectionListener connectionListener : connectionListeners)
                            connectionListener.onBluetoothOff();
                        break;
                }
            }
        }
    };

    @Override
    public List<String> getConnectedDevices() {
        // A null vendor list means no filtering, so this returns the names of all bonded devices.
        return getConnectedDevicesForVendor(null);
    }

    @Override
    public List<String> getConnectedDevicesForVendor(List<String> vendorMACAddressIds) {
        List<String> names = new ArrayList<>();
        // getDefaultAdapter returns null on hardware without Bluetooth, and the result is then an
        // empty list.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Collect the names of paired devices, keeping only those whose address
                // starts with one of the given vendor prefixes when a list is given.
                for (BluetoothDevice device : pairedDevices) {
                    // A device passes when no list is given, or when its address starts with one
                    // of the prefixes; the match is case-sensitive, and an empty list admits no
                    // device.
                    boolean filter = vendorMACAddressIds == null;
                    if (!filter) {
                        for (String vendorMACAddress : vendorMACAddressIds) {
                            if (device.getAddress().startsWith(vendorMACAddress)) {
                                filter = true;
                                break;
                            }
                        }
                    }
                    if (filter) {
                        // Names come straight from getName, so they may be null or repeated.
                        names.add(device.getName());
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String getName() {
        return bluetoothName;
    }

    @Override
    public void switchBluetooth(boolean state) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        // The adapter is changed only when the requested state differs from the current one;
        // enable and disable report whether the change was started, which is only logged, and the
        // final state arrives later through the state-change receiver.
        if (!state && mBluetoothAdapter.isEnabled()) {
            logger.debug("AndroidBluetoothDeviceConnection: disable BT connection");
            if(mBluetoothAdapter.disable()){
                logger.debug("AndroidBluetoothDeviceConnection: BT connection is disabled");
            }
        } else if (state && !mBluetoothAdapter.isEnabled()) {
            logger.debug("AndroidBluetoothDeviceConnection: enable BT connection");
            if(mBluetoothAdapter.enable()){
                logger.debug("AndroidBluetoothDeviceConnection: BT connection is enabled");
            }
        }
    }
}
