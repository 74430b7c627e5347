/*
 * Decodes and encodes framed serial packets of the form '(' type payload CRC-high CRC-low ')', and
 * turns decoded packets into status changes and measurement results. onReceive passes raw chars to
 * parsePacket, which checks the frame and its CRC. While a command reply is pending, only a '!'
 * packet counts, as readiness; otherwise valid packets go to handlePacket and failed ones get a
 * NAK. handlePacket stores device fields in static state, mirrors them into LibComOnParser's
 * static fields, acknowledges, computes a result for 'j' and 'o' packets, and posts a Handler
 * message when the status changes. All of this state is static, so the constructor must store a
 * parser before anything is sent or received.
 */
package com.lorvevan.libmicrocom;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Every member except the constructor, setHandler and onReceive is static, so all instances share
 * one parser, one handler, one status and one set of device fields.
 */
public class MeterProtocol {

    private static final String TAG = "LibComOnParserNeo";
    /**
     * Within this class it is only ever set to true, by onReceive, when a '!' packet answers a
     * command sent with a reply expected.
     */
    public static boolean ready;
    /**
     * Set by sendData from its isRecvExpected argument. While it is true, onReceive treats the
     * next frame as a command reply and clears the flag instead of passing the frame to
     * handlePacket.
     */
    public static boolean awaitingReply;

    /**
     * Result of parsePacket. type is the frame's command char, or 200 to 204 when parsing failed.
     * payload holds the chars between the type and the CRC, and stays null for a frame with no
     * payload.
     */
    public static class Packet {

        Packet() {

        }

        char type = 0;
        char[] payload = null;
    }

    /**
     * Current state, one of the LibCommon APP_STAT_ constants, set by handlePacket; lastAppStatus
     * holds the value last reported through notifyStatus, so only changes are posted.
     */
    private static int appStatus;
    private static int lastAppStatus;


    /**
     * Set by the constructor and used for every outgoing frame, so sendData, handlePacket and
     * onReceive throw NullPointerException if no instance was constructed first.
     */
    private static LibComOnParser parser;
    /**
     * Latest device fields as text, filled from packet payloads by handlePacket and copied into
     * the matching LibComOnParser static fields; temperature, adValue, aValue and codeNo feed the
     * result calculations.
     */
    private static String qcStatus = "";
    private static String pcbVersion = "";
    private static String lotInfo = "";
    private static String temperature = "";
    private static String adValue = "";
    private static String aValue = "";
    private static String unit = "";
    private static String serialNo = "";
    private static String fwVersion = "";
    private static String codeNo = "";
    private static int glucoseResult;
    /**
     * Receives status-change messages from notifyStatus; while it is null, changes are dropped
     * without notice.
     */
    private static Handler handler;

    /**
     * Calibration tables of 32 entries each, indexed by code number minus 8 in computeGlucose: the
     * baseline is subtracted from the AD value and the difference is divided by the sensitivity.
     */
    static private double sensitivities[] = new double[]{6.3, 5.1, 5.1, 5.3, 5.1, 5.3,
            5.3, 6.3, 6.9, 5.5, 5.5, 5.7,
            5.5, 5.7, 5.7, 6.3,
            6.9, 6.7, 6.7, 5.9, 6.7, 5.9,
            5.9, 6.3,
            6.9, 6.5, 6.5, 6.1, 6.5, 6.1,
            6.1, 6.3,
    };


    static private double baselines[] = new double[]{40.0, 20.0, 40.0, 20.0, 60.0, 40.0,
            60.0, 40.0,
            20.0, 20.0, 40.0, 20.0, 60.0, 40.0,
            60.0, 20.0,
            40.0, 20.0, 40.0, 20.0, 60.0, 40.0,
            60.0, 60.0,
            60.0, 20.0, 40.0, 20.0, 60.0, 40.0,
            60.0, 40.0,
    };

    /**
     * Paired with referenceOffsets, 32 entries each, indexed in computeGlucoseFromAmp: the amp
     * value minus the offset is multiplied by the scale factor.
     */
    static private double scaleFactors[] = new double[]{24.3902, 24.3902, 24.3902, 24.3902, 24.3902, 23.25581,
            23.25581, 22.22222,
            23.25581, 23.25581, 23.25581, 23.25581, 22.22222, 22.22222, 22.22222,
            23.25581, 22.22222,
            22.22222, 22.22222, 21.2766, 21.2766, 21.2766, 21.2766, 21.2766, 21.2766,
            21.2766, 20.40816, 20.40816, 20.40816, 20.40816, 20.40816, 20.40816,
    };

