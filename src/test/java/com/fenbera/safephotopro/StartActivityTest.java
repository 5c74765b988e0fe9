package com.fenbera.safephotopro;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.fenbera.safephotopro.japplication.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartActivityTest extends AppTest {

    /** This build is not signed with the maker's key: the start screen closes and opens nothing, even with a saved password. */
    @Test
    public void signatureCheckStaysInForce() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit()
                .putString(AppConstants.localPwd, "x").commit();
        host.launch(null, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertNull(host.top());
    }
}
