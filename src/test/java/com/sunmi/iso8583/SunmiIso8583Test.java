/*
 * Checks encoding and decoding against one hand-built message. Packer supplies the header, the
 * contents and a fixed MAC, and records what it was asked to sign. Unpacker records the callbacks
 * in order. The tests cover the 128-bit bitmap, the shared table and prefix size against the
 * per-call table overloads, null results on missing, overlong or truncated input, and logging.
 * restore puts the shared settings back after each test.
 */
package com.sunmi.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sunmi.iso8583.bean.MsgField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SunmiIso8583Test {
    // The worked example: length, header, type, bitmap, fields 2 3 4 11 22 41 49 55 and the MAC in 64.
    private static final String EXAMPLE = "0047" + "6000030000" + "0200" + "7020040000808201"
            + "196225880012345678901F" + "000000" + "000000000100" + "000123" + "0051"
            + "5431202020202020" + "1560" + "00119F2608AABBCCDDEEFF0011" + "1122334455667788";
    private static final String BITMAP = "7020040000808201";
    private static final int[][] TABLE = FieldConfig.FIELD_TYPE_CONFIG;

    private final Packer packer = new Packer();
    private final Unpacker unpacker = new Unpacker();

    static class Packer implements EncodeInterface {
        /**
         * Holds content keyed by field number. Fields absent here stay null, and 64 gets its
         * content from calcMac instead.
         */
        final Map<String, String> contents = new LinkedHashMap<>();
        /**
         * Set by calcMac so a test can compare exactly what was signed.
         */
        byte[] macData;

        Packer() {
            contents.put("2", "6225880012345678901");
            contents.put("3", "000000");
            contents.put("4", "100");
            contents.put("11", "123");
            contents.put("22", "051");
            contents.put("41", "T1");
            contents.put("49", "156");
            contents.put("55", "9F2608AABBCCDDEEFF0011");
        }

        public String getHeader() {
            return "6000030000";
        }

        public String calcMac(byte[] macData) {
            this.macData = macData;
            return "1122334455667788";
        }

        /**
         * Writes into the map it was given and returns that same map, so encode packs the blank
         * fields it built.
         */
        public LinkedHashMap<String, MsgField> fillFieldData(LinkedHashMap<String, MsgField> allfields) {
            for (Map.Entry<String, MsgField> entry : allfields.entrySet()) {
                if (contents.containsKey(entry.getKey())) {
                    entry.getValue().setDataStr(contents.get(entry.getKey()));
                }
            }
            return allfields;
        }
    }

    static class Unpacker implements DecodeListener {
        /**
         * Each callback appends one entry, so the list shows both the values and the call order.
         */
        final List<String> calls = new ArrayList<>();

        public void onHeader(byte[] bheader) {
            calls.add("header " + hex(bheader));
        }

        public void onMessageType(String msgId) {
            calls.add("type " + msgId);
        }

        public void onBitmap(String bitmapStr) {
            calls.add("bitmap " + bitmapStr);
        }

        public void onMac(byte[] macData, byte[] octets) {
            calls.add("mac " + hex(macData) + " " + hex(octets));
        }
    }

    @After
    public void restore() {
        // The static setters affect every later call, so the default table, the 2-byte prefix and
        // quiet logging are restored for the next test.
        SunmiIso8583.setFieldConfig(TABLE);
        SunmiIso8583.setPackLengthSize(2);
        SunmiIso8583.setDebuggable(false);
    }

    @Test
    public void encodeWritesTheWorkedExample() {
        assertEquals(EXAMPLE, hex(SunmiIso8583.encode(BITMAP, "0200", packer)));
        // The 14 skipped hex digits are the 2-byte length and the 5-byte header, and the 16
        // dropped digits are the MAC field. calcMac therefore saw everything from the type through
        // field 55.
        assertEquals(EXAMPLE.substring(14, EXAMPLE.length() - 16), hex(packer.macData));
    }

    @Test
    public void decodeReadsTheWorkedExample() {
        // 5 is the header length in bytes.
        LinkedHashMap<String, MsgField> fields = SunmiIso8583.decode(5, bytes(EXAMPLE), unpacker);

        assertEquals(Arrays.asList("header 6000030000", "type 0200", "bitmap " + BITMAP,
                "mac " + EXAMPLE.substring(14, EXAMPLE.length() - 16) + " 1122334455667788"), unpacker.calls);
        // Fixed fields come back at full width, so 4 keeps its zeros and 41 its spaces. Fields 22
        // and 49 lose their odd fill nibble.
        assertEquals("[2=6225880012345678901, 3=000000, 4=000000000100, 11=000123, 22=051, 41=T1      , "
                + "49=156, 55=9F2608AABBCCDDEEFF0011, 64=1122334455667788]", contents(fields));
        assertEquals(19, fields.get("2").getDataLength());
        assertEquals("6225880012345678901F", hex(fields.get("2").getDataBytes()));
        assertEquals(11, fields.get("55").getDataLength());
        assertEquals(55, fields.get("55").getFieldPos());
    }

    @Test
    public void secondaryBitmapCarriesFieldsAboveSixtyFourAndTheMacIn128() {
        packer.contents.put("100", "12345");
        // Byte 0 0xA0 sets bits 1 and 3, byte 12 0x10 sets bit 100, and byte 15 0x01 sets bit 128.
        String bitmap = "A0000000000000000000000010000001";// 1, 3, 100, 128
        byte[] message = SunmiIso8583.encode(bitmap, "0800", packer);

        // substring(14) drops the prefix and header. Field 100 is LLL BCD, so its five digits get
        // prefix 0005 and one F nibble.
        assertEquals("0800" + bitmap + "000000" + "000512345F" + "1122334455667788", hex(message).substring(14));
        LinkedHashMap<String, MsgField> fields = SunmiIso8583.decode(5, message, unpacker);
        assertEquals("[3=000000, 100=12345, 128=1122334455667788]", contents(fields));
        // Entry 3 follows the header, type and bitmap entries.
        assertEquals("mac " + hex(packer.macData) + " 1122334455667788", unpacker.calls.get(3));
    }

    @Test
    public void sharedTableAndLengthSizeChangeBothWaysWhileTableOverloadsKeepTheirs() {
        // clone copies only the outer array, so replacing row 41 leaves TABLE unchanged.
        int[][] changed = TABLE.clone();
        changed[41] = new int[]{2, 0, 8, 2, 0, 32};// 41 as LL ASC
        SunmiIso8583.setFieldConfig(changed);
        SunmiIso8583.setPackLengthSize(0);

        byte[] message = SunmiIso8583.encode(BITMAP, "0200", packer);
        // With a zero prefix size the message starts at the header. Field 41 becomes prefix 02
        // plus the two bytes of "T1", with no fill.
        assertEquals(EXAMPLE.substring(4).replace("5431202020202020", "025431"), hex(message));
        assertEquals("T1", SunmiIso8583.decode(5, message, unpacker).get("41").getDataStr());

        // The table argument overrides the shared table, but the zero prefix size set above still
        // applies.
        message = SunmiIso8583.encode(TABLE, BITMAP, "0200", packer);
        assertEquals(EXAMPLE.substring(4), hex(message));
        assertEquals("T1      ", SunmiIso8583.decode(TABLE, 5, message, unpacker).get("41").getDataStr());
    }

    @Test
    public void missingOrOverlongContentAndShortDataGiveNull() {
        packer.contents.put("2", "62258800123456789012");// 20 digits, LL 19 at most
        assertNull(SunmiIso8583.encode(BITMAP, "0200", packer));
        packer.contents.remove("2");
        assertNull(SunmiIso8583.encode(BITMAP, "0200", packer));

        byte[] message = bytes(EXAMPLE);
        // Every truncation, from empty to one byte short, must give null; together they reach each
        // take call in decode and readField.
        for (int length = 0; length < message.length; length++) {
            assertNull(SunmiIso8583.decode(5, Arrays.copyOf(message, length), unpacker));
        }
    }

    @Test
    public void logsFieldsOnlyWhenDebuggable() {
        SunmiIso8583.setDebuggable(true);
        SunmiIso8583.encode(BITMAP, "0200", packer);
        assertTrue(logged("field 2: 6225880012345678901"));

        // ShadowLog collects android.util.Log calls under Robolectric, and clearing it isolates
        // the second encode.
        ShadowLog.clear();
        SunmiIso8583.setDebuggable(false);
        SunmiIso8583.encode(BITMAP, "0200", packer);
        assertTrue(ShadowLog.getLogs().isEmpty());
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String contents(LinkedHashMap<String, MsgField> fields) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, MsgField> entry : fields.entrySet()) {
            list.add(entry.getKey() + "=" + entry.getValue().getDataStr());
        }
        return list.toString();
    }

    /**
     * Repeats EncodeHelper's conversions, which are package-private in the helper package and
     * cannot be reached from here.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