    static private double referenceOffsets[] = new double[]{5.7, 5.3, 5, 4.7, 4.4, 5.9, 5.7, 5, 5, 4.7,
            4.4, 4.1, 5.9, 5.7, 5.3,
            5.3, 4.7, 4.4, 4.1, 5.9,
            5.7, 5.3, 5, 4.7, 4.4,
            4.1, 5.7, 5.3, 5, 4.7,
            4.4, 4.1
    };

    /**
     * Writes a static field, so constructing another instance replaces the parser that all
     * instances use.
     */
    public MeterProtocol(LibComOnParser parser) {
        MeterProtocol.parser = parser;
    }

    // Glucose from the AD value, using the per-code calibration tables and a temperature correction
    static public int computeGlucose(double tempSensor, int useVal, int damValue) {
        // Example: useVal 8 gives index 0, so sensitivity 6.3 and baseline 40; damValue 670 gives
        // (670 - 40) / 6.3 = 100, and at 20 degrees the coefficient is 1 + (4 * 1.5) / 100 = 1.06,
        // so 106 is returned.
        double tempCoef;
        double calcGlucose;
        int returnVal = 0;

        // Codes 8 to 39 map to indexes 0 to 31, the full length of both tables; any other code
        // skips the calculation and returns 0. A damValue below the baseline gives a negative
        // result, and the int cast truncates toward zero.
        if (useVal >= 8 && useVal <= 31 + 8) {
            int index = useVal - 8;
            double sensitivity = sensitivities[index];
            double baseline = baselines[index];
            double damDouble = damValue;
            calcGlucose = (damDouble - baseline) / sensitivity;
            // The coefficient rises 1.5 percent for each degree below 24 and falls 1.5 percent for
            // each degree above it, with no limit on the temperature.
            tempCoef = 1.0d + (((24.0d - tempSensor) * 1.5d) / 100.0d);
            double calcGlucoseTemp = calcGlucose * tempCoef;
            returnVal = (int) calcGlucoseTemp;
            DebugLog.logDebug(TAG, "aCalcGlucose:" + calcGlucose + " aValIdx:" + index + " aTempCoef:" + tempCoef + " aCalcGlucoseTemp:" + calcGlucoseTemp + " glucoseResult:" + returnVal + " a_Temperature:" + tempSensor);

        }

        return returnVal;

    }

    /**
     * Reads the stored aValue string rather than a parameter, so handlePacket sets aValue before
     * calling this. It also writes glucoseResult, LibComOnParser.glucoseResult and
     * LibComOnParser.glucoseResultAmp. Example: code 40 gives index 0, scale 24.3902 and offset
     * 5.7; aValue 015700 is 15.7, so round(24.3902 * 10.0) = 244, and at 20 degrees the
     * coefficient is 1 + (36 - 30) / 100 = 1.06, giving (int) 258.64 = 258.
     */
    static public int computeGlucoseFromAmp(double temperature, String ledCode) {
        double aIdx;
        double aTempCoef;
        double aCalcGlucoseTemp;
        int nsensor_type = 0;
        double ampValue;
        int result;

        int led_val = DebugLog.parseIntSafe(ledCode);

        if (serialNo.startsWith("115")) {
            nsensor_type = 1;
        } else {
            nsensor_type = 0;
        }
        // Codes 40 to 71 and codes 8 to 39 both map onto indexes 0 to 31; any other value falls
        // back to index 0 rather than skipping the calculation.
        if (led_val >= 40 && led_val <= 71) {
            aIdx = led_val - 40;
        } else if (led_val >= 8 && led_val <= 31 + 8) {
            aIdx = led_val - 8;
        } else {
            aIdx = 0;
        }
        double scaleFactor = scaleFactors[(int) aIdx];
        double referenceOffset = referenceOffsets[(int) aIdx];
        ampValue = DebugLog.parseDoubleSafe(aValue) / 1000.0d;
        LibComOnParser.glucoseResultAmp = ampValue;
        // Rounded once here, before the temperature correction, and truncated again by the int
        // cast after it.
        double calcGlucose = (int) Math.round(scaleFactor * (ampValue - referenceOffset));
        // From 10 to 35 degrees inclusive the coefficient is linear and exactly 1.0 at 24. At 35
        // it is 1 + (-52.5 + 36) / 100 = 0.835, the same fixed value used above 35 up to 40, so
        // the two ranges meet. Below 10 or above 40 it is 0, which forces the result to 0.
        if (temperature < 10.0d || temperature > 35.0d) {
            if (temperature <= 35.0d || temperature > 40.0d) {
                aTempCoef = 0.0d;
            } else {
                aTempCoef = 0.835d;
            }
        } else {
            aTempCoef = 1.0d + (((-1.5d) * temperature + 36.0d) / 100.0d);
        }
        aCalcGlucoseTemp = calcGlucose * aTempCoef;

        result = glucoseResult = (int) (aCalcGlucoseTemp);
        LibComOnParser.glucoseResult = glucoseResult;

        DebugLog.logDebug(TAG, "calcMeasureResultA glucoseResult:" + glucoseResult + " a_Temperature:" + temperature + " aTempCoef:" + aTempCoef + " aCalcGlucose:" + calcGlucose + " aCalcGlucoseTemp:" + aCalcGlucoseTemp + " glucoseResultAmp:" + LibComOnParser.glucoseResultAmp);

        return result;
    }

