package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import backend.Store;

import com.fenbera.safephotopro.jactivity.AccountAndSafeActivity;
import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.PhoneCodeActivity;
import com.fenbera.safephotopro.jactivity.PhoneNumActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.CountdownHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Binding a phone, logging in by phone and code, by this device, and by phone, password and code. */
public class PhoneLoginTest extends AppTest {

    static final String PHONE = "13800138000";

    /** A new process: the app's single countdown starts afresh. */
    @Before
    public void newProcess() throws Exception {
        Field instance = CountdownHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The app's data is gone, as after a reinstall, and the start screen's "login" is tapped. */
    private void freshInstallLogin() throws Exception {
        RuntimeEnvironment.getApplication().deleteSharedPreferences("pre_calc");
        newProcess();
        host.launch(PhoneNumActivity.class, new Intent().putExtra("intent_type", 2));
    }

    private String smsCode(int otype) {
        host.waitFor(() -> server.store.smsCodes.containsKey(otype + ":" + PHONE), 5000);
        return server.store.smsCodes.get(otype + ":" + PHONE);
    }

    /** The calculator asks for the password of the account the login found; typing it opens that account. */
    private void signsInAs(String userId, String pwd) {
        host.waitFor(() -> host.top() instanceof CalcActivity, 5000);
        host.keys(pwd + "=");
        host.waitFor(() -> userId.equals(prefs().getString(AppConstants.userId, "")), 5000);
    }

    @Test
    public void bindsAPhoneThenLogsInWithItOnAFreshInstall() throws Exception {
        String userId = signUp("1234");
        host.launch(AccountAndSafeActivity.class, new Intent().putExtra("intent_phonenum", ""));
        host.tap("Bind phone number");
        host.type("et_phonenum", PHONE);
        host.tap("Get code");
        host.type("et_code", smsCode(0));
        host.waitFor(() -> host.texts().contains("Send again in "), 5000);
        host.tap("OK");
        host.waitFor(() -> host.top() instanceof AccountAndSafeActivity, 5000);
        assertEquals(PHONE, server.store.users.get(userId).phone);
        assertTrue(host.texts().contains("Change phone number | 138****8000"));

        freshInstallLogin();
        host.type("et_phonenum", PHONE);
        host.tap("Get code");
        host.type("et_code", smsCode(1));
        host.tap("Log in");
        host.waitFor(() -> userId.equals(prefs().getString(AppConstants.userIdTrue, "")), 5000);
        signsInAs(userId, "1234");
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndThePhoneNeedsElevenDigits() throws Exception {
        signUp("1234");
        freshInstallLogin();
        host.type("et_phonenum", "1380013800");
        assertFalse(host.find("btn_get_code").isEnabled());
        host.type("et_phonenum", PHONE);
        assertTrue(host.find("btn_get_code").isEnabled());
        host.tap("Get code");
        host.waitFor(() -> host.texts().contains("No account is bound to this phone number"), 5000);
        host.tap("OK");

        server.store.users.values().iterator().next().phone = PHONE;
        host.tap("Get code");
        String wrong = smsCode(1).equals("1111") ? "2222" : "1111";
        host.type("et_code", wrong);
        host.tap("Log in");
        host.waitFor(() -> host.texts().contains("The code is wrong, please check it or get a new one"), 5000);
        assertTrue(host.top() instanceof PhoneNumActivity);
        assertEquals("", prefs().getString(AppConstants.userIdTrue, ""));
    }

    @Test
    public void logsInWithThisDeviceAndOpensTheForgotPasswordPage() throws Exception {
        String userId = signUp("1234");
        freshInstallLogin();
        host.find("Forgot password").performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(page.getStringExtra("intent_url").startsWith("https://calc.example/safe.html?IMEI="));
        host.tap("Log in with this device");
        signsInAs(userId, "1234");
    }

    @Test
    public void logsInWithPhoneAndPasswordThenTheCodeBoxes() throws Exception {
        String userId = signUp("1234");
        server.store.users.get(userId).phone = PHONE;
        freshInstallLogin();
        host.tap("Log in with the password");
        host.type("et_phonenum", PHONE);
        host.type("et_phone_pwd", "4321");
        host.tap("tv_login");
        host.waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        host.type("et_phone_pwd", "1234");
        host.tap("tv_login");
        host.waitFor(() -> host.top() instanceof PhoneCodeActivity, 5000);
        String code = smsCode(1);
        assertTrue(host.texts().contains("Get the code again("));
        host.type("et_code", code.substring(0, 2));
        assertEquals(code.charAt(1) + "", ((TextView) host.find("tv_phonecode2")).getText().toString());
        assertEquals("", ((TextView) host.find("tv_phonecode3")).getText().toString());
        host.type("et_code", code);
        host.waitFor(() -> userId.equals(prefs().getString(AppConstants.userIdTrue, "")), 5000);
        signsInAs(userId, "1234");
    }
}
