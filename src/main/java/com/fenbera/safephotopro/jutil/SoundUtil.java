/*
 * Maps key codes to raw sound resource ids for two keypad modes. keyToSoundRes gives codes 0–9 the
 * digit sounds and codes 10–19 the operator sounds, with 15 and 16 keeping the default clear
 * sound. pianoToSoundRes gives codes 0–10 their own piano notes, and codes 11–19 keep the default
 * piano_c. In both methods, any code outside 0–19 returns 0, which is never a valid Android
 * resource id, so callers must check for it before playing.
 */
package com.fenbera.safephotopro.jutil;

import com.fenbera.safephotopro.R;

public class SoundUtil {

    /**
     * Example: keyToSoundRes(17) returns R.raw.equal, keyToSoundRes(16) returns R.raw.clear, and
     * keyToSoundRes(20) returns 0.
     */
    public static int keyToSoundRes(int keyCode) {

        // Starting value that cases 15 and 16 keep, because they only break.
        int resId = R.raw.clear;

        switch (keyCode) {
            case 0:
                resId = R.raw.zero;
                break;
            case 1:
                resId = R.raw.one;
                break;
            case 2:
                resId = R.raw.two;
                break;
            case 3:
                resId = R.raw.three;
                break;
            case 4:
                resId = R.raw.four;
                break;
            case 5:
                resId = R.raw.five;
                break;
            case 6:
                resId = R.raw.six;
                break;
            case 7:
                resId = R.raw.seven;
                break;
            case 8:
                resId = R.raw.eight;
                break;
            case 9:
                resId = R.raw.nine;
                break;
            case 10:
                resId = R.raw.point;
                break;
            case 11:
                resId = R.raw.plus;
                break;
            case 12:
                resId = R.raw.minus;
                break;
            case 13:
                resId = R.raw.multiply;
                break;
            case 14:
                resId = R.raw.divide;
                break;
            case 15: // 沿用清除音效
            case 16:
                break;
            case 17:
                resId = R.raw.equal;
                break;
            case 18:
                resId = R.raw.bracket;
                break;
            case 19:
                resId = R.raw.percent;
                break;
            // Any other code, including a negative one, replaces the fallback with 0.
            default:
                resId = 0;
                break;
        }

        return resId;
    }

    // 根据具体传入的keyCode获取相应的播放资源文件，完成钢琴模式。
    public static int pianoToSoundRes(int keyCode) {
        int resId = R.raw.piano_c;
        switch (keyCode) {
            case 0:
                resId = R.raw.piano_0;
                break;
            case 1:
                resId = R.raw.piano_1;
                break;
            case 2:
                resId = R.raw.piano_2;
                break;
            case 3:
                resId = R.raw.piano_3;
                break;
            case 4:
                resId = R.raw.piano_4;
                break;
            case 5:
                resId = R.raw.piano_5;
                break;
            case 6:
                resId = R.raw.piano_6;
                break;
            case 7:
                resId = R.raw.piano_7;
                break;
            case 8:
                resId = R.raw.piano_8;
                break;
            case 9:
                resId = R.raw.piano_9;
                break;
            case 10:
                resId = R.raw.piano_d;
                break;
            case 11: // 沿用piano_c音效
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                break;
            // This is the only way to get 0. Codes 11 through 19 end at the bare break above and
            // keep piano_c.
            default:
                resId = 0;
                break;
        }
        return resId;
    }


}