    /**
     * Builds a log line for the current appStatus, adding the stored fields that state relates to,
     * and writes it at error level; it changes no state.
     */
    private static void printAppStatus() {
        String text;
        switch (appStatus) {
            case LibCommon.APP_STAT_CONNECT_1:
                text = "######### APP_STAT_CONNECT_1 #########";
                break;
            case LibCommon.APP_STAT_CONNECT_2:
                StringBuilder sb = new StringBuilder();
                sb.append("######### APP_STAT_CONNECT_2 ######### : ");
                sb.append(serialNo);
                text = sb.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_3:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("######### APP_STAT_CONNECT_3 ######### : ");
                sb2.append(qcStatus);
                text = sb2.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_4:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("######### APP_STAT_CONNECT_4 ######### : ");
                sb3.append(fwVersion);
                text = sb3.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_5:
                StringBuilder sb4 = new StringBuilder();
                sb4.append("######### APP_STAT_CONNECT_5 ######### : ");
                sb4.append(pcbVersion);
                text = sb4.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_6:
                StringBuilder sb5 = new StringBuilder();
                sb5.append("######### APP_STAT_CONNECT_6 ######### : ");
                sb5.append(lotInfo);
                text = sb5.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_7:
                StringBuilder sb6 = new StringBuilder();
                sb6.append("######### APP_STAT_CONNECT_7 ######### : ");
                sb6.append(unit);
                text = sb6.toString();
                break;
            case LibCommon.APP_STAT_CONNECT_8:
                StringBuilder sb7 = new StringBuilder();
                sb7.append("######### APP_STAT_CONNECT_8 ######### : ");
                sb7.append(lotInfo);
                sb7.append(", ");
                sb7.append(unit);
                sb7.append(", ");
                sb7.append(qcStatus);
                sb7.append(", ");
                sb7.append(pcbVersion);
                sb7.append(", ");
                sb7.append(serialNo);
                sb7.append(", ");
                sb7.append(fwVersion);
                text = sb7.toString();
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_1:
                text = "######### APP_STAT_WAIT_STRIP_1 #########";
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_2:
                text = "######### APP_STAT_WAIT_STRIP_2 #########";
                break;
            case LibCommon.APP_STAT_WAIT_BLOOD:
                StringBuilder sb8 = new StringBuilder();
                sb8.append("######### APP_STAT_WAIT_BLOOD #########: ");
                sb8.append(codeNo);
                text = sb8.toString();
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E1:
                text = "######### APP_STAT_WAIT_STRIP_E1 #########";
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E2:
                text = "######### APP_STAT_WAIT_STRIP_E2 #########";
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E3:
                text = "######### APP_STAT_WAIT_STRIP_E3 #########";
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E4L:
                text = "######### APP_STAT_WAIT_STRIP_E4L #########";
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E4H:
                text = "######### APP_STAT_WAIT_STRIP_E4H #########";
                break;
            case LibCommon.APP_STAT_MEASURING_1:
                text = "######### APP_STAT_MEASURING_1 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_2:
                text = "######### APP_STAT_MEASURING_2 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_3:
                text = "######### APP_STAT_MEASURING_3 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_4:
                text = "######### APP_STAT_MEASURING_4 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_5:
                text = "######### APP_STAT_MEASURING_5 #########";
                break;
            case LibCommon.APP_STAT_MEASURE_RESULT:
                StringBuilder sb9 = new StringBuilder();
                sb9.append("######### APP_STAT_MEASURE_RESULT ######### :  AD:");
                sb9.append(adValue);
                sb9.append(" Temperature:");
                sb9.append(temperature);
                sb9.append(" Code:");
                sb9.append(codeNo);
                text = sb9.toString();
                break;
            case LibCommon.APP_STAT_MEASURE_RESULT_A:
                StringBuilder sb10 = new StringBuilder();
                sb10.append("######### APP_STAT_MEASURE_RESULT_A ######### :  A:");
                sb10.append(aValue);
                sb10.append(" Temperature:");
                sb10.append(temperature);
                sb10.append(" Code:");
                sb10.append(codeNo);
                text = sb10.toString();
                break;
            case LibCommon.APP_STAT_WAIT_BLOOD_E1:
                text = "######### APP_STAT_WAIT_BLOOD_E1 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_E1:
                text = "######### APP_STAT_MEASURING_E1 #########";
                break;
            case LibCommon.APP_STAT_MEASURING_E2:
                text = "######### APP_STAT_MEASURING_E2 #########";
                break;
            default:
                text = "######### Unknown App Status!!! #########";
                break;
        }
        Log.e(TAG, "printAppStatus: " + text + " igInsertStatus:" + LibCommon.igInsertStatus);
    }


