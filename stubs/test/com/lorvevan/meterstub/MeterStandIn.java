/*
 * A stand-in for the physical glucose meter, not the real thing. It is hosted on Robolectric's USB
 * shadows: it appears in ShadowUsbManager as a USB device with a CDC-ACM serial port, reads what
 * the app writes to its bulk OUT endpoint and answers on its bulk IN endpoint, speaking either the
 * older protocol (the library's FrameParser) or the newer one (its MeterProtocol). The checksums
 * are the library's own LibCommon.check_sum and Crc16. Host, its UsbManager shadow, is the
 * system's part: it answers the permission request as a user allowing it and hands the opened
 * connection to the stand-in.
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
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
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

    public MeterStandIn(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Connects the meter: an ID pair that UsbService.scanDevices accepts, a CDC communication
     * interface and a CDC data interface with bulk IN and OUT endpoints.
     */
    public void plugIn() {
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        device = new UsbDevice.Builder(DEVICE_NAME, 0x0403, 0x6015, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", "Glucose meter stand-in", "1.00", new UsbConfiguration[] {configuration},
                SERIAL_NUMBER, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL_NUMBER;
                    }
                });
        port = null;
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
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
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
            // and in range, the strip is ready for blood (a used strip would say U)
            outbox.add(olderFrame(String.format("(03|%03d|000|%03d|000|0", code, temperature)));
            afterAck = inRange ? olderFrame("(04|0") : null;
        } else if (inRange) {
            outbox.add(newerPacket('e', String.format("%02d", code)));
        } else {
            outbox.add(newerPacket(temperature < MIN_TEMPERATURE ? 'L' : 'M', ""));
        }
    }

    /**
     * Blood goes on the strip; the meter measures value (its AD reading) at this temperature.
     */
    public synchronized void applyBlood(int value, int temperature) {
        if (protocol == Protocol.OLDER) {
            outbox.add(olderFrame("(05|"));
            // code, temperature, humidity, an unread field, AD reading, condition
            afterAck = olderFrame(String.format("(06|%03d|%d|%d|0|%d|1", stripCode, temperature, HUMIDITY, value));
        } else {
            outbox.add(newerPacket('D', ""));
            outbox.add(newerPacket('j', String.format("%05d%04d%02d", value, temperature, stripCode)));
        }
    }

    private void serve() {
        while (running) {
            UsbDeviceConnection connection = port;
            if (connection != null) {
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
        int packets = (frame.length + PACKET_SIZE - 1) / PACKET_SIZE;
        shadowOf(connection).writeIncomingData(Arrays.copyOf(frame, packets * PACKET_SIZE));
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
}
