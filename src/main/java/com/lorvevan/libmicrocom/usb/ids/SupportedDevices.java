/*
 * Performs the same exact-pair VID/PID lookup as DriverDevices over its own four-entry table.
 * isSupported is true only when one IdPair matches both values.
 */
package com.lorvevan.libmicrocom.usb.ids;

/**
 * 查询支持的USB设备
 */

public class SupportedDevices {

    private static final IdPair [] KNOWN_IDS = {
            new IdPair(0x4348, 0x5523),
            new IdPair(0x1a86, 0x7523),
            new IdPair(0x1a86, 0x5523),
            new IdPair(0x1a86, 0x0445),
    };

    /**
     * For example, (0x1a86, 0x7523) gives true, while (0x1a86, 0x6015) gives false.
     */
    public static boolean isSupported(int vid, int pid) {
        for(int i = 0; i <= KNOWN_IDS.length-1; i++) {
            if(KNOWN_IDS[i].vendorId == vid &&
                    KNOWN_IDS[i].productId == pid) {
                return true;
            }
        }
        return false;
    }

    private static class IdPair {
        public int vendorId;
        public int productId;

        public IdPair(int VendorId, int ProductId) {
            vendorId = VendorId;
            productId = ProductId;
        }
    }
}
