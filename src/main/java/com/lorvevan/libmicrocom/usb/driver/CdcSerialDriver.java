package com.lorvevan.libmicrocom.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * USB CDC-ACM serial port. Line coding and control lines are class requests to the communication
 * interface; data moves on the data interface's bulk endpoints.
 */
public class CdcSerialDriver extends SerialDriver {
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;

    public CdcSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbInterface;
            }
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!claimBulkEndpoints(dataInterface)) {
            return false;
        }
        sendLineSettings();
        sendControlLines(controlIndex(), true);
        return startReading();
    }

    @Override
    public void close() {
        sendControlLines(controlIndex(), false);
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        release();
    }

    /**
     * CDC-ACM has no flow-control request, so only 0 (none) is possible and nothing is sent.
     */
    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    protected void sendLineSettings() {
        sendLineCoding(controlIndex());
    }

    private int controlIndex() {
        return controlInterface != null ? controlInterface.getId() : 0;
    }
}
