package com.lorvevan.libmicrocom.usb.driver;

/**
 * Listeners a SerialDriver calls: received bytes, and changes of the CTS and DSR lines.
 */
public interface SerialPortCallbacks {
    interface DataCallback {
        void onData(byte[] data);
    }

    interface CtsCallback {
        void onCtsChanged(boolean state);
    }

    interface DsrCallback {
        void onDsrChanged(boolean state);
    }
}
