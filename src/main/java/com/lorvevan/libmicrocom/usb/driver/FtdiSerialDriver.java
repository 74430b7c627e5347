package com.lorvevan.libmicrocom.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

/**
 * FTDI FT-X serial port (one vendor-specific interface). Reset, baud rate, data characteristics,
 * flow control and modem control are vendor requests on the control pipe. Every bulk IN packet
 * starts with two status bytes, the modem status (CTS in bit 4, DSR in bit 5) and the line status,
 * which are not data.
 */
public class FtdiSerialDriver extends SerialDriver {
    private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
    private static final int SIO_RESET = 0;
    private static final int SIO_MODEM_CTRL = 1;
    private static final int SIO_SET_FLOW_CTRL = 2;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    /** Sets DTR and RTS: the high byte enables each change, the low byte holds the levels. */
    private static final int MODEM_DTR_RTS_ON = 0x0303;
    private static final int MODEM_DTR_RTS_OFF = 0x0300;
    private static final int STATUS_CTS = 0x10;
    private static final int STATUS_DSR = 0x20;
    private static final int STATUS_LENGTH = 2;
    /** The chip's baud clock is 3 MHz divided by an integer plus eighths; these codes stand for 0/8 to 7/8. */
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    private int modemStatus;

    public FtdiSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        if (!claimBulkEndpoints(device.getInterface(0))) {
            return false;
        }
        vendorRequest(SIO_RESET, 0, 0);
        sendLineSettings();
        setFlowControl(0);
        vendorRequest(SIO_MODEM_CTRL, MODEM_DTR_RTS_ON, 0);
        return startReading();
    }

    @Override
    public void close() {
        vendorRequest(SIO_MODEM_CTRL, MODEM_DTR_RTS_OFF, 0);
        release();
    }

    /**
     * Only 0 (none) is used: the handshake byte in the index's high byte stays 0, which turns the
     * chip's flow control off.
     */
    @Override
    public void setFlowControl(int flowControl) {
        vendorRequest(SIO_SET_FLOW_CTRL, 0, 0);
    }

    /**
     * The baud rate as a divisor of 3 MHz in eighths, its integer part in bits 0 to 13 and the
     * fraction's code in bits 14 to 16 (bit 16 goes in the index); then data bits, parity (bits 8
     * to 10) and stop bits (bits 11 to 13: 0 for one, 2 for two).
     */
    @Override
    protected void sendLineSettings() {
        int eighths = (24000000 + baudRate / 2) / baudRate;
        int divisor = (eighths >> 3) | (FRACTION_CODES[eighths & 7] << 14);
        vendorRequest(SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
        vendorRequest(SIO_SET_DATA, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0);
    }

    /**
     * Reports CTS and DSR when the modem status changes, and hands on what follows the status bytes.
     */
    @Override
    protected void onPacket(byte[] packet, int length) {
        if (length < STATUS_LENGTH) {
            return;
        }
        int changed = (packet[0] ^ modemStatus) & (STATUS_CTS | STATUS_DSR);
        modemStatus = packet[0];
        SerialPortCallbacks.CtsCallback cts = ctsCallback;
        if ((changed & STATUS_CTS) != 0 && cts != null) {
            cts.onCtsChanged((modemStatus & STATUS_CTS) != 0);
        }
        SerialPortCallbacks.DsrCallback dsr = dsrCallback;
        if ((changed & STATUS_DSR) != 0 && dsr != null) {
            dsr.onDsrChanged((modemStatus & STATUS_DSR) != 0);
        }
        deliver(Arrays.copyOfRange(packet, STATUS_LENGTH, length));
    }

    private void vendorRequest(int request, int value, int index) {
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, TIMEOUT);
    }
}
