/*
 * Round-trips a MsgField with every value set through a Parcel, both via CREATOR and
 * readFromParcel, and through Java serialization. Results are compared by toString output, so only
 * what toString shows is checked.
 */
package com.sunmi.iso8583.bean;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MsgFieldTest {

    @Test
    public void keepsEveryValueThroughParcelAndSerialization() throws Exception {
        MsgField field = new MsgField();
        field.setFieldPos(35);
        field.setLengthType(2);
        field.setLengthTypeEncode(1);
        field.setDataType(2);
        field.setAlignType(1);
        field.setFillChar(70);
        field.setDataStr("T1");
        field.setDataLength(7);
        // 0xFF checks that a byte above 127 survives every round trip.
        field.setDataBytes(new byte[]{0x54, 0x31, (byte) 0xFF});

        Parcel parcel = Parcel.obtain();
        field.writeToParcel(parcel, 0);
        // Rewinds so the reader starts at the first value written; the same rewind comes before
        // the second read.
        parcel.setDataPosition(0);
        assertEquals(field.toString(), MsgField.CREATOR.createFromParcel(parcel).toString());
        parcel.setDataPosition(0);
        MsgField read = new MsgField();
        read.readFromParcel(parcel);
        assertEquals(field.toString(), read.toString());
        parcel.recycle();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(field);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(field.toString(), copy.toString());
    }
}
