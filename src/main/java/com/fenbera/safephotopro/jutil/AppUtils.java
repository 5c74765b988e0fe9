/*
 * Static helpers shared by the app's screens, each working on its own from a Context or plain
 * values. They cover screen size and density, progress and alert dialogs, a shared toast, package
 * version lookup, the soft keyboard, locale and network checks, number, duration and URL
 * formatting, recursive file deletion that also drops MediaStore image rows, component toggling
 * and color parsing. The few links between them: showProgressDialog and createAlertBuilder choose
 * a dialog theme by API level in the same way. formatNumber and getUnitSuffix branch on
 * getLanguage2. The two toast methods reuse one static Toast.
 */
package com.fenbera.safephotopro.jutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenbera.safephotopro.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public final class AppUtils {
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates. For example, 10 dp
     * at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public static int dpToPx(Context context, float densityPixels) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (densityPixels * scale + 0.5f);
    }

    /**
     * 显示等待框
     */
    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog progressDialog = null;

        // API 21 and above use the platform Material light alert theme. Older versions pass the
        // numeric theme 3 as it is.
        if (Build.VERSION.SDK_INT >= 21)
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            progressDialog = new ProgressDialog(context, 3);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(message);
        // The cancelable flag only decides whether a touch outside the dialog closes it. Back-key
        // cancelling is left at the dialog default.
        progressDialog.setCanceledOnTouchOutside(cancelable);
        // The dialog is already showing when it is returned, so the caller only has to close it
        // later with dismissDialog or dismissDialogSafely.
        progressDialog.show();

        return progressDialog;
    }

    /**
     * 创建彩色进度框
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.show();
        // The content view is set after show() because an AlertDialog installs its own layout
        // while it is first shown, and that would replace a view set earlier.
        alertDialog.setContentView(R.layout.loading_process_dialog_color);
        // Not cancelable, so neither the back key nor an outside touch closes it; the caller must
        // dismiss it.
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    /**
     * 关闭等待框
     */
    public static Dialog dismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
            // Nulling the parameter only clears the local copy. The caller clears its own field by
            // assigning the returned null back, as in dlg = AppUtils.dismissDialog(dlg).
            dialog = null;
        }
        return dialog;
    }

    /**
     * 关闭等待框
     */
    public static void dismissDialogSafely(Dialog dialog, Activity context) {
        // Does nothing for a null dialog, a null activity or an activity that is finishing, so no
        // dismiss is sent to a window that is going away.
        if (dialog != null && context != null && !context.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * One Toast for the whole process, created on the first call with that caller's context and
     * reused afterwards.
     */
    private static Toast toast = null;

    public static void showToast(Context context, String message) {
        // Reusing the toast and only swapping its text makes rapid calls update one visible toast
        // instead of queuing one toast per message.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void showToastResource(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
        } else {
            toast.setText(context.getResources().getString(resId));
        }
        toast.show();
    }

    public static int getVersionCode(Context context) {
        // Stays -1 when the package manager cannot find this package.
        int versionCode = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Stays an empty string when the package lookup fails.
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void showKeyboard(final EditText view) {
        // Each call starts a new Timer that waits 200 ms and then asks for the keyboard, giving
        // the view time to take focus. The task runs on the Timer's own background thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
            }
        }, 200);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Activity activity) {
        // Only acts when some view has focus, because its window token is what the keyboard is
        // hidden from. HIDE_NOT_ALWAYS leaves a keyboard that was forced open with SHOW_FORCED.
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isSdCardMounted() {
        // True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static String getLanguage2(Context context) {
        Locale locale;

        // From API 24 the configuration holds a list of locales and the first one is used; older
        // versions have a single locale field.
        if (Build.VERSION.SDK_INT >= 24)
            locale = context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = context.getResources().getConfiguration().locale;

        // Returns only the language part, so every Chinese locale yields "zh" whatever its region.
        return locale.getLanguage();
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        AlertDialog.Builder alertBuilder = null;

        // Uses the same theme choice as showProgressDialog so alerts and progress dialogs look
        // alike.
        if (Build.VERSION.SDK_INT >= 21)
            alertBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertBuilder = new AlertDialog.Builder(context, 3);
        return alertBuilder;
    }

    /**
     * 每三位一组格式化金额（分组目前未启用，原样返回）
     */
    public static String formatNumber(Context context, String originalNum) {
        boolean showUnit = false;
        if (getLanguage2(context).equals("zh"))
            showUnit = false;

        if (showUnit) {
            String num = originalNum;
            String dec = "";

            int dotIndex = num.lastIndexOf(".");
            if (dotIndex != -1) {
                num = originalNum.substring(0, dotIndex);
                dec = originalNum.substring(dotIndex);
            }

            DecimalFormat myformat = new DecimalFormat();
            myformat.applyPattern("###,###");
            num = myformat.format(Double.parseDouble(num)) + dec;

            originalNum = num;
        }

        return originalNum;
    }

    /**
     * 获取金额单位后缀
     */
    public static String getUnitSuffix(Context context, String num) {
        String unitSuffix = "";
        boolean showUnit = false;

        // The suffix is only produced when the language is "zh"; for any other language the result
        // is "".
        if (getLanguage2(context).equals("zh"))
            showUnit = true;

        if (showUnit) {
            // Negative numbers get no suffix. pos is the count of characters before the decimal
            // point, or the whole length when there is none.
            if (!num.startsWith("-")) {
                int dotIndex = num.lastIndexOf(".");
                int pos = dotIndex == -1 ? num.length() : dotIndex;
                // For example, "123456.78" has its dot at index 6, so it gets the hundred_thousand
                // string in parentheses. "999" (pos 3) or anything over 12 integer digits gets "".
                if (pos == 5)
                    unitSuffix = "(" + context.getResources().getString(R.string.ten_thousand) + ")";
                else if (pos == 6)
                    unitSuffix = "(" + context.getResources().getString(R.string.hundred_thousand) + ")";
                else if (pos == 7)
                    unitSuffix = "(" + context.getResources().getString(R.string.million) + ")";
                else if (pos == 8)
                    unitSuffix = "(" + context.getResources().getString(R.string.ten_million) + ")";
                else if (pos == 9)
                    unitSuffix = "(" + context.getResources().getString(R.string.hundred_million) + ")";
                else if (pos == 10)
                    unitSuffix = "(" + context.getResources().getString(R.string.billion) + ")";
                else if (pos == 11)
                    unitSuffix = "(" + context.getResources().getString(R.string.ten_billion) + ")";
                else if (pos == 12)
                    unitSuffix = "(" + context.getResources().getString(R.string.hundred_billion) + ")";
            }
        }
        return unitSuffix;
    }

    public static String formatDouble(double num) {
        // Rounds to two decimals: 3.456 becomes 345.6, rounds to 346, then divides to 3.46.
        num = Math.round(num * 100) / 100D;
        // A whole result is printed without a decimal part, so 2.0 becomes "2" while 2.5 stays
        // "2.5".
        if (Math.round(num) - num == 0) {
            return String.valueOf((long) num);
        }
        return String.valueOf(num);
    }

    public static String normalizeUrl(String urlIn) {
        String urlOut = null;
        if (urlIn == null) {
            urlOut = null;
        } else {
            // When "DD.320" appears, only its "320" is removed, giving "DD.". Otherwise every
            // "/320" in the URL is removed. A null input returns null.
            if (urlIn.contains("DD.320")) {
                urlOut = urlIn.replace("DD.320", "DD.");
            } else {
                urlOut = urlIn.replace("/320", "");
            }
        }
        return urlOut;
    }

    /**
     * date format xx:xx:xx
     *
     * @param duration the seconds
     */
    public static String formatDuration(int duration) {
        return formatDuration(duration, false);
    }

    /**
     * date format xx:xx:xx
     *
     * @param duration the seconds
     */
    public static String formatDuration(int duration, boolean forceHour) {
        String finalStr = "";
        int hour = 0;
        int second = 0;
        // duration / 60 gives whole minutes, despite the variable name.
        hour = duration / 60;

        // At 60 minutes or more, the hours and the remaining minutes are both printed. For
        // example, 3725 s gives 62 minutes, so "01:" + "02:", and 3725 % 60 = 5 finishes it as
        // "01:02:05".
        if (hour >= 60) {
            int tempHour = hour / 60;
            String str = "" + (tempHour < 10 ? "0" + tempHour : tempHour);
            finalStr = str + ":";
            str = "" + ((hour % 60) < 10 ? "0" + (hour % 60) : (hour % 60));
            finalStr = finalStr + str + ":";
        } else {
            String str = "";
            // Under an hour the result is mm:ss, so 125 s gives "02:05". forceHour adds the "00:"
            // prefix, giving "00:02:05".
            if (forceHour)
                str = str + "00:";
            str = str + (hour < 10 ? "0" + hour : hour);
            finalStr = str + ":";
        }
        second = duration % 60;
        finalStr = finalStr + (second < 10 ? "0" + second : second);
        return finalStr;
    }

    /**
     * 生成随机串
     */
    public static String generateNonce() {
        // Builds the current time in milliseconds followed by six random digits, each from 1 to 9,
        // since Math.random() * 9 + 1 lies in [1, 10) before the cast.
        String nonce = new Date().getTime() + "";
        for (int j = 0; j < 6; j++) {
            nonce += (int) (Math.random() * 9 + 1);
        }

        // The returned value is whatever DigestUtil.digest produces for that string.
        nonce = DigestUtil.digest(nonce);
        return nonce;
    }

    public static void deleteRecursively(File file, Context context) {
        // Returns quietly for null or nonexistent paths.
        if (file == null || !file.exists())
            return;

        String filePath = file.getAbsolutePath();
        String[] selectionArgs = new String[]{filePath};

        if (file.isFile()) {
            file.delete();
            // After deleting the file, removes MediaStore image rows whose DATA column matches
            // this absolute path, so the gallery index drops the entry.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs);

        } else if (file.isDirectory()) {
            File[] files = file.listFiles();

            // listFiles returns null when the directory cannot be read. That case is treated like
            // an empty directory, and the directory is deleted directly.
            if (files == null || files.length == 0) {
                file.delete();
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs);

            } else {
                // Children are removed first so the directory is empty when it is deleted. Each
                // level also issues its own MediaStore delete for its own path.
                for (File f : files)
                    deleteRecursively(f, context);

                file.delete();
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + " LIKE ?", selectionArgs);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network gives false.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // Reports isAvailable, not isConnected, of the active network.
                return activeNetInfo.isAvailable();
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only when the current active network is Wi-Fi, not merely when Wi-Fi is on.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 去掉服务器产生的后缀
     */
    public static String trimUrlSuffix(String url) {
        int lastIndex = url.lastIndexOf("_");
        if (lastIndex >= 0) {
            // The part after the last "_" is only trimmed when it has at least 32 characters. Then
            // characters 16 to 31 are cut out, or 19 to 34 when the URL contains "DD.320". For
            // example, a 40-character part keeps its first 16 and last 8 characters.
            String suffix = url.substring(lastIndex + 1);

            if (suffix.length() >= 32) {
                if (url.contains("DD.320"))
                    suffix = suffix.substring(0, 19) + suffix.substring(35);
                else
                    suffix = suffix.substring(0, 16) + suffix.substring(32);

                // The "_" itself is dropped while the trimmed part is re-attached.
                url = url.substring(0, lastIndex) + suffix;
            }
            // The query is stripped only inside this branch, so a URL with no "_" keeps its "?"
            // part.
            lastIndex = url.lastIndexOf("?");
            if (lastIndex >= 0) {
                // "?" after filename
                url = url.substring(0, lastIndex);
            }
        }

        return url;
    }

    /**
     * 显示无网络提示框
     */
    public static void showNoNetworkDialog(Context context) {
        AlertDialog.Builder builder = createAlertBuilder(context);
        // Not cancelable, so only the confirm button closes the dialog.
        builder.setMessage(R.string.dialog_no_network)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false);
        builder.create().show();
    }

    /**
     * 启动组件
     */
    public static void enableComponent(Context context, ComponentName componentName) {
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * 禁用组件
     */
    public static void disableComponent(Context context, ComponentName componentName) {
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static int parseColor(String color) {
        // Returned whenever the string is empty or fails to parse.
        int intColor = 0xFFFFFF;
        if (!TextUtils.isEmpty(color)) {
            // remove '#'
            try {
                // A leading '#' is optional.
                if (color.charAt(0) == '#') {
                    color = color.substring(1);
                }

                // Parses the rest as hex, such as "1A2B3C". Eight-digit values above 7FFFFFFF
                // overflow int parsing and throw, which leads to the default.
                intColor = Integer.parseInt(color, 16);
                // Rebuilding through Color.rgb forces alpha to 255, so 0x1A2B3C becomes
                // 0xFF1A2B3C.
                intColor = Color.rgb(Color.red(intColor), Color.green(intColor),
                        Color.blue(intColor));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intColor;
    }

}
