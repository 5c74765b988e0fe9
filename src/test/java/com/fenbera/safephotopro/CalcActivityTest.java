package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.DigestUtil;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;

public class CalcActivityTest extends AppTest {

    private String display() {
        return ((TextView) host.top().findViewById(R.id.tv_calc_expression)).getText().toString();
    }

    @Test
    public void computesLikeACalculator() {
        host.launch(CalcActivity.class, new Intent());
        host.keys("12+3×4=");
        assertEquals("24", display());
        host.keys("+1=");
        assertEquals("25", display());
        host.keys("9");
        assertEquals("9", display());
        host.tap("12+3×4=24");
        assertEquals("24", display());
        host.tap("C");
        host.keys("(2+3)×4÷8=");
        assertEquals("2.5", display());
        host.tap("C");
        host.keys("50%+1=");
        assertEquals("1.5", display());
        host.tap("C");
        host.keys("7÷0=");
        assertEquals("", display());
        host.tap("DEL");
        host.keys("1.25×2");
        host.tap("DEL");
        host.keys("4=");
        assertEquals("5", display());
    }

    @Test
    public void newUserSetsAndConfirmsAPassword() {
        host.launch(CalcActivity.class, new Intent().putExtra("intent_type", 0));
        host.keys("123=");
        assertEquals(getString(R.string.calc_set_pwd), hint());
        host.keys("1234=");
        host.keys("4321=");
        assertEquals(getString(R.string.calc_set_pwd), hint());
        String userId = signUp("1234");
        SharedPreferences p = prefs();
        assertEquals(DigestUtil.digest("1234"), p.getString(AppConstants.localPwd, ""));
        assertEquals(userId, p.getString(AppConstants.userIdTrue, ""));
        assertTrue(server.store.users.containsKey(userId));
        assertEquals(userId, DataSupport.findFirst(UserInfo.class).getUserID());
    }

    private String hint() {
        return ((TextView) host.top().findViewById(R.id.tv_calc_hint)).getText().toString();
    }

    private String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
