/*
 * Holds app-wide preference keys, flags and storage paths. The password and user-identity keys are
 * passed through DigestUtil.digest once, when the class loads, so every read and write must use
 * these fields and not the raw strings. Several fields call MyApplication.getInstance() during
 * static initialization, so this class must not be touched before MyApplication.onCreate has set
 * that instance. The two booleans are mutable flags shared by the whole process.
 */
package com.fenbera.safephotopro.japplication;

import android.os.Environment;

import com.fenbera.safephotopro.jutil.DigestUtil;

public class AppConstants {

    public final static String localPwd = DigestUtil.digest("local_pwd");
    public final static String localFakePwd = DigestUtil.digest("local_fake_pwd");

    public final static String userVip = DigestUtil.digest("uservip");
    public final static String userId = DigestUtil.digest("userid");
    public final static String userIdTrue = DigestUtil.digest("userid_true");
    public final static String userIdFake = DigestUtil.digest("userid_fake");

    /**
     * The user id is read only once, at class load, so this key does not change if the stored id
     * changes later in the same process; a stored id of "42" gives "space_type42" and no stored id
     * gives "space_type".
     */
    public final static String spaceType = "space_type" + MyApplication.getInstance().getPrefsUserId();

    public static String uploadTokenPicKey = "key_uptokenpic";
    public static String uploadTokenVideoKey = "key_uptokenvideo";
    public static String uploadTokenIdKey = "key_uptokenid";
    public static String firstStartKey = "key_first_start";
    public static String vipExpireKey = "key_vip_expire";
    public static String wxAppIdKey = "key_wx_app_id";

    public static boolean isVipDialogShown = false;
    public static boolean isAppLocked = false;

    /**
     * appDir is on shared external storage, while the four dirs below sit under the app-specific
     * external files directory, and captureDir is nested inside imageDir.
     */
    public final static String appDir = Environment.getExternalStorageDirectory() + "/MingSafe/";
    public final static String imageDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/";
    public final static String videoDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Video/";
    public final static String recordDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Record/";
    public final static String captureDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/Captrue/";

}
