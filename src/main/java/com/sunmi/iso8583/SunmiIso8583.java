/*
 * Static entry point for packing and unpacking ISO 8583 messages. Encoding goes to EncodeHelper
 * and decoding goes to DecodeHelper. Each call uses either a field table passed in or the shared
 * table held in FieldConfig. The four encode and decode methods are synchronized on the class, so
 * only one of them runs at a time.
 */
package com.sunmi.iso8583;

import com.sunmi.iso8583.bean.MsgField;
import com.sunmi.iso8583.helper.DecodeHelper;
import com.sunmi.iso8583.helper.EncodeHelper;
import com.sunmi.iso8583.utils.LogUtil;

import java.util.LinkedHashMap;

/**
 * Des   : 8583打解包
 */
public class SunmiIso8583 {

    public static void setDebuggable(boolean isDebuggable) {
        LogUtil.setDebuggable(isDebuggable);
    }

    /**
     * Replaces the shared table that the encode and decode overloads without a fieldConfig
     * argument read, so set it before calling those.
     */
    public static void setFieldConfig(int[][] fieldConfig) {
        FieldConfig.FIELD_TYPE_CONFIG = fieldConfig;
    }

    public static void setPackLengthSize(int packLengthSize) {
        FieldConfig.PACK_LENGTH_SIZE = packLengthSize;
    }

    public synchronized static byte[] encode(int[][] fieldConfig, String bitmap, String msgType, EncodeInterface encodeInterface) {
        return EncodeHelper.encode(fieldConfig, bitmap, msgType, encodeInterface);//打包
    }

    public synchronized static byte[] encode(String bitmap, String msgType, EncodeInterface encodeInterface) {
        return EncodeHelper.encode(FieldConfig.FIELD_TYPE_CONFIG, bitmap, msgType, encodeInterface);//打包
    }

    public synchronized static LinkedHashMap<String, MsgField> decode(int[][] fieldConfig, int headerLength, byte[] data, DecodeListener listener) {
        return DecodeHelper.decode(fieldConfig, headerLength, data, listener);
    }

    public synchronized static LinkedHashMap<String, MsgField> decode(int headerLength, byte[] data, DecodeListener listener) {
        return DecodeHelper.decode(FieldConfig.FIELD_TYPE_CONFIG, headerLength, data, listener);
    }

}
