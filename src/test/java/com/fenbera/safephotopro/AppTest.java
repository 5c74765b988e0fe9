package com.fenbera.safephotopro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.BackendServer;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.MainTabActivity;
import com.fenbera.safephotopro.japplication.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh backend stand-in, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected BackendServer server;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0, folder.newFolder("backend")).start();
        System.setProperty("backend.url", server.url());
        host = new Host();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    /** A new user sets the password on the calculator and is in the vault (MainTabActivity). */
    protected String signUp(String password) {
        host.launch(CalcActivity.class, new Intent().putExtra("intent_type", 0));
        host.keys(password + "=");
        host.keys(password + "=");
        host.waitFor(() -> host.top() instanceof MainTabActivity, 10000);
        return prefs().getString(AppConstants.userId, "");
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}
