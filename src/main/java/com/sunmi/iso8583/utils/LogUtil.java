/*
 * Writes Android log output under the tag Iso8583, gated by one static flag that is shared by
 * every caller and stays off until setDebuggable(true).
 */
package com.sunmi.iso8583.utils;

import android.util.Log;

/**
 * Des   : 日志输出，默认关闭
 */
public class LogUtil {
    private static final String TAG = "Iso8583";
    private static boolean isDebuggable = false;

    public static void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public static void d(String msg) {
        if (isDebuggable) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebuggable) {
            Log.e(TAG, msg);
        }
    }
}
