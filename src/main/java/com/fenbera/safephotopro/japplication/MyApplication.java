/*
 * Application entry point. onCreate sets the static instance, installs the crash handler,
 * configures OkGo with a shared User-Agent header, and registers a Glide loader for GlideUrl.
 * Activities that register themselves are tracked so onTerminate can finish them all. getInstance
 * returns null until onCreate has run, and AppConstants' static fields depend on it.
 */
package com.fenbera.safephotopro.japplication;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.fenbera.safephotopro.jutil.CachedModelLoader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {

    private static MyApplication instance;

    /**
     * Activities stay here until removeActivity is called; adding the same activity twice stores
     * it twice, and each remove drops one occurrence.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the crash handler is installed and before anything that might load
        // AppConstants, whose static fields call getInstance.
        instance = this;

        CrashHandler.getInstance().init(getApplicationContext());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpHeaders headers = new HttpHeaders();
        headers.put("User-Agent", "android_cxr");
        OkGo.getInstance().init(this).setOkHttpClient(builder.build()).addCommonHeaders(headers);
        // Routes Glide loads of GlideUrl into InputStream through CachedModelLoader's factory.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new CachedModelLoader.CachedModelLoaderFactory());

    }

    public static MyApplication getInstance() {
        return instance;
    }

    public String getPrefsUserId() {
        // Returns "" when no user id has been stored under the digested key.
        return getSharedPreferences("pre_calc", MODE_PRIVATE).getString(AppConstants.userId, "");
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : activities) {
            activity.finish();
        }
    }


}
