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
 * USB CDC-ACM serial port. Line coding and control lines are class requests to the communication
 * interface; data moves on the data interface's bulk endpoints, and a thread of its own reads the
 * IN endpoint one packet at a time and hands each chunk to the data callback.
 */
public class CdcSerialDriver extends SerialDriver {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR_RTS = 0x03;
    private static final int TIMEOUT = 5000;

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest readRequest;
    private volatile SerialPortCallbacks.DataCallback dataCallback;

    // SET_LINE_CODING fields: dwDTERate, bCharFormat (0 = 1 stop bit, 2 = 2), bParityType, bDataBits
    private int baudRate = 9600;
    private int charFormat = 0;
    private int parity = 0;
    private int dataBits = 8;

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
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, inEndpoint)) {
            return false;
        }
        setLineCoding();
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR_RTS,
                controlIndex(), null, 0, TIMEOUT);
        new ReadThread().start();
        return true;
    }

    /**
     * Closing the request ends the read thread's wait, so the thread stops.
     */
    @Override
    public void close() {
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, 0, controlIndex(), null, 0, TIMEOUT);
        readRequest.close();
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    @Override
    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    /**
     * 1 or 2 stop bits.
     */
    @Override
    public void setStopBits(int stopBits) {
        charFormat = stopBits == 2 ? 2 : 0;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow-control request, so only 0 (none) is possible and nothing is sent.
     */
    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    public void setDataCallback(SerialPortCallbacks.DataCallback callback) {
        dataCallback = callback;
    }

    /**
     * CDC-ACM has no CTS line; it is never reported.
     */
    @Override
    public void setCtsCallback(SerialPortCallbacks.CtsCallback callback) {
    }

    /**
     * DSR comes only in the communication interface's notifications, which this driver does not
     * read, so it is never reported.
     */
    @Override
    public void setDsrCallback(SerialPortCallbacks.DsrCallback callback) {
    }

    private int controlIndex() {
        return controlInterface != null ? controlInterface.getId() : 0;
    }

    private void setLineCoding() {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, controlIndex(), lineCoding,
                lineCoding.length, TIMEOUT);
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
                SerialPortCallbacks.DataCallback callback = dataCallback;
                if (buffer.position() > 0 && callback != null) {
                    callback.onData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
                buffer.clear();
            }
        }
    }
}
