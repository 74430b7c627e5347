/*
 * Connects a USB meter connection to an app: messageHandler receives each message from
 * LibComController and branches on arg1. Stack events update the shared USB flags in LibCommon and
 * are passed on to the UI handler. Meter bytes are echoed back as hex in echo mode, or in auto
 * mode are sent to MeterProtocol or FrameParser depending on their second byte. Meter and app
 * messages are then copied to the optional raw handler. Handlers, modes and results are static, so
 * every instance shares them, and initLibComOnParser starts a two-second timer that calls the
 * context callback until unInitLibComOnParser stops it.
 */
package com.lorvevan.libmicrocom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class LibComOnParser {
    public static final int VENDER_TYPE_GMATE = 110;
    public static final int VENDER_TYPE_GLUCODI = 117;
    public static final int VENDER_TYPE_GENSUCARE = 113;
    public static final int VENDER_TYPE_VPD = 112;
    public static final int VENDER_TYPE_ELVASENSE = 1121;

    public static final int METER_TYPE_NONE = 0;
    public static final int METER_TYPE_GEN0 = 100;
    public static final int METER_TYPE_EFM = 200;

    public static final int METER_USE_NONE = 0;
    public static final int METER_USE_GLUCODI = 117;
    public static final int METER_USE_GMATE_TYPE_C = 115;
    public static final int METER_USE_GENSUCARE = 113;
    public static final int METER_USE_GMATE = 110;
    public static final int METER_USE_VPD = 112;

    public static final int OPERATION_MANUAL = 1000;
    public static final int OPERATION_ECHO = 2000;		// 테스트용
    public static final int OPERATION_AUTO = 3000;		// 자동

    /**
     * Static, so a handler set through any instance is used by all of them; while null, UI and raw
     * messages are not sent.
     */
    private static Handler receiveHandler = null;
    private static Handler receiveRawHandler = null;

    /**
     * nOperationMode selects the branch messageHandler takes for meter data; nMeterType is
     * overwritten on each meter message in auto mode.
     */
    public static int nVenderType = VENDER_TYPE_GMATE;
    public static int nOperationMode = OPERATION_AUTO;
    public static int nPetType = 0;
    public static int nMeterType = 0;
    public static int nMeterUse = 0;

    public static double glucoseResultAmp = 0;
    public static int glucoseResult = 0;
    public static int glucoseResultAD = 0;
    public static String sTemperature = "";
    public static String sADValue = "";
    public static String sAValue = "";
    public static String sUnit = "";

    public static String sQCStatus = "";

    public static String sSerialNo = "";
    public static String sFWVersion = "";
    public static String sPCBVersion = "";
    public static String sCodeNo;
    public static String sLOTInfo = "";


    private LibComController connection = null;
    private Context context = null;
    private MeterProtocol neoParser = null;
    private FrameParser gen0Parser = null;

    /**
     * Field initializers run before this body, so messageHandler already exists when it is given
     * to the connection; both parsers receive this instance.
     */
    public LibComOnParser(Context context){
        this.context = context;

        connection = new LibComController(this.context);
        connection.setHandler(messageHandler);

        neoParser = new MeterProtocol(this);
        gen0Parser = new FrameParser(this);

        DebugLog.logDebug("LibComOnParser","LibComOnParser version:1.2.0");
    }

    public static int getMicroLibVersion(){
        return 120;
    }

    /**
     * Sets the vendor type before the connection is initialized, then restarts polling.
     */
    public void initLibComOnParser (int venderType) {
        nVenderType = venderType;

        connection.init();

        startPolling();
    }

    public void unInitLibComOnParser(Context context) {
        connection.release(context);
        stopPolling();
    }

    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg == null) {
                return;
            }

            if (msg.arg1 == LibCommon.DATA_FROM_STACK) {

                if (msg.arg2 == LibCommon.APP_STAT_USB_READY) {
                    // USB ready starts the FrameParser timer only in auto mode; in echo or manual
                    // mode nothing is started.
                    if (nOperationMode == OPERATION_AUTO) {
                        gen0Parser.startTimer();
                    }
                } else if (msg.arg2 == LibCommon.APP_STAT_USB_ATTACHED) {
                    LibCommon.bUseDevAttatched = true;
                    sendCommandToUI(LibCommon.APP_STAT_USB_ATTACHED, "");
                } else if (msg.arg2 == LibCommon.APP_STAT_USB_DISCONNECTED) {
                    // Disconnect also clears the strip-insert flag and resets the unit info to "0"
                    // before telling the UI.
                    LibCommon.bUseDevAttatched = false;
                    LibCommon.igInsertStatus = false;
                    LibCommon.fixedUnitInfo = "0";
                    sendCommandToUI(LibCommon.APP_STAT_USB_DISCONNECTED, "");
                }
            } else if (msg.arg1 == LibCommon.DATA_FROM_METER) {       // 미터기에서 날아온 상태
                if (nOperationMode == OPERATION_ECHO) {		//시뮬모드
                    int i;
                    byte[] received;
                    StringBuffer hexText;
                    // arg2 holds the count of valid bytes, so only that many are formatted, and it
                    // must not exceed the array length.
                    received = (byte[]) msg.obj;
                    int length = msg.arg2;
                    hexText = new StringBuffer();
                    for (i = 0; i < length; i++) {
                        // Each byte goes back as one two-digit token, for example 0x9C as "9c"
                        // and 0x05 as "05".
                        hexText.append((i == 0 ? "" : " ") + String.format("%02x", received[i] & 0xFF));
                    }
                    // The text is parsed again by getSendBytes, so the same bytes go back out,
                    // e.g. "9c 05" becomes 0x9C 0x05.
                    sendHEX(hexText.toString());  // loop back received data
                } else if (nOperationMode == OPERATION_AUTO) {
                    // 타입이 코드넘버별로 분기됨.
                    byte[] byRecvData = (byte[]) msg.obj;
                    // The choice rests on byte index 1, so the array needs at least two bytes;
                    // masking with 0xFF gives a char from 0 to 255, e.g. byte -100 becomes char
                    // 156.
                    if (MeterProtocol.isValidCode((char) (byRecvData[1] & 0xFF))) {
                        nMeterType = METER_TYPE_EFM;
                        // The whole array is widened, but arg2 tells the parser how many of these
                        // chars are valid.
                        char[] receiveBuffer = new char[byRecvData.length];

                        int k = 0;
                        for (byte byData : byRecvData) {
                            receiveBuffer[k++] = (char) (byData & 0xFF);
                        }

                        neoParser.onReceive(receiveBuffer, msg.arg2);
                    } else {
                        nMeterType = METER_TYPE_GEN0;
                        gen0Parser.parseFrame((byte[]) msg.obj, msg.arg2);
                    }
                }
            }

            if ((msg.arg1 == LibCommon.DATA_FROM_METER) ||
                    (msg.arg1 == LibCommon.DATA_FROM_APP)) {
                if (receiveRawHandler != null) {
                    // A new Message is built because the one being handled still belongs to the
                    // looper and cannot be sent again; obj is the same array, not a copy.
                    Message rawCopy = new Message();
                    rawCopy.arg1 = msg.arg1;
                    rawCopy.arg2 = msg.arg2;
                    rawCopy.obj = msg.obj;

                    receiveRawHandler.sendMessage(rawCopy);
                }
            }
        }
    };


    private static Timer pollTimer = null;
    private static TimerTask pollTask = null;

    private void startPolling() {
        // Stopping first keeps a repeated init from leaving an earlier timer running.
        stopPolling();
        pollTask = new TimerTask() {
            public void run() {
                if (contextCallback != null) {
                    contextCallback.onSetContext();
                }
            }
        };

        pollTimer = new Timer();
        // First run after 2000 ms, then every 2000 ms, on the Timer's own thread rather than the
        // main thread.
        pollTimer.schedule(pollTask, 2000, 2000);
    }

    private void stopPolling() {
        if (pollTask != null) {
            // The task and the timer are both cancelled; purge removes cancelled tasks from the
            // queue before the timer is released.
            pollTask.cancel();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    public void setPetType(int nPet) {
        nPetType = nPet;
    }

    /**
     * Expects space-separated two-digit hex tokens, e.g. "28 21 29" becomes the three bytes 0x28
     * 0x21 0x29.
     */
    public void sendHEX(String strData) {
        sendHEX(LibCommon.getSendBytes(strData));
    }

    public void sendHEX(byte[] byData) {
        if(connection != null) {
            connection.sendHex(byData);
        }
    }

    public void sendASCII(String strData) {
        if(connection != null) {
            connection.sendAscii(strData);
        }
    }

    /**
     * Only arg1 and obj are set, so receivers see arg2 as 0.
     */
    public void sendCommandToUI(int commandType, String v) {

        if (receiveHandler != null) {
            Message msg = new Message();

            msg.arg1 = commandType;
            msg.obj = v;
            receiveHandler.sendMessage(msg);
        }
    }

    /**
     * Also hands the handler to both parsers, which is how their output reaches the UI; until this
     * is called, sendCommandToUI sends nothing.
     */
    public void setReceiveDataHandler(Handler handler) {
        receiveHandler = handler;

        neoParser.setHandler(receiveHandler);
        gen0Parser.setUiHandler(receiveHandler);
    }

    public void setReceiveRawDataHandler(Handler handler) {
        receiveRawHandler = handler;
    }

    /**
     * Replaces the stored context and passes it on to the connection.
     */
    public void setMainContext(Context context) {
        this.context = context;
        if(connection != null) {
            connection.updateContext(this.context);
        }
    }

    public void writeDataGen0(String v) {
        gen0Parser.sendCommand(v);
    }

    public void writeDataToNeo(byte command, String v) {
        writeDataToNeo(command, v, false);
    }

    /**
     * Goes through the static MeterProtocol.sendData, not through the neoParser instance.
     */
    public void writeDataToNeo(byte command, String v, boolean isAnswer) {
        MeterProtocol.sendData(command, v, isAnswer);
    }

    public interface MainContextCallback {
        public abstract void onSetContext();
    }

    /**
     * Called from the poll timer's thread every two seconds; while null, each tick does nothing.
     */
    private MainContextCallback contextCallback = null;
    public void setMainContextCallback(MainContextCallback cb) {
        contextCallback = cb;
    }
}
