/*
 * Integer codes for ISO 8583 field settings: data format (BCD, binary for bitmaps, ASCII), padding
 * alignment and length encoding; the groups reuse the same values.
 */
package com.sunmi.iso8583;

public class Constant {
    // 数据格式(数据类型)
    // : BCD格式数据
    public static final int SDK_8583_DATA_BCD = 0;
    // : 二进制格式数据，多用于bitmap
    public static final int SDK_8583_DATA_BIT = 1;
    // : ASC格式数据
    public static final int SDK_8583_DATA_ASC = 2;

    // 填充对齐方式
    // : 左对齐
    public static final int SDK_8583_ALIGN_L = 0;
    // : 右对齐
    public static final int SDK_8583_ALIGN_R = 1;

    // 长度类型
    // : BCD编码长度
    public static final int SDK_8583_LEN_BCD = 0;

}
