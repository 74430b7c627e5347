/*
 * Checks whether a meter answers on the link and turns each checksummed reply frame into stored
 * meter data, replies to the meter and messages to the UI. startTimer sends the "(01|" request
 * every two seconds until LibCommon.igInsertStatus becomes true or the retry count runs out.
 * parseFrame checks a frame's delimiters and checksum, splits it on '|' and dispatches on the
 * number in the first field. Results are kept in static fields here and in LibComOnParser, and
 * every reply goes out through sendCommand. The receive side also calls mapCodeToValue to learn
 * how long a frame should be.
 */
package com.lorvevan.libmicrocom;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/********************************************************************************
 *
 *                       LibComOnParserGen0
 *
 *  * 장비 연결 상태 체크 및 수신 프레임 파싱
 *********************************************************************************/


class FrameParser {

    /**
     * Static but assigned by every constructor, so all FrameParser instances send through the
     * parser given to the most recently built one.
     */
    private static LibComOnParser parser;

    private static TimerTask timerTask;
    private static Timer timer;

    /**
     * Requests left before polling gives up; startTimer resets it to 10 each time.
     */
    private static int retryCount = 10;
    // 수신 데이터
    private static String serialNo = "";
    private static String meterType;
    private static String unit = "";
    private static String firmwareVersion = "";
    private static String qcStatus = "";
    /**
     * Constants for the result arithmetic in parseFrame: adScale and compensationFactor are used
     * under condition 3, and adBase under the remaining conditions, where adBase / 48 works out to
     * 50.
     */
    private final int adScale = 6140;
    private final int adBase = 2400;
    private final int compensationFactor = 12;
    private static String dataCode;
    private static int referenceValue;
    private static int glucoseResultAD;
    private static int glucoseResult;
    private static String codeNo;

    // UI 핸들러
    private static android.os.Handler uiHandler;

    // 생성자 - 파서 설정
    public FrameParser(LibComOnParser parser)  {
        super();
        this.parser = parser;
    }

    /**
     * The frame length for a two-digit code "0x": the second byte picks it. Any other first byte,
     * or a second byte not listed, returns 0.
     */
    public static int mapCodeToValue(byte first, byte second) {
        // 0x30 is the character '0', so only codes "00" to "08" can match; for example '0','6'
        // gives 29, while '0','1' and '0','7' fall through to 0, which the receive side reads as
        // "length unknown".
        if (first == 0x30) {
            switch (second) {
                case '0':
                    return 7;
                case '2':
                    return 25;
                case '3':
                    return 24;
                case '4':
                    return 23;
                case '5':
                    return 7;
                case '6':
                    return 29;
                case '8':
                    return 7;
            }
        }
        return 0;
    }

