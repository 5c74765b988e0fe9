/*
 * Stand-in for Acp's AcpActivity: asks Android for the missing permissions, shows the denied
 * message when some are refused, and reports to the listener.
 */
package com.mylhyl.acp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.List;

public class AcpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Acp acp = Acp.getInstance(this);
        List<String> missing = acp.missing(acp.options.permissions);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Acp acp = Acp.getInstance(this);
        List<String> denied = acp.missing(acp.options.permissions);
        finish();
        if (denied.isEmpty()) {
            acp.listener.onGranted();
        } else {
            if (acp.options.deniedMessage != null) {
                Toast.makeText(this, acp.options.deniedMessage, Toast.LENGTH_SHORT).show();
            }
            acp.listener.onDenied(denied);
        }
    }
}
