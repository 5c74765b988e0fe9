package com.fenbera.safephotopro.jutil;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 服务器下发的文件地址以 Base64 传输，这里还原成地址
 */
public class StringDecryptor {

    public static String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
