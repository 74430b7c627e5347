/*
 * Holds a fixed table of USB vendor/product ID pairs and answers whether a given pair appears in
 * it. isSupported walks the private DriverId array in order and returns true at the first entry
 * whose vendorId and productId both equal the arguments. The table is static and final, so it is
 * built once when the class loads and shared by every caller. No instance of DriverDevices is
 * needed.
 */
package com.lorvevan.libmicrocom.usb.ids;

/**
 * Known USB vendor/product ID pairs.
 */

public class DriverDevices {
    /**
     * Entries are mostly grouped by vendor ID but not strictly sorted. The 0x2405 entry sits among
     * the 0x10c4 ones, and 0xea80 precedes 0xea71. Order carries no meaning, and lookups depend on
     * scanning every entry rather than on any sorting.
     */
    private static final DriverId [] KNOWN_IDS = {
		new DriverId(0x045b, 0x0053),
		new DriverId(0x0471, 0x066a),
		new DriverId(0x0489, 0xe000),
		new DriverId(0x0489, 0xe003),
		new DriverId(0x0745, 0x1000),
		new DriverId(0x0846, 0x1100),
		new DriverId(0x08e6, 0x5501),
		new DriverId(0x08fd, 0x000a),
		new DriverId(0x0bed, 0x1100),
		new DriverId(0x0bed, 0x1101),
		new DriverId(0x0fcf, 0x1003),
		new DriverId(0x0fcf, 0x1004),
		new DriverId(0x0fcf, 0x1006),
		new DriverId(0x0fde, 0xca05),
		new DriverId(0x10a6, 0xaa26),
		new DriverId(0x10ab, 0x10c5),
		new DriverId(0x10b5, 0xac70),
		new DriverId(0x10c4, 0x0f91),
		new DriverId(0x10c4, 0x1101),
		new DriverId(0x10c4, 0x1601),
		new DriverId(0x10c4, 0x800a),
		new DriverId(0x10c4, 0x803b),
		new DriverId(0x10c4, 0x8044),
		new DriverId(0x10c4, 0x804e),
		new DriverId(0x10c4, 0x8053),
		new DriverId(0x10c4, 0x8054),
		new DriverId(0x10c4, 0x8066),
		new DriverId(0x10c4, 0x806f),
		new DriverId(0x10c4, 0x807a),
		new DriverId(0x10c4, 0x80c4),
		new DriverId(0x10c4, 0x80ca),
		new DriverId(0x10c4, 0x80dd),
		new DriverId(0x10c4, 0x80f6),
		new DriverId(0x10c4, 0x8115),
		new DriverId(0x10c4, 0x813d),
		new DriverId(0x10c4, 0x813f),
		new DriverId(0x10c4, 0x814a),
		new DriverId(0x10c4, 0x814b),
		new DriverId(0x2405, 0x0003),
		new DriverId(0x10c4, 0x8156),
		new DriverId(0x10c4, 0x815e),
		new DriverId(0x10c4, 0x815f),
		new DriverId(0x10c4, 0x818b),
		new DriverId(0x10c4, 0x819f),
		new DriverId(0x10c4, 0x81a6),
		new DriverId(0x10c4, 0x81a9),
		new DriverId(0x10c4, 0x81ac),
		new DriverId(0x10c4, 0x81ad),
		new DriverId(0x10c4, 0x81c8),
		new DriverId(0x10c4, 0x81e2),
		new DriverId(0x10c4, 0x81e7),
		new DriverId(0x10c4, 0x81e8),
		new DriverId(0x10c4, 0x81f2),
		new DriverId(0x10c4, 0x8218),
		new DriverId(0x10c4, 0x822b),
		new DriverId(0x10c4, 0x826b),
		new DriverId(0x10c4, 0x8281),
		new DriverId(0x10c4, 0x8293),
		new DriverId(0x10c4, 0x82f9),
		new DriverId(0x10c4, 0x8341),
		new DriverId(0x10c4, 0x8382),
		new DriverId(0x10c4, 0x83a8),
		new DriverId(0x10c4, 0x83d8),
		new DriverId(0x10c4, 0x8411),
		new DriverId(0x10c4, 0x8418),
		new DriverId(0x10c4, 0x846e),
		new DriverId(0x10c4, 0x8477),
		new DriverId(0x10c4, 0x85ea),
		new DriverId(0x10c4, 0x85eb),
		new DriverId(0x10c4, 0x85f8),
		new DriverId(0x10c4, 0x8664),
		new DriverId(0x10c4, 0x8665),
		new DriverId(0x10c4, 0x88a4),
		new DriverId(0x10c4, 0x88a5),
		new DriverId(0x10c4, 0xea60),
		new DriverId(0x10c4, 0xea61),
		new DriverId(0x10c4, 0xea70),
		new DriverId(0x10c4, 0xea80),
		new DriverId(0x10c4, 0xea71),
		new DriverId(0x10c4, 0xf001),
		new DriverId(0x10c4, 0xf002),
		new DriverId(0x10c4, 0xf003),
		new DriverId(0x10c4, 0xf004),
		new DriverId(0x10c5, 0xea61),
		new DriverId(0x10ce, 0xea6a),
		new DriverId(0x13ad, 0x9999),
		new DriverId(0x1555, 0x0004),
		new DriverId(0x166a, 0x0201),
		new DriverId(0x166a, 0x0301),
		new DriverId(0x166a, 0x0303),
		new DriverId(0x166a, 0x0304),
		new DriverId(0x166a, 0x0305),
		new DriverId(0x166a, 0x0401),
		new DriverId(0x166a, 0x0101),
		new DriverId(0x16d6, 0x0001),
		new DriverId(0x16dc, 0x0010),
		new DriverId(0x16dc, 0x0011),
		new DriverId(0x16dc, 0x0012),
		new DriverId(0x16dc, 0x0015),
		new DriverId(0x17a8, 0x0001),
		new DriverId(0x17a8, 0x0005),
		new DriverId(0x17f4, 0xaaaa),
		new DriverId(0x1843, 0x0200),
		new DriverId(0x18ef, 0xe00f),
		new DriverId(0x1adb, 0x0001),
		new DriverId(0x1be3, 0x07a6),
		new DriverId(0x1e29, 0x0102),
		new DriverId(0x1e29, 0x0501),
		new DriverId(0x1fb9, 0x0100),
		new DriverId(0x1fb9, 0x0200),
		new DriverId(0x1fb9, 0x0201),
		new DriverId(0x1fb9, 0x0202),
		new DriverId(0x1fb9, 0x0203),
		new DriverId(0x1fb9, 0x0300),
		new DriverId(0x1fb9, 0x0301),
		new DriverId(0x1fb9, 0x0302),
		new DriverId(0x1fb9, 0x0303),
		new DriverId(0x1fb9, 0x0400),
		new DriverId(0x1fb9, 0x0401),
		new DriverId(0x1fb9, 0x0402),
		new DriverId(0x1fb9, 0x0403),
		new DriverId(0x1fb9, 0x0404),
		new DriverId(0x1fb9, 0x0600),
		new DriverId(0x1fb9, 0x0601),
		new DriverId(0x1fb9, 0x0602),
		new DriverId(0x1fb9, 0x0700),
		new DriverId(0x1fb9, 0x0701),
		new DriverId(0x3195, 0xf190),
		new DriverId(0x3195, 0xf280),
		new DriverId(0x3195, 0xf281),
		new DriverId(0x413c, 0x9500),
    };

    /**
     * The cost grows with the table length. isSupported(0x10c4, 0xea60) returns true, while
     * isSupported(0x10c4, 0x0000) returns false, because a known vendor ID alone is not enough.
     */
    public static boolean isSupported(int vid, int pid) {
        // The bound i <= length-1 is the same as i < length. An empty table would fall straight
        // through to false.
        for(int i = 0; i <= KNOWN_IDS.length-1; i++) {
            // Both IDs must match within the same entry. isSupported(0x0489, 0x066a) is false even
            // though 0x0489 and 0x066a each appear, in different entries.
            if(KNOWN_IDS[i].vendorId == vid &&
                    KNOWN_IDS[i].productId == pid) {
                return true;
            }
        }
        return false;
    }

    /**
     * A static nested class holds no reference to an outer instance. Its fields are public but the
     * class is private, so only DriverDevices uses them.
     */
    private static class DriverId {
        public int vendorId;
        public int productId;

        /**
         * No range check is done, and any int is stored as given. Comparison in isSupported is
         * plain int equality.
         */
        public DriverId(int VendorId, int ProductId) {
            vendorId = VendorId;
            productId = ProductId;
        }
    }
}
