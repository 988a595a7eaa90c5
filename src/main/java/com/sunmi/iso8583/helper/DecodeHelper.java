/*
 * Parses a received ISO 8583 message. decode skips the length prefix, then gives the header,
 * message type and bitmap to the listener in that order. It then reads each field whose bit is
 * set, in ascending number, through readField, which uses the same table rows that newField builds
 * for encoding. take returns null on any short read. The buffer position is the only state carried
 * between steps, so fields must be read in wire order.
 */
package com.sunmi.iso8583.helper;

import com.sunmi.iso8583.Constant;
import com.sunmi.iso8583.DecodeListener;
import com.sunmi.iso8583.FieldConfig;
import com.sunmi.iso8583.bean.MsgField;
import com.sunmi.iso8583.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Des   : 8583解包
 */
public class DecodeHelper {

    /**
     * Returns the fields keyed by their number, or null when data ends too soon.
     */
    public static LinkedHashMap<String, MsgField> decode(int[][] fieldConfig, int headerLength, byte[] data, DecodeListener listener) {
        if (data.length < FieldConfig.PACK_LENGTH_SIZE + headerLength) {
            LogUtil.e("data ends in the header");
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The length prefix is only stepped over; how far the message reaches comes from
        // data.length.
        buffer.position(FieldConfig.PACK_LENGTH_SIZE);
        listener.onHeader(take(buffer, headerLength));
        // The MAC covers everything from the message type onward, so this offset is taken before
        // the type is read.
        int macStart = buffer.position();
        MsgField type = readField(buffer, fieldConfig, 0);
        if (type == null) {
            return null;
        }
        listener.onMessageType(type.getDataStr());
        // The top bit of the first bitmap byte flags a second bitmap. get(index) peeks without
        // moving the position. For example, 0x70 gives 8 bytes and 0xA0 gives 16.
        boolean secondary = buffer.hasRemaining() && (buffer.get(buffer.position()) & 0x80) != 0;// 副位图
        byte[] bitmap = take(buffer, secondary ? 16 : 8);
        if (bitmap == null) {
            LogUtil.e("data ends in the bitmap");
            return null;
        }
        listener.onBitmap(EncodeHelper.bytesToHex(bitmap));

        // The last bit, 64 or 128, is the MAC field; bit 1 is the bitmap flag, not a field.
        int macPos = bitmap.length * 8;
        LinkedHashMap<String, MsgField> fields = new LinkedHashMap<>();
        for (int pos = 2; pos <= macPos; pos++) {
            if (!EncodeHelper.isBitSet(bitmap, pos)) {
                continue;
            }
            int end = buffer.position();
            MsgField field = readField(buffer, fieldConfig, pos);
            if (field == null) {
                return null;
            }
            if (pos == macPos) {
                listener.onMac(Arrays.copyOfRange(data, macStart, end), field.getDataBytes());
            }
            fields.put(String.valueOf(pos), field);
        }
        return fields;
    }

    private static MsgField readField(ByteBuffer buffer, int[][] fieldConfig, int pos) {
        MsgField field = EncodeHelper.newField(fieldConfig, pos);
        int length = field.getDataLength();
        if (field.getLengthType() > 0) {
            // A prefix holds two decimal digits per byte, so LL takes 1 byte and LLL takes 2. Byte
            // 0x19 reads as 19, and a non-digit nibble makes parseInt throw.
            byte[] prefix = take(buffer, (field.getLengthType() + 1) / 2);
            if (prefix == null) {
                LogUtil.e("data ends in the length of field " + pos);
                return null;
            }
            length = Integer.parseInt(EncodeHelper.bytesToHex(prefix));
        }
        boolean bcd = field.getDataType() == Constant.SDK_8583_DATA_BCD;
        // BCD packs two digits per byte, so 19 digits need 10 bytes; the other types count bytes.
        byte[] bytes = take(buffer, bcd ? (length + 1) / 2 : length);
        if (bytes == null) {
            LogUtil.e("data ends in field " + pos);
            return null;
        }
        String str = EncodeHelper.bytesToHex(bytes);
        if (field.getDataType() == Constant.SDK_8583_DATA_ASC) {
            str = new String(bytes);
        } else if (bcd && length % 2 == 1) {// 去掉补位的半字节
            // Right-aligned values were filled on the left, so the first nibble is dropped: "0051"
            // with length 3 gives "051". Otherwise "...901F" keeps its first 19 digits.
            str = field.getAlignType() == Constant.SDK_8583_ALIGN_R ? str.substring(1) : str.substring(0, length);
        }
        LogUtil.d("field " + pos + ": " + str);
        field.setDataStr(str);
        field.setDataLength(length);
        field.setDataBytes(bytes);
        return field;
    }

    private static byte[] take(ByteBuffer buffer, int count) {
        // On a short buffer this returns null and leaves the position where it was.
        if (buffer.remaining() < count) {
            return null;
        }
        byte[] bytes = new byte[count];
        buffer.get(bytes);
        return bytes;
    }
}