    /**
     * Builds one frame as a space-separated hex string: 28, the command byte, the data bytes, CRC
     * high, CRC low and 29, then hands it to parser.sendHEX. For example, command 0x41 with empty
     * data gives 28 41 hh ll 29, where hh ll is the CRC of the single byte 0x41.
     */
    public static void sendData(byte bCmdType, String data, boolean isRecvExpected) {
        byte aSendBuf[] = null;
        int len;
        byte aCRC_Lo;
        byte aCRC_Hi;
        int aCRC;
        String strSend;

        DebugLog.logDebug(TAG, "writeData:" + data);

        // Frame body is the command byte followed by each char of data cut to its low 8 bits;
        // non-ASCII chars would be truncated.
        len = data.length() + 1;   // +1 : Command Type
        aSendBuf = new byte[len];
        aSendBuf[0] = bCmdType;

        for (int i = 1; i < len; i++) {
            aSendBuf[i] = (byte) data.charAt(i - 1);
        }

        // 28 is the hex of '(', the same start marker parsePacket searches for on received frames.
        strSend = "28";

        // %02x on a byte always prints two digits, because Formatter treats a negative byte as
        // unsigned for hex output.
        for (int i = 0; i < len; i++) {
            strSend += " " + String.format("%02x", aSendBuf[i]);
        }

        // The CRC covers only the command byte and the data, the same span calcCrc checks on
        // received frames.
        int aCRC16 = Crc16.crc16(aSendBuf, len);
        aCRC_Lo = (byte) (aCRC16 & 0xff);
        aCRC_Hi = (byte) ((aCRC16 & 0xff00) >> 8);

        // A CRC byte equal to 0x29 would look like the ')' end marker inside the frame, so 0x2a is
        // sent instead; calcCrc applies the same substitution, so both sides still agree.
        if (aCRC_Lo == 0x29) aCRC_Lo = 0x2a;
        if (aCRC_Hi == 0x29) aCRC_Hi = 0x2a;
        aCRC = 0x00;
        aCRC = aCRC | (aCRC_Hi << 8 & 0xff00);
        aCRC = aCRC | (aCRC_Lo & 0xff);

        // The four hex digits are split so the high byte goes first and the low byte second, the
        // order parsePacket reads them in.
        strSend += " " + String.format("%04x", aCRC).substring(0, 2);
        strSend += " " + String.format("%04x", aCRC).substring(2, 4);

        strSend += " 29";

        // Set before the frame goes out, so a quick reply cannot reach onReceive before the flag
        // is in place.
        awaitingReply = isRecvExpected;
        parser.sendHEX(strSend);
    }

    /**
     * Parses the stored adValue and codeNo, lets vendor types 112 and 1121 override the code with
     * 15 and 30, and stores the computeGlucose result in both glucoseResult fields. The amp field
     * is also refreshed from aValue divided by 1000.
     */
    public static void calcResult(double temperature) {
        int adVal;
        int useVal;

        adVal = DebugLog.parseIntSafe(adValue);
        useVal = DebugLog.parseIntSafe(codeNo);

        if (LibComOnParser.nVenderType == 112) {
            useVal = 15;
        } else if (LibComOnParser.nVenderType == 1121) {
            useVal = 30;
        }

        glucoseResult = computeGlucose(temperature, useVal, adVal);
        LibComOnParser.glucoseResultAmp = DebugLog.parseDoubleSafe(aValue) / 1000.;
        LibComOnParser.glucoseResult = glucoseResult;
    }

