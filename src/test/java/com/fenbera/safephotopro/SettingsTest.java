package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.GuideActivity;
import com.fenbera.safephotopro.jactivity.SecretOperationActivity;
import com.fenbera.safephotopro.jactivity.SettingActivity;
import com.fenbera.safephotopro.japplication.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = prefs();

    /** A new user with the password 1234 opens the vault's account page (its ad closes by itself). */
    private void openAccount() {
        signUp("1234");
        prefs.edit().putBoolean("show_bind_phone_dialog", false).commit();
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("Free: 0 KB of 1.0 GB used"), 20000);
    }

    private void openSettings() {
        openAccount();
        host.tap("Settings");
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private int keyColor(String key) {
        return ((GradientDrawable) host.find(key).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void changesTheAppNameAndLauncherIcon() {
        openSettings();
        host.tap("App name and icon");
        host.item("lv_change_appname", 2, false);
        host.tap("Save");
        host.tap("OK");
        String alias = "com.fenbera.safephotopro.jactivity.LuncherActivity3";
        PackageManager pm = app.getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(alias, launcher.getComponent().getClassName());
        assertEquals("Notes", pm.resolveActivity(launcher, 0).loadLabel(pm).toString());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.fenbera.safephotopro.jactivity.LuncherActivity")));
        assertEquals(alias, prefs.getString("launcher_classname", ""));
        assertTrue(host.top() instanceof SettingActivity);
    }

    @Test
    public void skinAndCustomColourShowOnTheCalculatorKeys() {
        host.launch(CalcActivity.class, new Intent());
        int initial = keyColor("+");
        openSettings();
        host.tap("Skin");
        // a fresh install's skin is the one the calculator shows
        assertEquals(R.drawable.ico_checked, shadowOf(((ImageView) host.find("iv_skin2_checked")).getDrawable()).getCreatedFromResId());
        assertEquals(app.getResources().getColor(R.color.btn_operation_color2), initial);
        host.tap("Green");
        host.back();
        int green = app.getResources().getColor(R.color.btn_operation_color3);
        assertEquals(green, ((android.graphics.drawable.ColorDrawable) host.find("tv_skin_tip").getBackground()).getColor());
        host.launch(CalcActivity.class, new Intent());
        assertEquals(green, keyColor("+"));
        host.keys("1234=");
        host.tap("Skin");
        host.tap("Custom colour");
        View wheel = host.find("cpv_pick_color");
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        }
        host.tap("Done");
        host.back();
        host.launch(CalcActivity.class, new Intent());
        assertEquals(0xFFFF0000, keyColor("="));
    }

    @Test
    public void picksAKeySoundThatPlays() {
        openSettings();
        host.tap("Key sound");
        host.tap("Piano");
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(host.top(), "soundPool")).wasResourcePlayed(R.raw.piano_0));
        host.tap("Vibrate");
        host.back();
        assertEquals("(Piano)", text("tv_sound_tip"));
        host.launch(CalcActivity.class, new Intent());
        host.keys("5");
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(host.top(), "soundPool")).wasResourcePlayed(R.raw.piano_5));
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void updateCheckAgainstLowerAndHigherServerVersion() throws Exception {
        openSettings();
        server.store.versionNum = 0;
        host.tap("Check for updates");
        host.waitFor(() -> "This is the latest version".equals(ShadowToast.getTextOfLatestToast()), 5000);
        server.store.versionNum = 2;
        File release = new File(server.store.dataDir, "releases/2.apk");
        release.getParentFile().mkdirs();
        Files.write(release.toPath(), new byte[50000]);
        host.tap("Check for updates");
        host.waitFor(() -> host.texts().contains("1.Faster uploads"), 5000);
        host.tap("Update now");
        File apk = new File(app.getExternalFilesDir(null), "Image/mingsafe.apk");
        host.waitFor(() -> apk.length() == 50000 && !host.texts().contains("Downloading"), 5000);
    }

    @Test
    public void clearCacheEmptiesIt() throws Exception {
        Files.write(new File(app.getCacheDir(), "thumb.jpg").toPath(), new byte[3000]);
        openSettings();
        assertFalse(text("tv_cache").isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.tap("Clear cache");
        host.tap("OK");
        host.waitFor(() -> text("tv_cache").isEmpty(), 5000);
        assertFalse(new File(app.getCacheDir(), "thumb.jpg").exists());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutForgetsTheAccountAndItsPassword() {
        openSettings();
        host.tap("Log out");
        host.tap("OK");
        assertEquals("", prefs.getString(AppConstants.userId, ""));
        assertEquals("", prefs.getString(AppConstants.localPwd, ""));
        // the launcher entry's start screen closes here (signature check); behind it is the calculator
        assertEquals(null, host.top());
        host.launch(CalcActivity.class, new Intent());
        host.keys("1234=");
        assertTrue(host.top() instanceof CalcActivity);
    }

    @Test
    public void switchesAndLinks() {
        openSettings();
        host.tap("Delete the phone's copy after upload");
        host.tap("OK");
        assertTrue(prefs.getBoolean("is_del_pic", false));
        host.tap("Delete the phone's copy after upload");
        assertFalse(prefs.getBoolean("is_del_pic", true));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.tap("Take photos and videos in the app");
        host.tap("I know");
        assertTrue(prefs.getBoolean("is_open_shoot", false));
        host.tap("Secret operations");
        assertTrue(host.top() instanceof SecretOperationActivity);
        host.back();
        host.tap("About");
        assertEquals("http://vault-app.example/our.html", host.top().getIntent().getStringExtra("intent_url"));
        host.back();
        host.find("rl_praise").performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        host.find("rl_share").performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Calculator: a safe for your photos  " + server.url() + "account/share.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The account page's ad picture shows for its 3 s fade-in, then closes; a picture that fails closes it at once. */
    @Test
    public void guideShowsTheAccountsAdPictureThenCloses() {
        long start = SystemClock.uptimeMillis();
        openAccount();
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        start = SystemClock.uptimeMillis();
        host.launch(GuideActivity.class, new Intent().putExtra("intent_adv_pic", server.url() + "missing.png"));
        host.waitFor(() -> !(host.top() instanceof GuideActivity), 5000);
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }
}
