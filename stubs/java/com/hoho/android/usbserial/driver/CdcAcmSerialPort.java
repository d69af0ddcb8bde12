/*
 * Stand-in for usb-serial-for-android's CDC/ACM driver port: moves bytes over the bulk IN and
 * OUT endpoints of the device's data interface. No line settings are sent (the companions used
 * here need none).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class CdcAcmSerialPort implements UsbSerialPort {

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    public CdcAcmSerialPort(UsbDevice device) {
        this.device = device;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("already open");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = ep;
                    } else {
                        out = ep;
                    }
                }
            }
            if (in != null && out != null) {
                // Only this data interface is claimed here, and the first interface with both a
                // bulk IN and a bulk OUT endpoint wins; the library's CDC/ACM port also claims the
                // control interface.
                if (!connection.claimInterface(intf, true)) {
                    throw new IOException("could not claim data interface");
                }
                this.dataInterface = intf;
                this.readEndpoint = in;
                this.writeEndpoint = out;
                this.connection = connection;
                return;
            }
        }
        throw new IOException("no bulk data interface");
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("already closed");
        }
        connection = null;
        c.releaseInterface(dataInterface);
        c.close();
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("port not open");
        }
        int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(n, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("port not open");
        }
        // One bulk transfer here may send fewer bytes than src holds; the library's port keeps
        // writing in chunks until all of src is sent or the timeout passes.
        int n = c.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("bulk write failed");
        }
        return n;
    }
}
