/*
 * Holds one ISO 8583 field: its position, length type and length encoding, data type, padding
 * rules, and its value as text and as bytes. It can be passed as Serializable or Parcelable. The
 * Parcel write path, the read path and the Parcel constructor all use the same field order.
 */
package com.sunmi.iso8583.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

public class MsgField implements Serializable, Parcelable {

    private int fieldPos;             // 字段位置
    private int lengthType;           // 字段长度类型
    private int lengthTypeEncode;           // 字段长度类型编码器
    private int dataType;             // 数据类型
    private int dataLength;           // 数据长度
    private byte[] dataBytes;         // 数据内容
    private String dataStr;           // 数据内容

    private int alignType;            // 填充对齐方式
    private int fillChar;             // 填充字符

    public MsgField(int dataLength, String dataStr) {
        this.dataLength = dataLength;
        this.dataStr = dataStr;
    }

    /**
     * lengthType is still 0 at this point, so dataLength is not derived and stays 0; for example,
     * new MsgField("1234") keeps dataLength 0.
     */
    public MsgField(String dataStr) {
        setDataStr(dataStr);
    }

    public MsgField() {
    }

    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    public void setFillChar(int fillChar) {
        this.fillChar = fillChar;
    }

    public int getAlignType() {
        return alignType;
    }

    public int getFillChar() {
        return fillChar;
    }

    public void setFieldPos(int fieldPos) {
        this.fieldPos = fieldPos;
    }


    public void setLengthType(int lengthType) {
        this.lengthType = lengthType;
    }

    public void setLengthTypeEncode(int lengthTypeEncode) {
        this.lengthTypeEncode = lengthTypeEncode;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this field; a null
     * argument throws NullPointerException when its length is read.
     */
    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = new byte[dataBytes.length];
        System.arraycopy(dataBytes, 0, this.dataBytes, 0, dataBytes.length);
    }

    /**
     * dataLength follows the string only when lengthType is already above 0, so set the length
     * type first: after setLengthType(2), setDataStr("1234") sets dataLength to 4, while the
     * reverse order leaves the earlier length. A null string with lengthType above 0 throws
     * NullPointerException.
     */
    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;//变长字段按字符串长度自动计算dataLength
        if (lengthType > 0) {
            setDataLength(dataStr.length());
        }

    }


    public int getFieldPos() {
        return fieldPos;
    }

    public int getLengthType() {
        return lengthType;
    }

    public int getLengthTypeEncode() {
        return lengthTypeEncode;
    }

    /**
     * A fresh object returns 0 here, the same value as Constant.SDK_8583_DATA_BCD, until
     * setDataType is called.
     */
    public int getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to the returned array change this
     * field.
     */
    public byte[] getDataBytes() {
        return dataBytes;
    }

    public String getDataStr() {
        return dataStr;
    }


    @Override
    public String toString() {
        return "MsgField{" +
                "fieldPos=" + fieldPos +
                ", lengthType=" + lengthType +
                ", lengthTypeEncode=" + lengthTypeEncode +
                ", dataType=" + dataType +
                ", alignType=" + alignType +
                ", fillChar=" + fillChar +
                ", dataLength=" + dataLength +
                ", dataStr='" + dataStr + '\'' +
                ", dataBytes=" + Arrays.toString(dataBytes) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel and the Parcel constructor exactly, because
        // Parcel values are read back by position.
        dest.writeInt(this.fieldPos);
        dest.writeInt(this.lengthType);
        dest.writeInt(this.lengthTypeEncode);
        dest.writeInt(this.dataType);
        dest.writeInt(this.alignType);
        dest.writeInt(this.fillChar);
        dest.writeInt(this.dataLength);
        dest.writeString(this.dataStr);
        dest.writeByteArray(this.dataBytes);
    }

    /**
     * Refills this existing object from a Parcel, reading in the same order that writeToParcel
     * wrote.
     */
    public void readFromParcel(Parcel source) {
        this.fieldPos = source.readInt();
        this.lengthType = source.readInt();
        this.lengthTypeEncode = source.readInt();
        this.dataType = source.readInt();
        this.alignType = source.readInt();
        this.fillChar = source.readInt();
        this.dataLength = source.readInt();
        this.dataStr = source.readString();
        this.dataBytes = source.createByteArray();
    }

    protected MsgField(Parcel in) {
        this.fieldPos = in.readInt();
        this.lengthType = in.readInt();
        this.lengthTypeEncode = in.readInt();
        this.dataType = in.readInt();
        this.alignType = in.readInt();
        this.fillChar = in.readInt();
        this.dataLength = in.readInt();
        this.dataStr = in.readString();
        this.dataBytes = in.createByteArray();
    }

    /**
     * Lets Android rebuild MsgField instances from a Parcel through the protected constructor.
     */
    public static final Creator<MsgField> CREATOR = new Creator<MsgField>() {
        @Override
        public MsgField createFromParcel(Parcel source) {
            return new MsgField(source);
        }

        @Override
        public MsgField[] newArray(int size) {
            return new MsgField[size];
        }
    };
}
