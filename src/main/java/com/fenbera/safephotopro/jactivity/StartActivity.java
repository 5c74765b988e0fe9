/*
 * Entry screen that checks the app signature, records the launching component and initialises the
 * device id provider. It then either sends a returning user straight to CalcActivity or offers two
 * buttons. A stored non-empty local password marks a returning user; otherwise the new-user button
 * opens CalcActivity with intent_type 0 and the login button opens PhoneNumActivity with
 * intent_type 2. The running instance sits in a static field for getInstance and is cleared in
 * onDestroy.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.SignatureVerifier;
import com.fenbera.safephotopro.openudid.DeviceIdProvider;

public class StartActivity extends BaseActivity {
    private static StartActivity instance;
    private String token;
    private TextView loginButton;
    private TextView newUserButton;

    public static StartActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // If the check fails, the activity finishes before instance is set or anything else runs.
        if (!SignatureVerifier.verifySignature(this, getPackageName())) {
            finish();
            return;
        }
        instance = this;
        token = mPreferences.getString(AppConstants.localPwd, "");
        // Stores the class name of the component this launch came through, read from the launching
        // intent.
        mPreferences.edit().putString("launcher_classname", getIntent().getComponent().getClassName()).commit();
        initViews();
        setListeners();
        DeviceIdProvider.init(mContext);
        if (!TextUtils.isEmpty(token)) {
            startActivity(new Intent(mContext, CalcActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initViews() {
        loginButton = (TextView) findViewById(R.id.tv_login);
        newUserButton = (TextView) findViewById(R.id.tv_new_user);
    }

    private void setListeners() {
        newUserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalcActivity.class);
                intent.putExtra("intent_type", 0);
                startActivity(intent);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_type", 2);
                startActivity(intent);
            }
        });
    }
}
