/*
 * Callbacks the packer calls to get the message header, a MAC over given bytes, and the filled
 * field map.
 */
package com.sunmi.iso8583;

import com.sunmi.iso8583.bean.MsgField;

import java.util.LinkedHashMap;

/**
 * Des   : 打包接口
 */
public interface EncodeInterface {

    public String getHeader();// 返回8583头标识

    public String calcMac(byte[] macData);// 计算mac

    public LinkedHashMap<String, MsgField> fillFieldData(LinkedHashMap<String, MsgField> allfields);// 填充需要的field字段
}