    /**
     * Posts a Message with arg1 set to the status code and obj set to the packet's payload text,
     * which is the empty string for packets without payload.
     */
    private static void notifyStatus(int statusCode, String data) {
        if (handler != null) {
            Message msg = new Message();
            msg.arg1 = statusCode;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    /**
     * Works in three steps: update state according to the packet type, send an ACK for every type
     * except '!' and '"', then notify only if appStatus changed and log the state. Types with no
     * branch change nothing but are still acknowledged.
     */
    public static void handlePacket(final Packet p) {
        String strKey = "";

        StringBuffer strBuf;
        // Payload chars are joined into strKey. It stays empty for frames without payload, so a
        // field packet of that kind stores an empty string.
        if (p.payload != null) {
            strBuf = new StringBuffer();
            for (char c : p.payload) {
                strBuf.append(c);
            }
            strKey = strBuf.toString();
        }

        // '@' and the upper-case types are pure state reports: each sets appStatus directly,
        // whatever the previous state was.
        if (p.type == '@') { // 장치 연결
            appStatus = LibCommon.APP_STAT_CONNECT_1;
        } else if (p.type == 'A') { // start strip1
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_1;
            LibCommon.igInsertStatus = true;
        } else if (p.type == 'B') { // start strip2
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_2;
        } else if (p.type == 'C') { // blood
            appStatus = LibCommon.APP_STAT_WAIT_BLOOD;
        } else if (p.type == 'D') { // measuring 1
            appStatus = LibCommon.APP_STAT_MEASURING_1;
        } else if (p.type == 'E') { // measuring 2
            appStatus = LibCommon.APP_STAT_MEASURING_2;
        } else if (p.type == 'F') { // measuring 3
            appStatus = LibCommon.APP_STAT_MEASURING_3;
        } else if (p.type == 'G') { // measuring 4
            appStatus = LibCommon.APP_STAT_MEASURING_4;
        } else if (p.type == 'H') { // measuring 5
            appStatus = LibCommon.APP_STAT_MEASURING_5;
        } else if (p.type == 'I') { // error, start strip 1
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_E1;
        } else if (p.type == 'J') { // error, start strip 2
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_E2;
        } else if (p.type == 'K') { // error, start strip 3
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_E3;
        } else if (p.type == 'L') { // error, strip low
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_E4L;
        } else if (p.type == 'M') { // error, strip high
            appStatus = LibCommon.APP_STAT_WAIT_STRIP_E4H;
        } else if (p.type == 'N') { // wait blood error
            appStatus = LibCommon.APP_STAT_WAIT_BLOOD_E1;
        } else if (p.type == 'O') { // measuring Error 1
            appStatus = LibCommon.APP_STAT_MEASURING_E1;
        } else if (p.type == 'P') { // measuring Error 2
            appStatus = LibCommon.APP_STAT_MEASURING_E2;
        }
        else if (p.type == 'a') { // serialno.
            // The connect sequence moves one step only when the current state is the step before
            // it: '@' sets step 1, then 'a', 'b', 'c', 'i', 'd' and 'k' reach steps 2 through 7. A
            // field packet that arrives out of order still updates its field but leaves the state
            // unchanged.
            serialNo = strKey;
            LibComOnParser.sSerialNo = serialNo;
            if (appStatus == LibCommon.APP_STAT_CONNECT_1) {
                appStatus = LibCommon.APP_STAT_CONNECT_2;
            }
        } else if (p.type == 'b') { // qc status
            qcStatus = strKey;
            LibComOnParser.sQCStatus = qcStatus;
            if (appStatus == LibCommon.APP_STAT_CONNECT_2) {
                appStatus = LibCommon.APP_STAT_CONNECT_3;
            }
        } else if (p.type == 'c') { // fw version
            fwVersion = strKey;
            LibComOnParser.sFWVersion = fwVersion;
            if (appStatus == LibCommon.APP_STAT_CONNECT_3) {
                appStatus = LibCommon.APP_STAT_CONNECT_4;
            }
        } else if (p.type == 'd') {
            lotInfo = strKey;
            LibComOnParser.sLOTInfo = lotInfo;
            if (appStatus == LibCommon.APP_STAT_CONNECT_5) {
                appStatus = LibCommon.APP_STAT_CONNECT_6;
            }
        } else if (p.type == 'e') {
            // Unlike the field packets of the connect sequence, 'e' moves to waiting for blood
            // from any state.
            codeNo = strKey;
            LibComOnParser.sCodeNo = codeNo;
            appStatus = LibCommon.APP_STAT_WAIT_BLOOD;
        } else if (p.type == 'f' || p.type == 'g' || p.type == 'h') {
            // ignored
        } else if (p.type == 'i') {
            pcbVersion = strKey;
            LibComOnParser.sPCBVersion = pcbVersion;
            if (appStatus == LibCommon.APP_STAT_CONNECT_4) {
                appStatus = LibCommon.APP_STAT_CONNECT_5;
            }
        } else if (p.type == 'k') {
            unit = strKey;
            LibComOnParser.sUnit = unit;
            if (appStatus == LibCommon.APP_STAT_CONNECT_6) {
                appStatus = LibCommon.APP_STAT_CONNECT_7;
            }
        } else if (p.type == 'm') {
            // The combined 24-char payload is laid out as lot 6, unit 1, QC 1, PCB 3, serial 10
            // and firmware 3 chars. A payload of any other length keeps the old fields but still
            // sets CONNECT_8.
            if (strKey.length() == 24) {

                lotInfo = strKey.substring(0, 6);
                unit = strKey.substring(6, 7);
                qcStatus = strKey.substring(7, 8);
                pcbVersion = strKey.substring(8, 11);
                serialNo = strKey.substring(11, 21);
                fwVersion = strKey.substring(21, 24);

                LibComOnParser.sLOTInfo = lotInfo;
                LibComOnParser.sUnit = unit;
                LibComOnParser.sQCStatus = qcStatus;
                LibComOnParser.sPCBVersion = pcbVersion;
                LibComOnParser.sSerialNo = serialNo;
                LibComOnParser.sFWVersion = fwVersion;

                // Serial prefixes other than these five leave nMeterUse at its previous value.
                if (serialNo.startsWith("110")) {
                    LibComOnParser.nMeterUse = 110;

                } else if (serialNo.startsWith("112")) {
                    LibComOnParser.nMeterUse = 112;

                }
                else if (serialNo.startsWith("113")) {
                    LibComOnParser.nMeterUse = 113;

                } else if (serialNo.startsWith("115")) {
                    LibComOnParser.nMeterUse = 115;

                } else if (serialNo.startsWith("117")) {
                    LibComOnParser.nMeterUse = 117;

                }

            }

            appStatus = LibCommon.APP_STAT_CONNECT_8;
            LibCommon.igInsertStatus = true;

        } else if (p.type == 'j') {
            //"AdValue,  Temperature, Code
            if (strKey.length() == 11) {
                // The payload is AD 5 chars, temperature 4 and code 2; the 16-char frame length in
                // getPacketLength leaves exactly these 11 payload chars.
                adValue = strKey.substring(0, 5);
                temperature = strKey.substring(5, 9);
                codeNo = strKey.substring(9, 11);

                LibComOnParser.sADValue = adValue;
                LibComOnParser.sTemperature = temperature;
                LibComOnParser.sCodeNo = codeNo;

                double temp = 0.0f;

                // The four temperature chars hold three integer digits and one tenths digit, so
                // "0245" becomes 24 + 0.5 = 24.5.
                if(temperature.length() == 4) {
                    temp = DebugLog.parseIntSafe(temperature.substring(0, 3)) + (DebugLog.parseDoubleSafe(temperature.substring(3, 4)) / 10.);
                }

                // The AD path lowers the temperature by 1.5 degrees before correction, while the
                // amp path below passes it on unchanged.
                calcResult(temp -1.5f);
            }

            // Set even when the payload length is wrong; in that case no result is computed and
            // the previous one stays in place.
            appStatus = LibCommon.APP_STAT_MEASURE_RESULT;
        } else if (p.type == 'o') {
            // The payload is amp value 6 chars, temperature 4 and code 2, the 12 payload chars of
            // a 17-char frame.
            if (strKey.length() == 12) {
                aValue = strKey.substring(0, 6);
                temperature = strKey.substring(6, 10);
                codeNo = strKey.substring(10, 12);

                LibComOnParser.sAValue = aValue;
                LibComOnParser.sTemperature = temperature;
                LibComOnParser.sCodeNo = codeNo;

                double temp = 0.0f;

                if(temperature.length() == 4) {
                    temp = DebugLog.parseIntSafe(temperature.substring(0, 3)) + (DebugLog.parseDoubleSafe(temperature.substring(3, 4)) / 10.);
                }
                computeGlucoseFromAmp(temp, codeNo);
            }

            appStatus = LibCommon.APP_STAT_MEASURE_RESULT_A;
        }

        // Frames of type '!' and '"' get no acknowledgement. Every other type that reaches here,
        // including ignored and unknown ones, gets an ACK before any notification.
        if ((p.type != '!') && (p.type != '"')) {
            parser.sendHEX(LibCommon.sCommandResponseAckNeo);
        }

        // Only changes are posted, so a run of packets that leave the state the same notifies
        // once, while printAppStatus still logs every packet.
        if (lastAppStatus != appStatus) {
            lastAppStatus = appStatus;
            notifyStatus(appStatus, strKey);
        }
        printAppStatus();
    }

    /**
     * Accepts exactly the 32 codes that getPacketLength lists explicitly; for any other code
     * getPacketLength falls back to 5.
     */
    public static boolean isValidCode(char code) {
        if (code == '!') {
            return true;
        }
        if (code == '\"') {
            return true;
        }
        if (code == '@') {
            return true;
        }
        if (code == 'A') {
            return true;
        }
        if (code == 'B') {
            return true;
        }
        if (code == 'C') {
            return true;
        }
        if (code == 'D') {
            return true;
        }
        if (code == 'E') {
            return true;
        }
        if (code == 'F') {
            return true;
        }
        if (code == 'G') {
            return true;
        }
        if (code == 'H') {
            return true;
        }
        if (code == 'I') {
            return true;
        }
        if (code == 'J') {
            return true;
        }
        if (code == 'K') {
            return true;
        }
        if (code == 'L') {
            return true;
        }
        if (code == 'M') {
            return true;
        }
        if (code == 'N') {
            return true;
        }
        if (code == 'O') {
            return true;
        }
        if (code == 'P') {
            return true;
        }
        if (code == 'a') {
            return true;
        }
        if (code == 'b') {
            return true;
        }
        if (code == 'c') {
            return true;
        }
        if (code == 'd') {
            return true;
        }
        if (code == 'k') {
            return true;
        }
        if (code == 'e') {
            return true;
        }
        if (code == 'f') {
            return true;
        }
        if (code == 'g') {
            return true;
        }
        if (code == 'h') {
            return true;
        }
        if (code == 'i') {
            return true;
        }
        if (code == 'm') {
            return true;
        }
        if (code == 'j') {
            return true;
        }
        return code == 'o';
    }

    /**
     * Returns the whole frame length, including '(', the type, the two CRC bytes and ')', so the
     * payload is this value minus 5: 'a' has 10 payload chars, 'm' 24, 'j' 11 and 'o' 12. Status
     * codes have no payload, and unknown codes are sized the same way.
     */
    public static int getPacketLength(char code) {
        if (code == '!') {
            return 5;
        }
        if (code == '\"') {
            return 5;
        }
        if (code == '@') {
            return 5;
        }
        if (code == 'A') {
            return 5;
        }
        if (code == 'B') {
            return 5;
        }
        if (code == 'C') {
            return 5;
        }
        if (code == 'D') {
            return 5;
        }
        if (code == 'E') {
            return 5;
        }
        if (code == 'F') {
            return 5;
        }
        if (code == 'G') {
            return 5;
        }
        if (code == 'H') {
            return 5;
        }
        if (code == 'I') {
            return 5;
        }
        if (code == 'J') {
            return 5;
        }
        if (code == 'K') {
            return 5;
        }
        if (code == 'L') {
            return 5;
        }
        if (code == 'M') {
            return 5;
        }
        if (code == 'N') {
            return 5;
        }
        if (code == 'O') {
            return 5;
        }
        if (code == 'P') {
            return 5;
        }
        if (code == 'a') {
            return 15;
        }
        if (code == 'b') {
            return 6;
        }
        if (code == 'c') {
            return 8;
        }
        if (code == 'd') {
            return 11;
        }
        if (code == 'k') {
            return 6;
        }
        if (code == 'e') {
            return 7;
        }
        if (code == 'f') {
            return 9;
        }
        if (code == 'g') {
            return 10;
        }
        if (code == 'h') {
            return 9;
        }
        if (code == 'i') {
            return 8;
        }
        if (code == 'm') {
            return 29;
        }
        if (code == 'j') {
            return 16;
        }
        if (code == 'o') {
            return 17;
        }

        return 5;
    }

    /**
     * Checks are made in order: length, start marker, end marker, then CRC. Each failure returns a
     * Packet whose type is an error code from 200 to 204 instead of throwing. Only the first frame
     * in the buffer is parsed, and chars after its ')' are ignored. Example: the buffer ( A hh ll
     * ) gives idxS 0, length 5, idxE 4 and a null payload.
     */
    public static Packet parsePacket(char[] a_Param, int a_Len) {
        Packet result = new Packet();
        int idxS = 0;
        int idxE = 0;
        int aRcvCRC16 = 0;
        int aCalcCRC16 = 0;

        int i, k;

        if(a_Len < 5) {
            Log.e(TAG, "received data is too short!:" + a_Len);
            result.type = 200;
            return result;
        }

        // without an STX the packet is assumed to start at index 0
        for (i = 0; i < a_Len; i++) {
            if (a_Param[i] == '(') {
                idxS = i;
                break;
            }
        }

        // A '(' found within the last four chars cannot start even the shortest frame, so this
        // returns 201.
        if (idxS > a_Len - 5) {
            Log.e(TAG, "STX missing!!!!");
            result.type = 201;
            return result;
        }

        // The expected length comes from the type char alone, so an unexpected type moves the
        // position where ')' is looked for and usually ends in error 203.
        char type = a_Param[idxS + 1];
        int packetLen = getPacketLength(type);
        idxE = idxS + packetLen - 1;

        if(idxE >= a_Len) {
            Log.e(TAG, "ETX missing!!!! - 1"
                    + " a_Len:" + a_Len
                    + " aPacketLen:" + packetLen
                    + " aIdxS:" + idxS
                    + " aIdxE:" + idxE);
            result.type = 202;
            return result;

        }

        if (a_Param[idxE] != ')') {
            Log.e(TAG, "ETX missing!!!! - 2"
                    + " a_Param[aIdxE]:" + a_Param[idxE]
                    + " a_Len:" + a_Len
                    + " aPacketLen:" + packetLen
                    + " aIdxS:" + idxS
                    + " aIdxE:" + idxE);
            result.type = 203;
            return result;
        }

        char[] aRcvBuf = new char[packetLen];

        for (k = 0; k < packetLen; k++) {
            aRcvBuf[k] = a_Param[idxS + k];
        }

        // The received CRC is the high byte at packetLen - 3 and the low byte at packetLen - 2,
        // each masked to 8 bits.
        aRcvCRC16 = (0xff00 & (aRcvBuf[packetLen-3] << 8))
                | (aRcvBuf[packetLen - 2] & 0xff);

        aCalcCRC16 = calcCrc(aRcvBuf, packetLen);
        if (aRcvCRC16 != aCalcCRC16)
        {
            Log.e(TAG, "##################### CRC Error!!!!!! ######################");
            Log.e(TAG, "parseRecvDataEFM : aCRC:" + Integer.toHexString(aRcvCRC16) + " aCalcCRC:" + Integer.toHexString(aCalcCRC16));
            result.type = 204;
            return result;
        }

        result.type = type;

        // 하나의 byte는 type 이므로 sta, <type(cmd)>, crcH, crcL, end 5개의 byte를 뺀 나머지는 payload이다.
        if(packetLen > 5) {
            int payloadLen = packetLen - 5;
            result.payload = new char[payloadLen];
            for(i = 0; i < payloadLen; i++) {
                result.payload[i] = aRcvBuf[i + 2];
            }
        }

        return result;
    }

    /**
     * Returns the CRC in the same form sendData sends it: high byte shifted left by 8, and each
     * byte already passed through the 0x29-to-0x2a substitution, so it compares directly with the
     * two received bytes. Each char is cut to its low 8 bits before the CRC is computed.
     */
    private static int calcCrc(char[] buffer, int bufferLen) {
        byte aCrcBuf[] = null;
        int len;
        byte aCRC_Lo;
        byte aCRC_Hi;

        // calculate crc
        // do not include STX
        // do not include CRC16H
        // do not include CRC16L
        // do not include ETX
        len = bufferLen - 4; //aCrcBuf[0] ~ aCrcBuf[aSendLen-5]

        aCrcBuf = new byte[len];

        int byteIdx = 0;

        // Copies from index 1 up to but excluding the CRC high byte, which is bufferLen - 4 chars
        // and fills aCrcBuf exactly.
        for (int i = 1; i < bufferLen - 3; i++) {
            aCrcBuf[byteIdx] = (byte) buffer[i];
            byteIdx++;
        }

        int aCRC16 = Crc16.crc16(aCrcBuf, len);

        aCRC_Lo = (byte) (aCRC16 & 0xff);
        aCRC_Hi = (byte) ((aCRC16 & 0xff00) >> 8);

        if (aCRC_Lo == 0x29) aCRC_Lo = 0x2a;
        if (aCRC_Hi == 0x29) aCRC_Hi = 0x2a;

        return (0xff00 & (aCRC_Hi << 8))
                | (aCRC_Lo & 0xff);
    }

    /**
     * An instance method that writes the static handler, so the last call on any instance decides
     * where all notifications go.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Every non-empty buffer is parsed first. While a reply is pending, the frame only decides
     * readiness: any result clears awaitingReply, only '!' sets ready, and no ACK or NAK is sent.
     * Otherwise protocol types, all below 200, are handled, and parse errors 200 to 204 get a NAK.
     */
    public void onReceive(char[] aBuffer, int aRcvLen) {
        if(aRcvLen <= 0) return;

        Packet p = parsePacket(aBuffer, aRcvLen);

        if(awaitingReply) {
            awaitingReply = false;
            if(p.type == '!') {
                ready = true;
            }
        }
        else {
            if(p.type < 200) {
                handlePacket(p);
            } else {
                // 오류가 발생했으면 통신 재개 요청
                parser.sendHEX(LibCommon.sCommandResponseNakNeo);
            }
        }
    }
}
