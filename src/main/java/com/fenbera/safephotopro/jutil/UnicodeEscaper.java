/*
 * Deletes every backslash, then rewrites each UTF-16 surrogate half as a literal lowercase
 * backslash-u hex escape.
 */
package com.fenbera.safephotopro.jutil;

import android.annotation.SuppressLint;

/**
 * 替换 unicode 代理字
 */
@SuppressLint("DefaultLocale")
public class UnicodeEscaper {

  /**
   * True when c exceeds 0xFF.
   */
  public static boolean isNonAsciiChar(char c) {
    return (c & 0xff) != c;
  }

  public static String escapeSurrogates(String text) {
    StringBuffer sbuf = new StringBuffer();
    // Runs first, so the only backslashes in the result come from escapes.
    text = text.replace("\\", "");
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if (c >= '\ud800' && c <= '\udfff') {
        if (isNonAsciiChar(c)) {
          sbuf.append("\\u" + Integer.toHexString(c));
        } else {
          sbuf.append(c);
        }
      } else {
        sbuf.append(c);
      }
    }
    return sbuf.toString();
  }

}
