package com.lorvevan.libmicrocom.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Prolific PL2303 serial port (one vendor-specific interface). The chip is set up with its own
 * vendor requests; line coding and the control lines are then CDC-ACM's class requests to
 * interface 0. Bulk IN packets are all data. The line state comes only on the interrupt endpoint,
 * which this driver does not read, so CTS and DSR are never reported.
 */
public class Pl2303SerialDriver extends SerialDriver {
    private static final int VENDOR_READ_TYPE = 0xC0;
    private static final int VENDOR_WRITE_TYPE = 0x40;
    private static final int VENDOR_REQUEST = 0x01;

    public Pl2303SerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    /**
     * The set-up sequence the chip expects: reads and writes of its registers 0x8484, 0x0404 and
     * 0x8383, then registers 0 to 2.
     */
    @Override
    public boolean open() {
        if (!claimBulkEndpoints(device.getInterface(0))) {
            return false;
        }
        vendorRead(0x8484);
        vendorWrite(0x0404, 0);
        vendorRead(0x8484);
        vendorRead(0x8383);
        vendorRead(0x8484);
        vendorWrite(0x0404, 1);
        vendorRead(0x8484);
        vendorRead(0x8383);
        vendorWrite(0, 1);
        vendorWrite(1, 0);
        vendorWrite(2, 0x44);
        sendLineSettings();
        sendControlLines(0, true);
        return startReading();
    }

    @Override
    public void close() {
        sendControlLines(0, false);
        release();
    }

    /**
     * Only 0 (none) is used: register 0 cleared turns the chip's flow control off.
     */
    @Override
    public void setFlowControl(int flowControl) {
        vendorWrite(0, 0);
    }

    @Override
    protected void sendLineSettings() {
        sendLineCoding(0);
    }

    private void vendorRead(int value) {
        byte[] register = new byte[1];
        connection.controlTransfer(VENDOR_READ_TYPE, VENDOR_REQUEST, value, 0, register, 1, TIMEOUT);
    }

    private void vendorWrite(int value, int index) {
        connection.controlTransfer(VENDOR_WRITE_TYPE, VENDOR_REQUEST, value, index, null, 0, TIMEOUT);
    }
}
