package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class HttpUtilTest extends AppTest {

    private JSONObject post(Map<String, String> params) throws Exception {
        final String[] reply = new String[1];
        HttpUtil.post(RuntimeEnvironment.getApplication(), "XMVailUser.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                reply[0] = result;
            }
        });
        host.waitFor(() -> reply[0] != null, 5000);
        return new JSONObject(reply[0]);
    }

    @Test
    public void signedFormPostReachesTheBackendAndAMissingFieldIsRefused() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "1");
        params.put("imei", "device");
        params.put("pwd", "hash");
        params.put("type", "0");
        params.put("token", TokenUtil.generateToken("1", "device", "hash"));
        JSONObject good = post(params);
        assertEquals(1, good.getInt("code"));
        assertTrue(server.store.users.containsKey(good.getJSONObject("result").getString("UserID")));

        params.put("pwd", "");
        params.put("token", TokenUtil.generateToken("1", "device", ""));
        JSONObject missing = post(params);
        assertTrue(missing.getInt("code") <= 0);
        assertEquals("missing field: pwd", missing.getString("des"));
    }
}
