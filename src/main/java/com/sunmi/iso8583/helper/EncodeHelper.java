/*
 * Builds an ISO 8583 message from a hex bitmap. encode makes a blank field from the table for each
 * set bit and lets the caller fill in the contents. It then writes the message type, the bitmap
 * and each field through packField, asking the caller for the MAC just before the last field. The
 * header and a big-endian length prefix go in front at the end, because the length covers both of
 * them. newField, isBitSet and the hex converters are package-level, so the decoder works with the
 * same rows and the same bit order.
 */
package com.sunmi.iso8583.helper;

import com.sunmi.iso8583.Constant;
import com.sunmi.iso8583.EncodeInterface;
import com.sunmi.iso8583.FieldConfig;
import com.sunmi.iso8583.bean.MsgField;
import com.sunmi.iso8583.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

/**
 * Des   : 8583打包
 */
public class EncodeHelper {

    /**
     * Returns the whole message, length prefix first, or null when a field has no content or too much.
     */
    public static byte[] encode(int[][] fieldConfig, String bitmap, String msgType, EncodeInterface encodeInterface) {
        byte[] bitmapBytes = hexToBytes(bitmap);
        // The string's length alone picks 64 or 128. Bit 1 is written exactly as the caller gave
        // it.
        int macPos = bitmapBytes.length * 8;// 64或128位为MAC
        LinkedHashMap<String, MsgField> fields = new LinkedHashMap<>();
        for (int pos = 2; pos <= macPos; pos++) {
            if (isBitSet(bitmapBytes, pos)) {
                fields.put(String.valueOf(pos), newField(fieldConfig, pos));
            }
        }
        // The map returned here is the one packed, in its iteration order. A field still holding
        // null content makes encode return null.
        fields = encodeInterface.fillFieldData(fields);

        ByteArrayOutputStream body = new ByteArrayOutputStream();// 消息类型起，不含报文头
        MsgField type = newField(fieldConfig, 0);
        type.setDataStr(msgType);
        // Column 2 of a row is the field's maximum length, which packField enforces.
        byte[] bytes = packField(type, fieldConfig[0][2]);
        if (bytes == null) {
            return null;
        }
        body.write(bytes, 0, bytes.length);
        body.write(bitmapBytes, 0, bitmapBytes.length);
        for (MsgField field : fields.values()) {
            int pos = field.getFieldPos();
            if (pos == macPos) {
                // The MAC input is the body so far: message type, bitmap and every earlier field,
                // without the header or the prefix.
                field.setDataStr(encodeInterface.calcMac(body.toByteArray()));
            }
            bytes = packField(field, fieldConfig[pos][2]);
            if (bytes == null) {
                return null;
            }
            body.write(bytes, 0, bytes.length);
        }

        byte[] header = hexToBytes(encodeInterface.getHeader());
        // The prefix counts the header and body but not itself. For example, 5 + 66 = 71 is
        // written as 00 47 with two prefix bytes, and nothing is written when the size is zero.
        int length = header.length + body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = FieldConfig.PACK_LENGTH_SIZE - 1; i >= 0; i--) {
            // write keeps only the low 8 bits, so a length too large for the prefix loses its high
            // bytes.
            out.write(length >> (8 * i));// 大端长度
        }
        out.write(header, 0, header.length);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /**
     * A field's bytes: the BCD length prefix when variable, then the content filled to its length.
     */
    private static byte[] packField(MsgField field, int maxLength) {
        int pos = field.getFieldPos();
        String str = field.getDataStr();
        if (str == null) {
            LogUtil.e("field " + pos + " has no content");
            return null;
        }
        String hex = str;// BCD与BIT本身即十六进制串
        // For BCD the fill character goes straight into the hex string, so it must be a hex digit
        // such as 'F' or '0', or hexToBytes throws.
        String fill = String.valueOf((char) field.getFillChar());
        int unit = 1;// 每个长度单位的十六进制位数
        // ASC text becomes the hex of its bytes in the default charset, and other non-BCD content
        // is taken as hex already. Both count their length in bytes of two hex digits and fill
        // with the fill byte in hex.
        if (field.getDataType() != Constant.SDK_8583_DATA_BCD) {
            if (field.getDataType() == Constant.SDK_8583_DATA_ASC) {
                hex = bytesToHex(str.getBytes());
            }
            fill = bytesToHex(new byte[]{(byte) field.getFillChar()});
            unit = 2;
        }
        int length = hex.length() / unit;
        if (length > maxLength) {
            LogUtil.e("field " + pos + " is " + length + " long, over " + maxLength);
            return null;
        }
        LogUtil.d("field " + pos + ": " + str);
        // Fixed fields fill to their configured length, while variable ones fill only to an even
        // digit count. "T1" in fixed 8 becomes 5431 followed by six 20 bytes, and 19 BCD digits
        // gain one fill nibble to give "...901F".
        int digits = field.getLengthType() == 0 ? field.getDataLength() * unit : hex.length();
        hex = pad(hex, digits + digits % 2, fill, field.getAlignType() == Constant.SDK_8583_ALIGN_R);
        if (field.getLengthType() > 0) {
            // The prefix is the decimal length padded with zeros to an even digit count: 19 stays
            // 19, and 11 under LLL becomes 0011.
            hex = pad(String.valueOf(length), field.getLengthType() + field.getLengthType() % 2, "0", true) + hex;
        }
        return hexToBytes(hex);
    }

    private static String pad(String str, int length, String fill, boolean onLeft) {
        StringBuilder sb = new StringBuilder(str);
        // Whole fill strings are added until the length is reached. Callers pass even targets, so
        // the two-digit fills land exactly.
        while (sb.length() < length) {
            if (onLeft) {
                sb.insert(0, fill);
            } else {
                sb.append(fill);
            }
        }
        return sb.toString();
    }

    /**
     * A field at pos with its FieldConfig row values; lengthType is set before any content.
     */
    static MsgField newField(int[][] fieldConfig, int pos) {
        // The row index is the field number, with row 0 the message type. The columns are length
        // type, length encoding, length, data type, alignment and fill character.
        int[] row = fieldConfig[pos];
        MsgField field = new MsgField();
        field.setFieldPos(pos);
        field.setLengthType(row[0]);
        field.setLengthTypeEncode(row[1]);
        field.setDataLength(row[2]);
        field.setDataType(row[3]);
        field.setAlignType(row[4]);
        field.setFillChar(row[5]);
        return field;
    }

    static boolean isBitSet(byte[] bitmap, int pos) {
        // Bit 1 is the top bit of byte 0, so pos 41 tests byte 5 with mask 0x80 and pos 55 tests
        // byte 6 with mask 0x02.
        return (bitmap[(pos - 1) / 8] & (0x80 >> ((pos - 1) % 8))) != 0;
    }

    static byte[] hexToBytes(String hex) {
        // An odd-length string loses its last digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