    /**
     * Each step checks for null, so calling it with no timer running does nothing; it also runs
     * from inside the timer's own task when polling ends.
     */
    private void stopTimer() {
        if (timerTask != null) timerTask.cancel();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void startTimer() {
        // Stopping first means a repeated call replaces the running poll instead of adding a
        // second timer.
        stopTimer();
        retryCount = 10;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                DebugLog.logDebug("LibComOnParserGen0", "checkDeviceConnected igInsertStatus:" + LibCommon.igInsertStatus);
                // The meter's replies to commands 2 and 3 set this flag in parseFrame, which ends
                // polling on the next tick.
                if (LibCommon.igInsertStatus == true) {
                    stopTimer();
                    return;
                }
                sendCommand("(01|");
                retryCount--;
                // The test comes after the send and decrement, so with a start of 10 the eleventh
                // send drops the count to -1 and stops the timer.
                if (retryCount < 0) {
                    stopTimer();
                    DebugLog.logDebug("LibComOnParserGen0", "Device not found!");
                }
            }
        };
        timer = new Timer();
        // The first request goes out 2000 ms after scheduling, then every 2000 ms.
        timer.schedule(timerTask, 2000, 2000);
    }

    // UI 핸들러 설정
    public void setUiHandler(android.os.Handler handler) {
        uiHandler = handler;
    }

    /***************************************************************
     * 명령문 전송
     * @param str : 보내고자 하는 데이터
     */
    public void sendCommand(String str)	{
        // The checksum covers the whole string; "^C)" is then appended and the 'C' at index
        // length-2 is overwritten, so "(01|" becomes the seven bytes '(' '0' '1' '|' '^' checksum
        // ')'. This is the layout parseFrame expects on receive, assuming one byte per character.
        byte checksum = LibCommon.check_sum(str.length(), str.getBytes());
        byte [] data = (str + "^C)").getBytes();
        data[data.length - 2] = checksum;
        parser.sendHEX(data);
    }

    /***************************************************************
     * 수신 데이터 파싱
     * @param readBytes : 읽은 데이터
     * @param data_len : 데이터 길이
     */
    public void parseFrame(byte[] readBytes, int data_len)	{
        StringBuffer strB = new StringBuffer();
        for(int i = 0; i < data_len; i++) {
            strB.append((char)readBytes[i]);
        }
        String read_data = strB.toString();
        int cmd;

        // Four bytes cannot hold a start, trailer and end, so such frames are dropped before any
        // indexing.
        if (data_len <= 4) return;

        // The checksum covers every byte before the '^'.
        byte checksum = LibCommon.check_sum(data_len - 3, readBytes);

        // A frame failing any of the four position checks is ignored without a reply or UI
        // message.
        if(readBytes[0] != LibCommon.cSTX || readBytes[data_len - 1] != LibCommon.cETX
                || readBytes[data_len - 3] != 0x5E || readBytes[data_len - 2] != checksum) return;

        // The first field is "(" plus the command number, so "(02|..." parses to 2.
        String[] packet = read_data.split("\\|");

        if (packet.length > 0) {
            String s = packet[0].replace("(","");
            cmd = DebugLog.parseIntSafe(s);
        } else {
            cmd = 0;
        }

        switch(cmd)	{
            case 1:
                break;

            /***************************************************************
             * Get Device Information Result (CMD : 02)
             */
            case 2:
                // Marks the meter as found, which stops the startTimer poll.
                LibCommon.igInsertStatus = true;

                if (packet.length > 4) {
                    serialNo = packet[1];
                    meterType = packet[2];
                    firmwareVersion = packet[3];
                    unit = packet[4];
                    // The last field runs into the "^" trailer, so only the text before '^' is
                    // kept as the unit.
                    unit = unit.split("\\^")[0];

                    // nMeterUse
                    // 혈당 = 110 / 케톤 = 112 / 콜레스테롤, 케톤 = 113 / CCS = 117
                    if (serialNo.startsWith("110"))	// 혈당
                    {
                        LibComOnParser.nMeterUse = 110;
                    }
                    else if (serialNo.startsWith("112"))	// 케톤
                    {
                        LibComOnParser.nMeterUse = 112;
                    }
                    else if (serialNo.startsWith("113")) // 콜레스테롤, 케톤
                    {
                        LibComOnParser.nMeterUse = 113;
                    }
                    else if (serialNo.startsWith("115"))	// 혈당(T300)
                    {
                        LibComOnParser.nMeterUse = 115;
                    }
                    else if (serialNo.startsWith("117"))	// CCS
                    {
                        LibComOnParser.nMeterUse = 117;
                    }

                    // A serial with none of the listed prefixes leaves nMeterUse at its previous
                    // value.
                    LibComOnParser.sSerialNo = serialNo;
                    LibComOnParser.sUnit = unit;
                    LibComOnParser.sFWVersion = firmwareVersion;

                    String strMeterInfo;
                    // The UI string orders the fields serial, firmware, type, unit, unlike the
                    // frame's serial, type, firmware, unit.
                    strMeterInfo = serialNo + "|" + firmwareVersion + "|" + meterType + "|" + unit;

                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_INFO, strMeterInfo);

                    // 바코드 상태 체크
                    if (meterType.equals("O") == true)
                    {
                        // Meter type "O" gets status "3" and no ready message; any other type gets
                        // "0" and message 1001 with the raw frame.
                        qcStatus = "3";
                    }
                    else
                    {
                        qcStatus = "0";
                        // 미터 준비 완료
                        parser.sendCommandToUI(1001, read_data);
                    }

                    LibComOnParser.sQCStatus = qcStatus;
                }
                break;

            /***************************************************************
             * QC Insert Command Result (CMD : 03)
             */
            case 3:
                // Fields are read at fixed character positions, code at 4 to 6, round value at 12
                // to 14, flag at 20, so shorter frames are skipped.
                if (read_data.length() < 21) break;
                LibCommon.igInsertStatus = true;
                LibComOnParser.sCodeNo = codeNo = read_data.substring(4, 7);
                String roundData = read_data.substring(12, 15);

                // QC Complete 플래그
                int QCFlag = DebugLog.parseIntSafe(read_data.substring(20, 21));

                int nTemp = DebugLog.parseIntSafe(roundData);

                // Code 99 is always accepted; otherwise flag 0 needs code 4 to 7, flag 1 needs 0
                // to 3, flag 2 or 3 needs 7, and flag 4 or more accepts any code. For example flag
                // 1 with code 5 is rejected with "(15|".
                int nCodeNo = DebugLog.parseIntSafe(codeNo);

                // 바코드 확인 (Code No와 QC Complete 플래그 조합)
                if((QCFlag == 0 && (nCodeNo >= 4 && nCodeNo <= 7)) || nCodeNo == 99 ||
                        (QCFlag == 1 && (nCodeNo >= 0 && nCodeNo <= 3)) || nCodeNo == 99 ||
                        (QCFlag == 2 && nCodeNo == 7) || nCodeNo == 99 ||
                        (QCFlag == 3 && nCodeNo == 7) || nCodeNo == 99 ||
                        QCFlag >= 4) {
                    // The round value picks the message: 100 to 400 inserts the strip, below 100
                    // or above 400 reports a temperature error, and code 99 sends no UI message;
                    // every accepted case still sends "(00|".
                    if(nTemp >= 100 && nTemp <= 400 &&  nCodeNo != 99)	{
                        parser.sendCommandToUI(LibCommon.APP_STAT_PR_INSERT_STRIP, read_data);
                    } else if (nCodeNo != 99)	{
                        if(nTemp < 100) {
                            parser.sendCommandToUI(LibCommon.APP_STAT_PR_TEMP_ERR_MSG_LOW, read_data);
                        } else if (nTemp > 400)	{
                            parser.sendCommandToUI(LibCommon.APP_STAT_PR_TEMP_ERR_MSG_HIGH, read_data);
                        }
                    }
                    sendCommand("(00|");
                } else {
                    sendCommand("(15|");
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_WRONG_STRIP, read_data);
                }
                break;


            case 4:
                sendCommand("(00|");
                // parseFrame has already required more than four bytes, so index 4 exists; "U"
                // marks a used strip.
                String strTemp = read_data.substring(4, 5);
                if(strTemp.equals("U")) {
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_USED_STRIP, read_data);
                } else if(DebugLog.parseIntSafe(codeNo) > 8) {
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_CODE_ERR, read_data);
                } else	{
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_READY_BLOOD, codeNo);
                }
                break;


            case 5:
                sendCommand("(00|");
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_DETECTING_BLOOD, codeNo);
                break;


            case 6:
                // 결과값 처리
                String[] CalPacket = read_data.split("\\|");
                // Fields 1, 2, 3 and 5 are read and field 4 is not; field 6, when present,
                // supplies the condition through its first character, defaulting to 1.
                if (CalPacket.length < 6) break;
                int CodeNo = DebugLog.parseIntSafe(CalPacket[1]);
                int nTemperature = DebugLog.parseIntSafe(CalPacket[2]);
                int nHumidity = DebugLog.parseIntSafe(CalPacket[3]);
                int uiTemp = DebugLog.parseIntSafe(CalPacket[5]);

                // Values above 9999 are treated as 0.
                if(uiTemp > 9999) uiTemp = 0;
                int nCondition = CalPacket.length > 6 ? DebugLog.parseIntSafe(CalPacket[6].substring(0, 1)) : 1;

                // 보정 명령에 실리는 값 (조건 3에서는 결과값, 그 외에는 AD 값)
                int nAD = (int)(uiTemp * 1.2136170212765958);
                // For example uiTemp 1000 gives nAD 1213 after truncation.
                glucoseResultAD = nAD;

                // Stick Type(Down, Up)
                if(nCondition == 2)
                {
                    glucoseResult = MeterProtocol.computeGlucose(nTemperature / 10, 15, nAD);
                }
                // AutoFullBlood(Full, AutoBlood)
                else if(nCondition == 3)
                {
                    glucoseResultAD = nAD;
                    // Worked trace: nAD 1213 becomes 973; (973 + 10) * 1000 / 6140 is integer
                    // division, giving 160; at temperature 230 the correction is zero, and at 250
                    // it is -20 * 160 * 12 / 10000 = -3.84, so the result is 156.
                    nAD -= 240;
                    float f = (nAD + 10) * 1000 / adScale;
                    nAD = (int)(f + (230.0f - nTemperature) * f * compensationFactor / 10000.0f);
                    glucoseResult = nAD;
                }
                else
                {
                    glucoseResultAD = nAD;

                    float f = 0;
                    // Both arms compute the same value; the arm above 1750 also records the
                    // temperature in referenceValue.
                    if (glucoseResultAD > 1750)
                    {
                        referenceValue = nTemperature;

                        // Worked trace: glucoseResultAD 1213 gives AD 1173 and AD1 192; at
                        // temperature 200 the correction adds 30 * 192 * 15 / 10000 = 8.64, and
                        // truncation gives 200. A non-positive AD1 leaves the result at 0.
                        int AD = (glucoseResultAD - (adBase / 48)) + 10;
                        int AD1 = (int)(AD * 1000.0f / 6100.0f);
                        float result = 0;
                        if(AD1 > 0 )
                        {
                            result = AD1;
                        }
                        result = result + ((230 - nTemperature) * result * 15 / 10000);

                        if(result > 0)
                        {
                            f = result;
                        }
                    }
                    else
                    {
                        int AD = (glucoseResultAD - (adBase / 48)) + 10;
                        int AD1 = (int)(AD * 1000.0f / 6100.0f);
                        float result = 0;
                        if(AD1 > 0 )
                        {
                            result = AD1;
                        }
                        result = result + ((230 - nTemperature) * result * 15 / 10000);

                        if(result > 0)
                        {
                            f = result;
                        }
                    }
                    glucoseResult = (int)f;
                }
                LibComOnParser.glucoseResultAD = glucoseResultAD;
                LibComOnParser.glucoseResult = glucoseResult;

                String strCmd;
                // The value is zero-padded to at least three digits, so 45 is sent as "045".
                strCmd = "(07|13|04|22|18|27|44|01|" + String.format("%03d", nAD);

                sendCommand(strCmd);

                referenceValue = nTemperature;

                // The raw frame is replaced by "code|temperature|humidity|result" for the UI.
                read_data = CodeNo + "|" + nTemperature + "|" + nHumidity + "|" + glucoseResult;

                parser.sendCommandToUI(LibCommon.APP_STAT_PR_RESULT_GLC, read_data);
                break;

            case 7:
                break;

            case 8:
                sendCommand("(00|");
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_PULL_OUT_STRIP, read_data);
                break;
            case 50:
                // (CMD : 32)
                if (read_data.length() < 8) break;
                dataCode = read_data.substring(4, 8);
                parser.sendCommandToUI(1005, read_data);
                break;
            default:
                break;

        }
    }
}
