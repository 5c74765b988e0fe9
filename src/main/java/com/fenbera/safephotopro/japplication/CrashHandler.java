/*
 * Installs a process-wide uncaught-exception handler. On a crash it shows a toast, gathers package
 * and Build fields into a map, appends the stack traces, posts the text as a form on a background
 * thread, then waits and ends the process. init must run before any crash, because that is where
 * the context and the previous handler are captured; MyApplication.onCreate calls it. deviceInfo
 * is kept across calls, so each crash overwrites the same keys.
 */
package com.fenbera.safephotopro.japplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.LogUtils;
import com.fenbera.safephotopro.jutil.TokenUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was installed before init, kept so a crash this class declines can still
     * reach it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    /**
     * Eagerly created singleton; the private constructor below means getInstance is the only way
     * to obtain it.
     */
    private static CrashHandler instance = new CrashHandler();
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * The pattern writes year, month, day, hour, minute and second, each followed by its Chinese
     * unit character; it is used for the writeTime entry.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    // 私有化构造函数
    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        // The previous default must be read before the replacement on the next line; in the other
        // order, defaultHandler would point back at this object.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so only a null throwable with a
        // prior handler present is passed on; every other case falls into the exit branch.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The 3000 ms pause gives the toast thread and the report thread time to run
                // before the process is ended.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }

            System.exit(1);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // Toast needs a Looper on the calling thread, so this thread prepares one; Looper.loop
        // then blocks and keeps the thread alive until the process exits.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                AppUtils.showToast(context, "很抱歉,程序出现异常,我们将尽快处理.");
                Looper.loop();
            }
        }.start();

        // Device info has to be collected first, because collectCrashInfo reads the deviceInfo map
        // that this call fills.
        collectDeviceInfo(context);

        collectCrashInfo(ex);

        // Finishes every activity that MyApplication is tracking before the process is killed.
        MyApplication.getInstance().onTerminate();
        return true;
    }

    public void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);// 包信息记录在pi
            if (pi != null) {
                // A missing versionName is stored as the literal text "null", so the report always
                // has the key.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                String time = dateFormat.format(new Date());

                // 记录包信息
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
                deviceInfo.put("writeTime", time);
                deviceInfo.put("sdkint",Build.VERSION.SDK_INT+"");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }

        // 记录手机信息
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }

    }

    private String collectCrashInfo(Throwable ex) {
        // Writes one "key=value" line per map entry, in HashMap iteration order, which is
        // unspecified.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Prints the top trace, including its "Caused by" sections, and the loop then prints each
        // cause again in full as its own trace.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();

        sb.append(writer.toString());
        sendCrashReport(sb.toString());

        return null;
    }

    private void sendCrashReport(String error) {
        // The same millisecond value is used as the timestamp field and as the token input, so the
        // two always match.
        final long currentTime = new Date().getTime();
        // The endpoint base is taken from the system property "backend.url" when it is set, and
        // the fixed endpoint name is appended to it.
        final String url = System.getProperty("backend.url", "http://reports.example/") + "XMELog.ashx";
        final Map<String, String> data = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        // Reads the same "pre_calc" preferences and digested key as MyApplication.getPrefsUserId,
        // giving "" when no user is stored.
        String userId = sharedPreferences.getString(AppConstants.userId, "");
        data.put("userid", userId + "");
        data.put("timestamp", currentTime + "");
        data.put("token", TokenUtil.generateToken(currentTime + "", userId));
        data.put("error", error);


        // The network call runs on a new thread; the final url and data are captured so it can use
        // them after this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.addHeader("User-Agent", "android_cxr");
                    List<BasicNameValuePair> mPairs = new ArrayList<>();
                    for (String key : data.keySet()) {
                        // Empty values are left out of the form; with no stored user, for example,
                        // the userid field is not sent at all.
                        if (!TextUtils.isEmpty(data.get(key))) {
                            mPairs.add(new BasicNameValuePair(key, data.get(key)));
                        }
                    }
                    LogUtils.log("url", url);
                    LogUtils.log("请求参数", data.toString());
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mPairs, "utf-8");
                    httpPost.setEntity(entity);

                    HttpParams mParams = new BasicHttpParams();
                    // Only a 10000 ms connection timeout is set on these params.
                    HttpConnectionParams.setConnectionTimeout(mParams, 10000);
                    HttpClient httpClient = new DefaultHttpClient(mParams);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    LogUtils.log("返回码", code + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }
}
