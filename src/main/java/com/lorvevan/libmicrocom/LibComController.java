/*
 * Carries bytes between the USB service and the rest of the library. Chunks from the USB service
 * reach ReceiveHandler, are queued byte by byte in a ring buffer, and a daemon thread started by
 * init drains the queue every 10 ms. That thread cuts the bytes into '(' … ')' frames and posts a
 * copy of each to the outside handler as DATA_FROM_METER. Outgoing bytes go to the USB service and
 * are echoed to the same handler as DATA_FROM_APP, and USB state actions become DATA_FROM_STACK
 * status messages. Frames are read only between init and release.
 */
package com.lorvevan.libmicrocom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class LibComController {

    /**
     * Static, so every instance shows toasts with, and reports to, the context and handler set
     * last.
     */
    private static Context appContext;
    private static Handler handler;
    /**
     * Holds the frame being assembled; a frame that would pass 1024 bytes is dropped.
     */
    private byte[] buffer = new byte[1024];
    private int bufferPos = 0;
    private boolean inFrame = false;
    /**
     * Set from the frame's code byte or bytes, and cleared when a frame starts. A ')' whose
     * position is below this value is kept as data, not treated as the end.
     */
    private int expectedLength = 0;
    private Thread parsingThread = null;
    /**
     * Volatile so the parsing thread sees the stop request made from another thread.
     */
    private volatile boolean running = false;
    private UsbService usbService;
    private ReceiveHandler receiveHandler;
    private ByteRingBuffer dataQueue;

    public LibComController(Context context) {
        appContext = context;
        receiveHandler = new ReceiveHandler(this);
        dataQueue = new ByteRingBuffer();
        usbService = new UsbService(appContext);
        usbService.setHandler(receiveHandler);
    }

    // USB 상태 처리 및 핸들러 알림
    private void handleUsbStatus(int status) {
        // READY, ATTACHED and unknown statuses leave the message empty, so they are forwarded but
        // neither logged nor toasted; only disconnect and not-supported are toasted.
        String message = "";
        boolean isToast = true;
        switch (status) {
            case LibCommon.APP_STAT_USB_READY:
                break;
            case LibCommon.APP_STAT_USB_PERMISSION_GRANTED:
                message = "USB Permission granted";
                isToast = false;
                break;
            case LibCommon.APP_STAT_USB_PERMISSION_NOT_GRANTED:
                message = "USB Permission not granted";
                isToast = false;
                break;
            case LibCommon.APP_STAT_NO_USB:
                message = "No USB connected";
                isToast = false;
                break;
            case LibCommon.APP_STAT_USB_DISCONNECTED:
                message = "USB disconnected";
                break;
            case LibCommon.APP_STAT_USB_NOT_SUPPORTED:
                message = "USB device not supported";
                break;
            case LibCommon.APP_STAT_USB_ATTACHED:
                break;
            default:
                break;
        }
        if (!message.isEmpty()) {
            DebugLog.logDebug("LibComOn", "#################### " + message);
            if (isToast) {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        }

        // arg1 tags the source and arg2 carries the status code.
        if (handler != null) {
            Message msg = new Message();
            msg.arg1 = LibCommon.DATA_FROM_STACK;
            msg.arg2 = status;
            handler.sendMessage(msg);
        }
    }

    // 로그 바이트 출력 (기본 레벨: w)
    private static void logBytes(String tag, byte[] data, int length) {
        logBytesWithLevel(tag, data, length, "w");
    }

    private static void logBytesWithLevel(String tag, byte[] data, int length, String level) {
        StringBuffer hex = new StringBuffer();
        StringBuffer ascii = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Integer.toHexString sign-extends the byte, so 0x80 prints as 0xffffff80, and small
            // values are unpadded, as in 0x5.
            hex.append(" 0x" + Integer.toHexString(data[i]));
            ascii.append((char) data[i]);
        }
        if (level.equals("e")) {
            DebugLog.logDebug("LibComOn", "" + tag + ascii.toString());
            DebugLog.logDebug("LibComOn", "" + hex.toString());
        } else {
            DebugLog.logDebug("LibComOn", "" + tag + ascii.toString());
            DebugLog.logDebug("LibComOn", "" + hex.toString());
        }
    }

    // 수신된 데이터 처리 및 핸들러 메시지 전송
    private void dispatchReceived(byte[] data, int length) {
        logBytesWithLevel("recvHEX <<<< : ", data, length, "e");
        // The frame buffer is reused for the next frame while the handler may read this message
        // later, so the receiver gets its own copy.
        byte[] dataCopy = new byte[length];
        for (int i = 0; i < length; i++) dataCopy[i] = data[i];
        if (handler != null) {
            Message message = new Message();
            message.arg1 = LibCommon.DATA_FROM_METER;
            message.arg2 = length;
            message.obj = dataCopy;
            handler.sendMessage(message);
        }
    }

    // USB 동작 관련 액션 처리
    private void onUsbAction(String action) {
        // Unknown actions return here without any status message.
        int status;
        switch (action) {
            case "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_GRANTED":
                status = LibCommon.APP_STAT_USB_PERMISSION_GRANTED;
                break;
            case "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                status = LibCommon.APP_STAT_USB_PERMISSION_NOT_GRANTED;
                break;
            case "com.lorvevan.onterminal.felhr.usbservice.USB_DISCONNECTED":
                status = LibCommon.APP_STAT_USB_DISCONNECTED;
                break;
            case "com.lorvevan.onterminal.felhr.usbservice.USB_NOT_SUPPORTED":
                status = LibCommon.APP_STAT_USB_NOT_SUPPORTED;
                break;
            case "com.lorvevan.onterminal.felhr.connectivityservices.USB_READY":
                status = LibCommon.APP_STAT_USB_READY;
                break;
            case "com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED":
                status = LibCommon.APP_STAT_USB_ATTACHED;
                break;
            default:
                return;
        }
        handleUsbStatus(status);
    }

    // 데이터를 바이트 큐에 전달
    private void feedBytes(byte[] data) {
        for (byte b : data) {
            dataQueue.write(b);
        }
    }

    // 파싱 루프 (별도 쓰레드)
    private void runParseLoop() {
        // Each pass empties the queue, then the thread sleeps 10 ms before checking again.
        while (running) {
            DebugLog.sleep(10);
            parseFrames();
        }
    }

    // 파싱 쓰레드 시작
    private void startParsing() {
        running = true;
        parsingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug("LibComOn", "!!!!!!!!!!!!!!!!!!!!! recvParsingThread Started !!!!!!!!!!!!!!!!!!!!!");
                runParseLoop();
            }
        }, "Recv Data Parsing Thread");
        parsingThread.setDaemon(true); // 데몬 쓰레드로 설정
        parsingThread.start();
    }

    // 파싱 쓰레드 중지
    private void stopParsing() {
        // Clearing the flag first lets the loop end after its current pass.
        running = false;
        if (parsingThread != null) {
            parsingThread.interrupt();
            parsingThread = null;
        }
    }

    // 버퍼 위치 초기화
    private void clearBuffer() {
        // Only the index is reset; older bytes stay in the array but sit beyond bufferPos and are
        // overwritten.
        bufferPos = 0;
        for (byte b : buffer) {
        }
    }

    // 수신 데이터 프레임 분석 및 처리
    private void parseFrames() {
        while (!dataQueue.isEmpty()) {
            byte c = dataQueue.read();

            // 수신된 데이터 처리 (Frame Parsing)
            if (!inFrame && c == LibCommon.cSTX) { // '(' START
                inFrame = true;
                expectedLength = 0;
                clearBuffer();
                buffer[bufferPos++] = c;
                continue;
            }

            if (inFrame && c == LibCommon.cETX) { // ')' END
                if (bufferPos >= buffer.length) {
                    inFrame = false;
                    clearBuffer();
                    continue;
                }
                buffer[bufferPos++] = c;

                // A ')' ends the frame when no length is known or the stored count has reached the
                // expected length. For code "06" the expected length is 29, so a ')' stored as
                // byte 20 stays as data, and the ')' stored as byte 29 dispatches the frame.
                if (expectedLength <= bufferPos || expectedLength == 0 || bufferPos >= buffer.length) {
                    inFrame = false;
                    dispatchReceived(buffer, bufferPos);
                }
                continue;
            }

            if (inFrame) {
                // expectedLength 미리 계산 (2~3번째 문자 읽을 때)
                if (bufferPos == 1 && MeterProtocol.isValidCode((char) (c & 0xFF))) {
                    expectedLength = MeterProtocol.getPacketLength((char) (c & 0xFF));
                } else if (bufferPos == 2 && expectedLength == 0) {
                    expectedLength = FrameParser.mapCodeToValue(buffer[1], c);
                }
            }

            // An overflowing frame is dropped, and bytes are ignored until the next '('.
            if (bufferPos >= buffer.length) {
                inFrame = false;
                clearBuffer();
                continue;
            }
            buffer[bufferPos++] = c;
        }
    }

    // 초기화 (파싱 쓰레드 시작)
    public void init() {
        DebugLog.logDebug("LibComOn", "initLibComOn~~~~~~~~~~!!");
        startParsing();
    }

    // 해제 (파싱 쓰레드 중지, USB 해제)
    public void release(Context context) {
        DebugLog.logDebug("LibComOn", "unInitLibComOn~~~~~~~~~~!!");
        stopParsing();
        if (usbService != null) {
            usbService.unInit(context);
        }
    }

    // 외부 핸들러 연결
    public void setHandler(Handler h) {
        handler = h;
    }

    // ASCII 데이터 전송
    public void sendAscii(String data) {
        // Both send methods pass the same array to the USB service and to the echo message.
        byte[] bytes = LibCommon.getSendBytesASCII(data);
        logBytes("sendASCII >>>> : ", bytes, bytes.length);
        if (bytes != null) {
            usbService.write(bytes);
            if (handler != null) {
                Message msg = new Message();
                msg.arg1 = LibCommon.DATA_FROM_APP;
                msg.arg2 = bytes.length;
                msg.obj = bytes;
                handler.sendMessage(msg);
            }
        }
    }

    // HEX 데이터 전송
    public void sendHex(byte[] bytes) {
        logBytes("sendHEX >>>> : ", bytes, bytes.length);
        if (bytes != null) {
            usbService.write(bytes);
            if (handler != null) {
                Message msg = new Message();
                msg.arg1 = LibCommon.DATA_FROM_APP;
                msg.arg2 = bytes.length;
                msg.obj = bytes;
                handler.sendMessage(msg);
            }
        }
    }

    // 컨텍스트 업데이트
    public void updateContext(Context context) {
        // Toasts use this context from now on, since appContext is shared.
        appContext = context;
        if (usbService != null) {
            usbService.setContext(context);
        }
    }

    // 내부 핸들러 클래스 (USB 서비스 메시지 수신)
    private class ReceiveHandler extends Handler {
        private WeakReference<LibComController> owner = null;

        public ReceiveHandler(LibComController parent) {
            owner = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // What 0 carries received bytes, 1 and 2 line-state changes shown as toasts, and 100 a
            // USB action string for onUsbAction; other codes are ignored.
            switch (msg.what) {
                case 0:
                    byte[] received = (byte[]) msg.obj;
                    if (received != null && received.length > 0) {
                        owner.get().feedBytes(received);
                    }
                    break;
                case 1:
                    Toast.makeText(appContext, "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(appContext, "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 100:
                    LibComController.this.onUsbAction((String) msg.obj);
                    break;
            }
        }
    }
}
