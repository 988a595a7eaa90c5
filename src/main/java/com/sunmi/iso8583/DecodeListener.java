package com.sunmi.iso8583;

/**
 * Des   : 解包回调接听
 */
public interface DecodeListener {
    /**
     * Passed through unchanged by SunmiIso8583.decode to DecodeHelper.decode.
     */
    void onHeader(byte[] bheader);// 报文头

    void onMessageType(String msgId);// 消息类型id

    void onBitmap(String bitmapStr);// 位图

    void onMac(byte[] macData, byte[] octets);//Mac校验
}
