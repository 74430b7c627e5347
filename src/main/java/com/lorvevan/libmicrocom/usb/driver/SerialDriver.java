package com.lorvevan.libmicrocom.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * A serial port on a USB device, opened over a connection the caller already holds.
 */
public abstract class SerialDriver {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;

    protected SerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * The CDC-ACM driver when the device has a CDC data interface; null for any other device.
     */
    public static SerialDriver create(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CdcSerialDriver(device, connection);
            }
        }
        return null;
    }

    public abstract boolean open();

    public abstract void close();

    public abstract void write(byte[] data);

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    /**
     * 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    public abstract void setDataCallback(SerialPortCallbacks.DataCallback callback);

    public abstract void setCtsCallback(SerialPortCallbacks.CtsCallback callback);

    public abstract void setDsrCallback(SerialPortCallbacks.DsrCallback callback);
}
