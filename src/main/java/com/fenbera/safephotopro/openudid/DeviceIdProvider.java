package com.fenbera.safephotopro.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbera.safephotopro.japplication.MyApplication;

import java.util.UUID;

public class DeviceIdProvider {

    private static String deviceId;

    /**
     * 读取或生成本机的设备号，保存后不再改变
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        deviceId = prefs.getString("openudid", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openudid", deviceId).commit();
        }
    }

    public static String getDeviceId() {
        if (deviceId == null) {
            init(MyApplication.getInstance());
        }
        return deviceId;
    }
}
