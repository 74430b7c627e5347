package com.lorvevan.libmicrocom.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A serial port on a USB device, opened over a connection the caller already holds. Data moves on
 * one interface's bulk endpoints; a thread of its own reads the IN endpoint one packet at a time
 * and hands each packet to onPacket. The line settings are kept here and each change is sent to the
 * device by sendLineSettings.
 */
public abstract class SerialDriver {
    protected static final int TIMEOUT = 5000;
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR_RTS = 0x03;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbInterface dataInterface;
    private UsbRequest readRequest;
    private volatile SerialPortCallbacks.DataCallback dataCallback;
    protected volatile SerialPortCallbacks.CtsCallback ctsCallback;
    protected volatile SerialPortCallbacks.DsrCallback dsrCallback;

    protected int baudRate = 9600;
    protected int dataBits = 8;
    /** 1 or 2. */
    protected int stopBits = 1;
    /** 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    protected int parity = 0;

    protected SerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * The driver for the two serial chips UsbService.scanDevices accepts, the PL2303 and the FTDI
     * FT-X; the CDC-ACM driver for a device with a CDC data interface; null for any other device.
     */
    public static SerialDriver create(UsbDevice device, UsbDeviceConnection connection) {
        if (device.getVendorId() == 0x067B && device.getProductId() == 0x2303) {
            return new Pl2303SerialDriver(device, connection);
        }
        if (device.getVendorId() == 0x0403 && device.getProductId() == 0x6015) {
            return new FtdiSerialDriver(device, connection);
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CdcSerialDriver(device, connection);
            }
        }
        return null;
    }

    public abstract boolean open();

    public abstract void close();

    public abstract void setFlowControl(int flowControl);

    /**
     * Sends baudRate, dataBits, stopBits and parity to the device.
     */
    protected abstract void sendLineSettings();

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineSettings();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineSettings();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineSettings();
    }

    public void setParity(int parity) {
        this.parity = parity;
        sendLineSettings();
    }

    public void setDataCallback(SerialPortCallbacks.DataCallback callback) {
        dataCallback = callback;
    }

    /**
     * Only a driver that sees the CTS line calls it.
     */
    public void setCtsCallback(SerialPortCallbacks.CtsCallback callback) {
        ctsCallback = callback;
    }

    /**
     * Only a driver that sees the DSR line calls it.
     */
    public void setDsrCallback(SerialPortCallbacks.DsrCallback callback) {
        dsrCallback = callback;
    }

    /**
     * Takes the interface's bulk IN and OUT endpoints and claims it; false when either is missing
     * or the claim fails.
     */
    protected boolean claimBulkEndpoints(UsbInterface usbInterface) {
        dataInterface = usbInterface;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        return inEndpoint != null && outEndpoint != null && connection.claimInterface(usbInterface, true);
    }

    /**
     * Starts the read thread on the IN endpoint.
     */
    protected boolean startReading() {
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, inEndpoint)) {
            return false;
        }
        new ReadThread().start();
        return true;
    }

    /**
     * Stops the read thread (closing the request ends its wait), releases the interface that
     * claimBulkEndpoints claimed and closes the connection.
     */
    protected void release() {
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    /**
     * One packet from the IN endpoint, all of it data.
     */
    protected void onPacket(byte[] packet, int length) {
        deliver(Arrays.copyOf(packet, length));
    }

    protected void deliver(byte[] data) {
        SerialPortCallbacks.DataCallback callback = dataCallback;
        if (data.length > 0 && callback != null) {
            callback.onData(data);
        }
    }

    /**
     * CDC-ACM's class request SET_LINE_CODING to this interface: dwDTERate, bCharFormat (0 = 1 stop
     * bit, 2 = 2), bParityType, bDataBits. The PL2303 takes it too.
     */
    protected void sendLineCoding(int interfaceIndex) {
        int charFormat = stopBits == 2 ? 2 : 0;
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, interfaceIndex, lineCoding,
                lineCoding.length, TIMEOUT);
    }

    /**
     * CDC-ACM's class request SET_CONTROL_LINE_STATE: DTR and RTS both on or both off.
     */
    protected void sendControlLines(int interfaceIndex, boolean on) {
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, on ? CONTROL_LINE_DTR_RTS : 0,
                interfaceIndex, null, 0, TIMEOUT);
    }

    /**
     * Queues one packet-sized read at a time; the bytes that arrived are those before the
     * buffer's position. Stops when the request can no longer be queued or the wait fails.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
            while (readRequest.queue(buffer) && connection.requestWait() == readRequest) {
                if (buffer.position() > 0) {
                    onPacket(buffer.array(), buffer.position());
                }
                buffer.clear();
            }
        }
    }
}
