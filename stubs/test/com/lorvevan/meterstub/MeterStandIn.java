/*
 * A stand-in for the physical glucose meter, not the real thing. It is hosted on Robolectric's USB
 * shadows: it appears in ShadowUsbManager as a USB device behind a serial chip, reads what the app
 * writes to its bulk OUT endpoint and answers on its bulk IN endpoint, speaking either the older
 * protocol (the library's FrameParser) behind a Prolific PL2303, or the newer one (its
 * MeterProtocol) behind an FTDI FT-X, whose IN packets each begin with the chip's two status bytes.
 * The meter's serial line runs at 9600 baud, 8 data bits, no parity, 1 stop bit: Port, the
 * connection's shadow, hands it the chip's control requests, and while the line is set otherwise
 * the meter neither hears the app nor answers. The checksums are the library's own
 * LibCommon.check_sum and Crc16. Host, its UsbManager shadow, is the system's part: it answers the
 * permission request as a user allowing it and hands the opened connection to the stand-in.
 */
package com.lorvevan.meterstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.lorvevan.libmicrocom.LibCommon;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeterStandIn {
    public enum Protocol { OLDER, NEWER }

    public static final String SERIAL_NUMBER = "1102000123";
    public static final String FIRMWARE = "102";
    /** LibCommon.UNIT_TYPE_MG: the meter shows mg/dL. */
    public static final String UNIT = "1";
    public static final int HUMIDITY = 45;
    /** The meter measures between 10.0 and 40.0 degrees Celsius (temperatures in tenths). */
    private static final int MIN_TEMPERATURE = 100;
    private static final int MAX_TEMPERATURE = 400;
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final int PACKET_SIZE = 64;
    /** The FT-X's modem status (reserved bit 0 set; CTS, DSR, RI and DCD off) and line status (transmitter empty). */
    private static final byte[] FTDI_STATUS = {0x01, 0x60};
    /** The FT-X's baud-rate divisor fraction, in eighths, for each of its codes 0 to 7. */
    private static final int[] FTDI_EIGHTHS = {0, 4, 2, 1, 3, 5, 6, 7};

    private static final Map<String, MeterStandIn> pluggedIn = new ConcurrentHashMap<>();

    private final Protocol protocol;
    private UsbDevice device;
    private volatile UsbDeviceConnection port;
    private volatile boolean running;
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private final LinkedList<byte[]> outbox = new LinkedList<>();
    /** Older protocol: the frame the meter sends once the app acknowledges the last one with 00. */
    private byte[] afterAck;
    /** Newer protocol: the packet sent and not yet acknowledged; the next waits for the ACK. */
    private byte[] unacked;
    private boolean announced;
    private int stripCode;
    /** The serial line as the app last set the chip: baud rate, data bits, parity, stop-bit code (0 for one). */
    private volatile int baudRate;
    private volatile int dataBits;
    private volatile int parity;
    private volatile int stopBits;

    public MeterStandIn(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Connects the meter behind its chip, with the chip's IDs, which UsbService.scanDevices accepts,
     * and its one vendor-specific interface: the PL2303's interrupt IN, bulk OUT and bulk IN
     * endpoints, or the FT-X's bulk IN and OUT endpoints.
     */
    public void plugIn() {
        boolean pl2303 = protocol == Protocol.OLDER;
        UsbInterface serial = new UsbInterface(0, 0, "Serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        if (pl2303) {
            serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                    new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        } else {
            serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        device = new UsbDevice.Builder(DEVICE_NAME, pl2303 ? 0x067B : 0x0403, pl2303 ? 0x2303 : 0x6015, 0, 0, 0,
                "Stand-in", "Glucose meter stand-in", "1.00", new UsbConfiguration[] {configuration},
                SERIAL_NUMBER, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL_NUMBER;
                    }
                });
        port = null;
        baudRate = 0;
        announced = false;
        pluggedIn.put(DEVICE_NAME, this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        running = true;
        new Thread(this::serve, "meter stand-in").start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void unplug() {
        running = false;
        pluggedIn.remove(DEVICE_NAME);
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * A strip with this code goes in, at this temperature (tenths of a degree Celsius). The older
     * meter reports QC flag 0, under which codes 4 to 7 fit.
     */
    public synchronized void insertStrip(int code, int temperature) {
        stripCode = code;
        boolean inRange = temperature >= MIN_TEMPERATURE && temperature <= MAX_TEMPERATURE;
        if (protocol == Protocol.OLDER) {
            // code, an unread field, temperature, an unread field, QC flag; then, once acknowledged
            // and in range, the strip is ready for blood (a used strip would say U), followed by
            // fields the app does not read. Each frame has the length FrameParser.mapCodeToValue
            // gives its code.
            outbox.add(olderFrame(String.format("(03|%03d|000|%03d|000|0", code, temperature)));
            afterAck = inRange ? olderFrame("(04|0|000|000|000|00") : null;
        } else if (inRange) {
            outbox.add(newerPacket('e', String.format("%02d", code)));
        } else {
            outbox.add(newerPacket(temperature < MIN_TEMPERATURE ? 'L' : 'M', ""));
        }
    }

    /**
     * Blood goes on the strip; the meter measures value (its AD reading) at this temperature. The
     * older meter reports it under this condition: 1 normal, 2 stick type, 3 auto full blood.
     */
    public synchronized void applyBlood(int value, int temperature, int condition) {
        applyBloodWithoutResult();
        if (protocol == Protocol.OLDER) {
            // code, temperature, humidity, an unread field, AD reading, condition
            afterAck = olderFrame(String.format("(06|%03d|%03d|%03d|000|%04d|%d", stripCode, temperature, HUMIDITY, value, condition));
        } else {
            outbox.add(newerPacket('j', String.format("%05d%04d%02d", value, temperature, stripCode)));
        }
    }

    /**
     * Blood goes on the strip, and the meter never reports a result.
     */
    public synchronized void applyBloodWithoutResult() {
        outbox.add(protocol == Protocol.OLDER ? olderFrame("(05|") : newerPacket('D', ""));
    }

    private void serve() {
        while (running) {
            UsbDeviceConnection connection = port;
            if (connection != null && baudRate == 9600 && dataBits == 8 && parity == 0 && stopBits == 0) {
                readFromApp(connection);
                sendNext(connection);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void readFromApp(UsbDeviceConnection connection) {
        try {
            InputStream in = shadowOf(connection).getOutgoingDataStream();
            for (int n = in.available(); n > 0; n--) {
                int b = in.read();
                if (b == '(') {
                    fromApp.reset();
                }
                fromApp.write(b);
                if (b == ')') {
                    onAppFrame(fromApp.toByteArray());
                }
            }
        } catch (NullPointerException e) {
            // no interface claimed yet: the shadow makes its OUT pipe in claimInterface
        } catch (IOException e) {
            // the host released the interface
        }
    }

    private synchronized void onAppFrame(byte[] frame) {
        if (protocol == Protocol.OLDER) {
            String command = new String(frame, 1, 2);
            if (command.equals("01")) { // connect: the meter's information
                outbox.add(olderFrame("(02|" + SERIAL_NUMBER + "|N|" + FIRMWARE + "|" + UNIT));
            } else if (command.equals("00") && afterAck != null) {
                outbox.add(afterAck);
                afterAck = null;
            } else if (command.equals("15")) { // strip refused
                afterAck = null;
            }
        } else if (frame[1] == '!') { // ACK
            unacked = null;
        } else if (frame[1] == '"') { // NAK: send it again
            if (unacked != null) {
                outbox.addFirst(unacked);
            }
            unacked = null;
        } else if (!announced) { // the host's first call: connect, information, ready for a strip
            announced = true;
            outbox.add(newerPacket('@', ""));
            // lot 6, unit 1, QC status 1, PCB version 3, serial number 10, firmware 3
            outbox.add(newerPacket('m', "240101" + UNIT + "0" + "010" + SERIAL_NUMBER + FIRMWARE));
            outbox.add(newerPacket('A', ""));
        }
    }

    private void sendNext(UsbDeviceConnection connection) {
        byte[] frame;
        synchronized (this) {
            if (outbox.isEmpty() || unacked != null) {
                return;
            }
            frame = outbox.removeFirst();
            if (protocol == Protocol.NEWER) {
                unacked = frame;
            }
        }
        // The shadow's UsbRequest.queue waits until the whole packet is filled, where a real device
        // ends a transfer with a short packet; zero bytes fill it, and the library's framing skips
        // bytes outside '(' ... ')'.
        int status = protocol == Protocol.NEWER ? FTDI_STATUS.length : 0;
        int data = PACKET_SIZE - status;
        int packets = (frame.length + data - 1) / data;
        byte[] in = new byte[packets * PACKET_SIZE];
        for (int i = 0; i < packets; i++) {
            System.arraycopy(FTDI_STATUS, 0, in, i * PACKET_SIZE, status);
            System.arraycopy(frame, i * data, in, i * PACKET_SIZE + status, Math.min(data, frame.length - i * data));
        }
        shadowOf(connection).writeIncomingData(in);
    }

    /**
     * A control request to the chip. The line settings come as CDC-ACM's SET_LINE_CODING to the
     * PL2303, and as the FT-X's vendor requests SIO_SET_BAUD_RATE (a divisor of 3 MHz in eighths)
     * and SIO_SET_DATA; the rest set the chip up and do not change the line.
     */
    private void onControl(int requestType, int request, int value, int index, byte[] buffer) {
        if (protocol == Protocol.OLDER && requestType == 0x21 && request == 0x20) {
            baudRate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
            stopBits = buffer[4];
            parity = buffer[5];
            dataBits = buffer[6];
        } else if (protocol == Protocol.NEWER && requestType == 0x40 && request == 3) {
            int eighths = (value & 0x3fff) * 8 + FTDI_EIGHTHS[(value >> 14) | (index & 1) << 2];
            baudRate = Math.round(24000000f / eighths);
        } else if (protocol == Protocol.NEWER && requestType == 0x40 && request == 4) {
            dataBits = value & 0xff;
            parity = value >> 8 & 7;
            stopBits = value >> 11 & 3;
        }
    }

    /** As FrameParser frames it: body, '^', checksum of the body, ')'. */
    private static byte[] olderFrame(String body) {
        byte[] frame = (body + "^C)").getBytes();
        frame[frame.length - 2] = LibCommon.check_sum(body.length(), body.getBytes());
        return frame;
    }

    /** As MeterProtocol frames it: '(', type, payload, CRC-16 of type and payload (high byte first), ')'. */
    private static byte[] newerPacket(char type, String payload) {
        byte[] body = (type + payload).getBytes();
        int crc = crc16(body);
        byte[] frame = new byte[body.length + 4];
        frame[0] = '(';
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[body.length + 1] = notEtx(crc >> 8);
        frame[body.length + 2] = notEtx(crc);
        frame[body.length + 3] = ')';
        return frame;
    }

    /** A CRC byte equal to ')' goes as 0x2a, so it cannot end the frame (MeterProtocol does the same). */
    private static byte notEtx(int b) {
        return (byte) ((b & 0xff) == 0x29 ? 0x2a : b);
    }

    /** The library's Crc16, which is package-private, so it is reached by reflection. */
    private static int crc16(byte[] data) {
        try {
            Method crc16 = Class.forName("com.lorvevan.libmicrocom.Crc16").getDeclaredMethod("crc16", byte[].class, int.class);
            crc16.setAccessible(true);
            return (Integer) crc16.invoke(null, data, data.length);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Robolectric's UsbManager with the system's part added: the user allows each permission
     * request, and a stand-in meter gets the connection the app opens to it.
     */
    @Implements(UsbManager.class)
    public static class Host extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            MeterStandIn meter = pluggedIn.get(device.getDeviceName());
            if (meter != null) {
                meter.port = connection;
            }
            return connection;
        }
    }

    /**
     * Robolectric's UsbDeviceConnection, which also hands each control request to the stand-in
     * meter that holds this connection.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Port extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            for (MeterStandIn meter : pluggedIn.values()) {
                if (meter.port == realConnection) {
                    meter.onControl(requestType, request, value, index, buffer);
                }
            }
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }
}
