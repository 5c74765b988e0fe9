package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.CaptureRecordActivity;
import com.fenbera.safephotopro.jactivity.MainTabActivity;
import com.fenbera.safephotopro.jactivity.SecretOperationActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.CaptureInfoDB;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;

import org.junit.Test;
import org.litepal.crud.DataSupport;

import java.io.File;

public class LockTest extends AppTest {

    @Test
    public void comingBackLocksAndTheRightPasswordReturns() {
        signUp("1234");
        Activity main = host.top();
        host.leaveAndReturn();
        assertTrue(host.top() instanceof CalcActivity);
        host.keys("4321=");
        assertTrue(host.top() instanceof CalcActivity);
        host.keys("1234=");
        assertSame(main, host.top());
        host.back();
        assertTrue(host.top() instanceof CalcActivity);
    }

    @Test
    public void shakeLocksOnlyWhenSwitchedOn() throws Exception {
        signUp("1234");
        host.launch(SecretOperationActivity.class, new Intent());
        host.shake();
        assertTrue(host.top() instanceof SecretOperationActivity);
        prefs().edit().putBoolean("shake_to_calc", true).commit();
        host.launch(SecretOperationActivity.class, new Intent());
        host.shake();
        assertTrue(host.top() instanceof CalcActivity);
    }

    @Test
    public void wrongPasswordWithCaptureOnIsPhotographedAndListed() {
        signUp("1234");
        host.back();
        host.keys("5555=");
        assertEquals(0, DataSupport.where("id > ?", "0").find(CaptureInfoDB.class).size());
        prefs().edit().putBoolean("intent_is_capture", true).commit();
        host.keys("12+3=");
        host.keys("5555=");
        host.waitFor(() -> DataSupport.findFirst(CaptureInfoDB.class) != null, 5000);
        CaptureInfoDB capture = DataSupport.findFirst(CaptureInfoDB.class);
        assertTrue(capture.getPath().startsWith(AppConstants.captureDir));
        assertTrue(new File(capture.getPath()).exists());
        host.keys("1234=");
        host.launch(CaptureRecordActivity.class, new Intent());
        assertEquals(1, ((ListView) host.find("lv_capture_record")).getCount());
        host.find(capture.getName());
    }

    @Test
    public void fakePasswordOpensTheFakeAccount() {
        String real = signUp("1234");
        host.launch(CalcActivity.class, new Intent().putExtra("intent_type", 2));
        host.keys("1234=");
        host.keys("7777=");
        host.keys("7777=");
        host.waitFor(() -> !prefs().getString(AppConstants.userIdFake, "").isEmpty(), 5000);
        host.back();
        host.keys("7777=");
        String fake = prefs().getString(AppConstants.userId, "");
        assertNotEquals(real, fake);
        assertEquals(prefs().getString(AppConstants.userIdFake, ""), fake);
        assertTrue(host.top() instanceof MainTabActivity);
        assertEquals(fake, server.store.users.get(real).fakeId);
        // the decoy's Me tab shows its own figures, without account and safety
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("Free: 0 KB"), 20000);
        assertFalse(host.texts().contains("Account and safety"));
    }

    @Test
    public void secretOperationsQueueWhatTheyTake() {
        signUp("1234");
        host.back();
        host.keys("+1=");
        assertEquals(0, DataSupport.where("loadtype = ?", "1").find(LoadInfoForDB.class).size());
        prefs().edit().putBoolean("is_open_secret_operation", true).commit();
        host.keys("C+2=");
        host.waitFor(() -> DataSupport.where("loadtype = ?", "1").find(LoadInfoForDB.class).size() == 1, 5000);
        assertEquals(0, DataSupport.findFirst(LoadInfoForDB.class).getPicType());
        host.keys("C+3=");
        host.keys("C+0=");
        assertEquals(1, DataSupport.where("pictype = ?", "1").find(LoadInfoForDB.class).size());
    }
}
