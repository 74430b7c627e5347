/*
 * Holds the codes and shared state used across the library: arg1 source tags, status codes sent to
 * the UI, unit and pet types, frame delimiters and ready-made ack and nak frames. Its mutable
 * static flags are written by LibComOnParser on USB attach and disconnect. Three helpers build
 * outgoing bytes: an XOR checksum folded into one byte, a parser for space-separated hex text, and
 * a char-to-byte copy.
 */
package com.lorvevan.libmicrocom;

public class LibCommon {
    /**
     * arg1 tags on handler messages; LibComOnParser dispatches meter and stack data, while app
     * data is only forwarded to the raw handler.
     */
    public static final int DATA_FROM_METER = 100;
    public static final int DATA_FROM_STACK = 300;
    public static final int DATA_FROM_APP = 200;

    public static final int APP_STAT_PR_QC_ERR = 1001;
    public static final int APP_STAT_PR_CODE_ERR = 1002;
    public static final int APP_STAT_PR_TEMP_ERR_MSG_HIGH = 1003;
    public static final int APP_STAT_PR_TEMP_ERR_MSG_LOW = 1004;
    public static final int APP_STAT_PR_COM_CNT = 1005;
    public static final int APP_STAT_PR_INFO = 1006;
    public static final int APP_STAT_PR_USED_STRIP = 1007;
    public static final int APP_STAT_PR_PULL_OUT_STRIP = 1008;
    public static final int APP_STAT_PR_RESULT_GLC = 1009;
    public static final int APP_STAT_PR_DETECTING_BLOOD = 1010;
    public static final int APP_STAT_PR_READY_BLOOD = 1011;
    public static final int APP_STAT_PR_INSERT_STRIP = 1012;
    public static final int APP_STAT_PR_WRONG_STRIP = 1013;

    public static final int APP_STAT_CONNECT_1 = 101;
    public static final int APP_STAT_CONNECT_2 = 102;
    public static final int APP_STAT_CONNECT_3 = 103;
    public static final int APP_STAT_CONNECT_4 = 104;
    public static final int APP_STAT_CONNECT_5 = 105;
    public static final int APP_STAT_CONNECT_6 = 106;
    public static final int APP_STAT_CONNECT_7 = 107;
    public static final int APP_STAT_CONNECT_8 = 108;

    public static final int APP_STAT_WAIT_STRIP_1 = 201;
    public static final int APP_STAT_WAIT_STRIP_2 = 202;

    public static final int APP_STAT_WAIT_BLOOD = 301;    //probe_blood

    public static final int APP_STAT_MEASURING_1 = 401;    //stand_by
    public static final int APP_STAT_MEASURING_2 = 402;    //A_D
    public static final int APP_STAT_MEASURING_3 = 403;    //heat
    public static final int APP_STAT_MEASURING_4 = 404;//counting_time
    public static final int APP_STAT_MEASURING_5 = 405;

    public static final int APP_STAT_MEASURE_RESULT = 501;
    public static final int APP_STAT_MEASURE_RESULT_A = 502;

    public static final int APP_STAT_WAIT_STRIP_E1 = 251;
    public static final int APP_STAT_WAIT_STRIP_E2 = 252;
    public static final int APP_STAT_WAIT_STRIP_E3 = 253;
    public static final int APP_STAT_WAIT_STRIP_E4L = 254;    // for mP1
    public static final int APP_STAT_WAIT_STRIP_E4H = 255;    // for mP1

    public static final int APP_STAT_WAIT_BLOOD_E1 = 351;
    public static final int APP_STAT_MEASURING_E1 = 451;//initializing
    public static final int APP_STAT_MEASURING_E2 = 452;//testing

    /**
     * These arrive as arg2 of stack messages; attach and disconnect are then passed on to the UI
     * as arg1.
     */
    public static final int APP_STAT_USB_READY = 9001;
    public static final int APP_STAT_USB_PERMISSION_GRANTED = 9002;
    public static final int APP_STAT_USB_PERMISSION_NOT_GRANTED = 9003;
    public static final int APP_STAT_NO_USB = 9004;
    public static final int APP_STAT_USB_DISCONNECTED = 9005;
    public static final int APP_STAT_USB_NOT_SUPPORTED = 9006;
    public static final int APP_STAT_USB_ATTACHED = 9007;

    public static final int UNIT_TYPE_BOTH = 0;
    public static final int UNIT_TYPE_MG = 1;
    public static final int UNIT_TYPE_MMol = 2;

    public static final int PET_TYPE_NONE = 0;
    public static final int PET_TYPE_DOG = 100;
    public static final int PET_TYPE_CAT = 200;

    /**
     * '(' and ')' are 0x28 and 0x29, the first and last bytes of the ack and nak frames below.
     */
    public static final char cSTX = '(';
    public static final char cETX = ')';
    public static final char cCommandRequestQCFinalizeNeo = 'l';

    public static final String sCommandResponseAckNeo = "28 21 34 43 29";
    public static final String sCommandResponseNakNeo = "28 22 04 20 29";

    /**
     * Set on USB attach and cleared on disconnect, together with igInsertStatus and fixedUnitInfo,
     * which disconnect resets to false and "0".
     */
    public static boolean bUseDevAttatched = false;
    public static boolean bDebugMode = false;

    public static boolean igInsertStatus = false;
    public static String fixedUnitInfo = "0";

    /**
     * XORs data[0] through data[numBytes-1], keeps the low nibble and sets 0x70, so the result is
     * always 0x70 to 0x7F; e.g. 0x28 and 0x21 XOR to 0x09, giving 0x79. data[0] is read even when
     * numBytes is 0.
     */
    public static byte check_sum(int numBytes, byte[] data)
    {
        int i;
        byte check_sum;

        check_sum = data[0];

        for(i = 1; i < numBytes; i++)
            check_sum ^= data[i];

        return (byte) (((byte) (check_sum & (byte) 0x0F)) | (byte) 0x70);
    }

    public static byte[] getSendBytes(String str) {
        int i = 0;
        // The array is sized by token count, but tokens that are not exactly two chars long are
        // skipped, so their bytes stay zero at the end; e.g. "28 2 29" gives 0x28 0x29 0x00.
        String[] strByte = str.split(" ");
        byte[] sendBytes = new byte[strByte.length];
        for(String s : strByte) {
            if(s.trim().length() == 2) {
                // High digit shifted four bits plus low digit, e.g. "9c" is 9*16+12 = 156, which
                // casts to byte -100, that is 0x9C.
                sendBytes[i] = (byte)((Character.digit(s.charAt(0), 16) << 4) + Character.digit(s.charAt(1), 16));
                i++;
            }
        }

        return sendBytes;
    }


    public static byte[] getSendBytesASCII(String str) {
        byte[] sendBytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Only the low eight bits of each char are kept, e.g. 'A' becomes 0x41, and a char
            // above 0xFF loses its high byte.
            sendBytes[i] = (byte) str.charAt(i);
        }
        return sendBytes;
    }


}
