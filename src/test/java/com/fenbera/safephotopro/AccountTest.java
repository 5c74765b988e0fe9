package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ProgressBar;

import backend.Store;

import com.fenbera.safephotopro.jactivity.AccountActivity;
import com.fenbera.safephotopro.jactivity.AccountAndSafeActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.DigestUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The account page (the fourth tab) and the account and safety page. */
public class AccountTest extends AppTest {

    /** Taps the view and answers the screen the app asked to open (left unopened). */
    private Intent opens(String id, Class<?> screen) {
        host.find(id).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Store.User vipUser(long vipEnd) {
        Store.User user = server.store.users.get(signUp("1234"));
        user.vip = 1;
        user.vipEnd = vipEnd;
        Store.FileEntry file = new Store.FileEntry();
        file.userId = user.id;
        file.sizeKb = 512 * 1024;
        server.store.files.add(file);
        prefs().edit().putInt(AppConstants.vipExpireKey, 1).putBoolean("show_bind_phone_dialog", false).commit();
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("VIP 1: 512.0 MB of 1.5 GB used"), 20000);
        return user;
    }

    @Test
    public void accountPageShowsTheServersFiguresAndOpensItsRows() {
        Store.User user = vipUser(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        String end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(user.vipEnd));
        assertTrue(host.texts().contains("VIP 1: 512.0 MB of 1.5 GB used | VIP until " + end
                + " | 1 photos, 0 videos and 0 recordings in the cloud | Bind a phone number to get your account back"
                + " | Account and safety | Notepad | Help and feedback | Settings"));
        assertEquals(33, ((ProgressBar) host.find("pb_progress")).getProgress());
        assertEquals(1, prefs().getInt(AppConstants.userVip, 0));
        assertEquals(0, prefs().getInt(AppConstants.vipExpireKey, 1));

        Intent safe = opens("rl_account_safe", AccountAndSafeActivity.class);
        assertFalse(safe.getBooleanExtra("intent_has_fake_account", true));
        assertEquals("", safe.getStringExtra("intent_phonenum"));
        opens("rl_notepad", com.fenbera.safephotopro.jactivity.NotepadActivity.class);
        assertEquals(server.url() + "help.html",
                opens("rl_help", com.fenbera.safephotopro.jactivity.HelpAndFeedbackActivity.class).getStringExtra("intent_url"));
        assertEquals("Calculator: a safe for your photos",
                opens("rl_setting", com.fenbera.safephotopro.jactivity.SettingActivity.class).getStringExtra("ShareSubject"));
        assertEquals(1, opens("ll_space_capacity", com.fenbera.safephotopro.jactivity.VIPCenterFragmentActivty.class)
                .getIntExtra("intent_buy_type", 0));
        assertEquals(server.url() + "account/vip.html",
                opens("iv_banner", com.fenbera.safephotopro.jactivity.WebViewActivity.class).getStringExtra("intent_url"));
    }

    @Test
    public void anExpiredVipIsOfferedTheRenewal() {
        vipUser(System.currentTimeMillis() - 1000);
        assertTrue(host.texts().contains("VIP 1: 512.0 MB of 1.5 GB used | Your VIP has expired | Renew your VIP"));
        assertEquals(1, prefs().getInt(AppConstants.vipExpireKey, 0));
        assertEquals(2, opens("ll_space_capacity", com.fenbera.safephotopro.jactivity.VIPCenterFragmentActivty.class)
                .getIntExtra("intent_buy_type", 0));
    }

    @Test
    public void promptsOnceToChangeTheAppNameOrBindAPhone() {
        signUp("1234");
        // alone, not as a tab: the host hands a tab's results to the tab host, a device to the tab
        host.launch(AccountActivity.class, new Intent());
        host.waitFor(() -> host.texts().contains("Keep your account safe | Bind a phone number so that you can get"
                + " your account back. | Change the app name | Bind a phone"), 20000);
        host.tap("Bind a phone");
        assertTrue(host.top() instanceof com.fenbera.safephotopro.jactivity.PhoneNumActivity);
        host.back();
        host.waitFor(() -> host.texts().contains("Keep your account safe"), 5000);
        host.tap("iv_close");
        host.back();
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("Free: "), 20000);
        assertFalse(host.texts().contains("Keep your account safe"));
    }

    @Test
    public void accountAndSafetyChangesThePasswordsAndTheSwitches() {
        String userId = signUp("1234");
        host.launch(AccountAndSafeActivity.class, new Intent().putExtra("intent_phonenum", ""));
        host.tap("Change the password");
        host.keys("5678=5678=");
        host.waitFor(() -> host.top() instanceof AccountAndSafeActivity, 5000);
        assertEquals(DigestUtil.digest(DigestUtil.digest("5678")), server.store.users.get(userId).pwd);

        host.tap("Set a fake account");
        host.keys("2468=2468=");
        host.waitFor(() -> host.texts().contains("Change the fake password"), 5000);
        assertEquals(server.store.users.get(userId).fakeId, prefs().getString(AppConstants.userIdFake, ""));
        assertEquals(4, opens("rl_fake_pwd", com.fenbera.safephotopro.jactivity.CalcActivity.class).getIntExtra("intent_type", 0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.tap("Intrusion capture");
        assertTrue(prefs().getBoolean("intent_is_capture", false));
        host.tap("Intrusion capture");
        assertFalse(prefs().getBoolean("intent_is_capture", true));
        host.tap("Shake to show the calculator");
        assertTrue(prefs().getBoolean("shake_to_calc", false));
    }
}
