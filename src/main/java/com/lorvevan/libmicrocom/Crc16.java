/*
 * Computes a 16-bit CRC with polynomial 0x1021, feeding each byte most significant bit first;
 * crc16 starts from seed 0, while crc16WithSeed continues from an earlier result.
 */
package com.lorvevan.libmicrocom;

class Crc16 {
    public static int crc16(byte[] pByte, int len) {
        int crc = 0;
        crc = crc16WithSeed(pByte, len, crc);
        return crc;
    }

    public static int crc16WithSeed(byte[] pByte, int len, int crc) {
        final int POLY_DIV = 0x1021;
        int i, j;

        for (i = 0; i < len; i++) {
            for (j = 0; j < 8; j++) {
                boolean inBit = ((((pByte[i] >> (7 - j)) & 1) == 1) ? true : false);
                boolean crcTopBit = (((crc >> 15) & 1) == 1);
                crc = crc << 1;
                if (crcTopBit ^ inBit) {
                    crc ^= POLY_DIV;
                }
            }
        }

        // The left shifts let bits build up above bit 15, and the loop only tests bit 15, so
        // masking here drops them; for example 0x18000 returns 0x8000.
        return crc & 0xFFFF;
    }
}
