/*
 * Finds a matching USB serial adapter, asks the user for permission, opens it on a worker thread
 * with 9600 8N1 settings, and passes received data and line changes to a caller-supplied Handler.
 * init registers a broadcast receiver and starts a one-second polling timer. Each tick scans the
 * device list until a match is found or a port is open. The permission broadcast opens the device
 * and starts ConnectThread. Attach broadcasts restart polling, and a matching detach closes the
 * port and restarts polling. Status goes out as what=100 messages carrying action strings, data as
 * what=0, CTS as 1 and DSR as 2. The timer, flags and context are static and shared by every
 * instance. The first scan runs one second after init and sends to handler without a null check,
 * so setHandler is needed before then.
 */
package com.lorvevan.libmicrocom;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.lorvevan.libmicrocom.usb.driver.CdcSerialDriver;
import com.lorvevan.libmicrocom.usb.driver.SerialDriver;
import com.lorvevan.libmicrocom.usb.driver.SerialPortCallbacks;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UsbService {
    /**
     * Action of the PendingIntent built in requestUsbPermission. The receiver filter listens for
     * the same string, which is how the permission answer reaches onReceive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String DEBUG_TAG = "LibComUsb";
    private SerialDriver serialPort;
    private Handler handler;
    private UsbDeviceConnection usbConnection;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    /**
     * Timer state is static, so all instances share one polling schedule. restartFindUsbDevice
     * cancels the old one before creating a new one.
     */
    private static TimerTask findTask;
    private static Timer findTimer;
    /**
     * Set once a scan matches a device and requests permission, which stops further scans. Only
     * restartFindUsbDevice clears it.
     */
    private static boolean usbSerialFound;
    /**
     * True from a successful open until detach or unInit. While it is true, polling ticks do
     * nothing and detach events from other devices are ignored.
     */
    private static boolean serialPortConnected;
    private static Context appContext;
    /**
     * Driver creation and open run here rather than in onReceive, which Android calls on the main
     * thread.
     */
    private class ConnectThread extends Thread {
        public void run() {
            serialPort = SerialDriver.create(usbDevice, usbConnection);
            if (serialPort != null) {
                if (serialPort.open()) { // Try to open them
                    // Set before configuring, so that polling ticks stop scanning as soon as the
                    // port is open.
                    serialPortConnected = true;
                    serialPort.setBaudRate(9600); // Default Speed 9600
                    serialPort.setDataBits(8);		// Default Data Bit = 8
                    serialPort.setStopBits(1);	// Default Stop Bit = 1
                    serialPort.setParity(0);	// Default Parity = 0 (None)
                    serialPort.setFlowControl(0);	// Default Flow Control = 0 (None)

                    // Forward received data and line state changes to the handler
                    serialPort.setDataCallback(dataListener);
                    serialPort.setCtsCallback(ctsListener);
                    serialPort.setDsrCallback(dsrListener);
                    // USB_READY is sent only after the callbacks are attached, so no data arrives
                    // before the ready message.
                    handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.connectivityservices.USB_READY").sendToTarget();
                } else {
                    // A failed open releases the connection, and reports the CDC driver case
                    // separately from every other driver.
                    usbConnection.close();
                    if (serialPort instanceof CdcSerialDriver) {
                        handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING").sendToTarget();
                    }
                    else {
                        handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING").sendToTarget();
                    }
                }
            } else {
                // No driver was created for this device, so its connection is released and it is
                // reported as unsupported.
                usbConnection.close();
                handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_NOT_SUPPORTED").sendToTarget();
            }
        }
    }

    public void write(byte[] data) {
        // Before any driver has been created, the data is dropped without notice.
        if (serialPort != null)
            serialPort.write(data);
    }
    private void registerUsbReceiver(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);//"com.android.example.USB_PERMISSION";
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // A custom action that lets the app trigger a rescan by sending this broadcast itself.
        filter.addAction("MSG_USB_DEVICE_ATTACHED");
        context.registerReceiver(usbReceiver, filter);//注册USBBroadcastReceiver
    }
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logError(DEBUG_TAG, "usbReceiver arg1.getAction():"+intent.getAction());
            if(intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // The permission dialog's answer arrives as a boolean extra on the
                // ACTION_USB_PERMISSION broadcast.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_GRANTED").sendToTarget();
                    // Relies on usbDevice still holding the device that scanDevices requested
                    // permission for. A scan that matches nothing sets it back to null.
                    usbConnection = usbManager.openDevice(usbDevice);
                    new ConnectThread().start();
                } else {
                    handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_NOT_GRANTED").sendToTarget();
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) ||
                    intent.getAction().equals("MSG_USB_DEVICE_ATTACHED"))
            {
                // An attach only resets the search. The actual scan happens on the next timer
                // tick, one second later.
                restartFindUsbDevice();

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && (!serialPortConnected || usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))) {
                // While a port is open, only its own device's detach counts. Only an open port is
                // closed. The flag is cleared either way and polling resumes, so a re-plugged
                // device is found.
                if (serialPortConnected)
                    serialPort.close();
                serialPortConnected = false;
                restartFindUsbDevice();
                handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_DISCONNECTED").sendToTarget();
            }
        }
    };
    private SerialPortCallbacks.DataCallback dataListener = new SerialPortCallbacks.DataCallback() {
        @Override
        public void onData(byte[] data) {
            if (handler != null) {
                // Raw received bytes go as the message obj with what 0 and are handled on the
                // Handler's own thread.
                handler.obtainMessage(0, data).sendToTarget();
            }
        }
    };
    private SerialPortCallbacks.CtsCallback ctsListener = new SerialPortCallbacks.CtsCallback() {
        @Override
        public void onCtsChanged(boolean state) {
            if (handler != null) {
                // Only the fact of a change is sent. The boolean state is not put into the
                // message.
                handler.obtainMessage(1).sendToTarget();
            }
        }
    };
    private SerialPortCallbacks.DsrCallback dsrListener = new SerialPortCallbacks.DsrCallback() {
        @Override
        public void onDsrChanged(boolean state) {
            if (handler != null) {
                handler.obtainMessage(2).sendToTarget();
            }
        }
    };

    public void findTick()
    {
        if(appContext!=null){
            findUsbDevice(appContext);
        }
    }
    private void restartFindUsbDevice(){
        DebugLog.logDebug(DEBUG_TAG, "################ restartFindUsbDevice serialPortConnected:" + serialPortConnected +" bFindUsbSerial:"+usbSerialFound);
        // Cleared so the next tick scans again, even if a device was matched earlier.
        usbSerialFound = false;
        cancelFindTimer();
        findTask = new TimerTask() {
            @Override
            public void run() {
                if(!serialPortConnected) {
                    findTick();
                }
            }
        };
        findTimer = new Timer();
        // 定义一个调度计划，每一秒采样一次
        findTimer.schedule(findTask, 1000, 1000);
    }
    private void cancelFindTimer() {
        // 取消任务
        if(findTask!=null) {
            findTask.cancel();
        }
        // 停止调度
        if(findTimer!=null){
            findTimer.cancel();
            findTimer.purge();
            findTimer = null;
        }
    }
    public void init(Context context)  {
        DebugLog.logError(DEBUG_TAG, "initLibComUsb !!!!");
        appContext = context;
        serialPortConnected = false;
        registerUsbReceiver(context);
        usbManager = (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
        restartFindUsbDevice();
    }
    public UsbService(Context context) {
        init(context);
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    /**
     * Stops polling, closes an open port and unregisters the receiver. Unregistering twice throws
     * IllegalArgumentException, which is logged and ignored.
     */
    public void unInit(Context context) {
        // Polling stops first so that no tick starts a new scan while the port and receiver are
        // torn down.
        cancelFindTimer();
        if (serialPortConnected)
            serialPort.close();
        serialPortConnected = false;
        try
        {
            context.unregisterReceiver(usbReceiver);
        }
        catch(IllegalArgumentException  e){
            DebugLog.logError(DEBUG_TAG, "unInitLibComUsb IllegalArgumentException:"+e.getMessage());
        }
        catch(Exception e){
            DebugLog.logError(DEBUG_TAG, "unInitLibComUsb Exception:"+e.getMessage());
        }
    }
    public void setContext(Context context) {
        appContext = context;
    }
    public void findUsbDevice(Context context) {
        DebugLog.logDebug(DEBUG_TAG, "################ findUsbDevice serialPortConnected:" + serialPortConnected +" bFindUsbSerial:"+usbSerialFound);
        // A scan needs both no open port and no device already matched and awaiting permission.
        if(!serialPortConnected && !usbSerialFound ) {
            scanDevices(context);
        }
    }
    private void scanDevices(Context context)
    {
        int vid = 0;
        int pid = 0;
        // Starts at 1 so that a list of only skipped devices still reports NO_USB.
        int noMatchFound = 1;
        HashMap<String, UsbDevice> usbDeviceMap = usbManager.getDeviceList();//获取到所有USB设备
        if (!usbDeviceMap.isEmpty()) {//判断列表是否为空
            // HashMap order is unspecified, so when several adapters match, whichever comes first
            // wins and the loop breaks.
            for (HashMap.Entry<String, UsbDevice> entry : usbDeviceMap.entrySet()) {
                usbDevice = entry.getValue();//通过HashMap.Entry遍历HashMap，如果列表中有多个USB设备，则每次取出一个
                vid = usbDevice.getVendorId();//得到当前USB设备信息
                pid = usbDevice.getProductId();
                DebugLog.logError(DEBUG_TAG, String.format("VID:0x%x PID:0x%x", vid, pid));
                if (vid == 0x1d6b && (pid == 0x0001 || pid == 0x0002 || pid == 0x0003)) {// skip root hubs
                    usbConnection = null;
                    usbDevice = null;
                    continue;
                } else if (vid == 0x067B && pid == 0x2303) {
                    usbSerialFound = true;
                    handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED").sendToTarget();
                    requestUsbPermission(context);
                    noMatchFound = 0;
                    break;
                } else if (vid == 0x0403 && pid == 0x6015) {
                    usbSerialFound = true;
                    handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED").sendToTarget();
                    requestUsbPermission(context);
                    noMatchFound = 0;
                    break;
                } else {
                    // A match always breaks the loop, so this reset cannot undo a match. For a map
                    // holding a root hub and the 0x0403/0x6015 adapter, the hub is skipped, the
                    // adapter sets noMatchFound to 0, and no NO_USB is sent. With only the hub, it
                    // stays 1 and NO_USB is sent.
                    noMatchFound = 1;
                    usbConnection = null;
                    usbDevice = null;
                    continue;
                }
            }
            if (noMatchFound != 0) {//没有监测到符合条件的USB设备
                handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.NO_USB").sendToTarget();
            }
        } else {
            handler.obtainMessage(100, "com.lorvevan.onterminal.felhr.usbservice.NO_USB").sendToTarget();
        }
    }
    private void requestUsbPermission(Context context){
        //permissionIntent：权限意图，广播给usbReceiver以接收授权结果
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // Returns at once. The user's choice arrives later through usbReceiver.
        usbManager.requestPermission(usbDevice, permissionIntent);                //该代码执行后系统弹出一个对话框，
    }
}
