package com.fenbera.safephotopro.jactivity;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.RecordAdapter;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.CaptureInfoDB;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.RecordInfo;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.AudioRecorder;
import com.fenbera.safephotopro.jutil.CameraRecorder;
import com.fenbera.safephotopro.jutil.DigestUtil;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.SoundUtil;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.openudid.DeviceIdProvider;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算器伪装页，也是密码锁
 * intent_type: 无 = 解锁, 0 = 新用户设置密码, 1 = 登录后输入密码, 2 = 设置伪装账号密码, 3 = 修改密码, 4 = 修改伪装账号密码
 */
public class CalcActivity extends BaseActivity implements View.OnClickListener {

    private static final int[] KEY_IDS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_point, R.id.btn_plus,
            R.id.btn_minus, R.id.btn_multiply, R.id.btn_divide, R.id.btn_clear, R.id.btn_delete,
            R.id.btn_equal, R.id.btn_bracket, R.id.btn_percent};
    private static final String KEY_TEXT = "0123456789.+-×÷";

    private int intentType;
    private TextView hintText;
    private TextView expressionText;
    private TextView resultText;
    private StringBuilder expression = new StringBuilder();
    private String firstPwd;
    private boolean requesting;
    private CameraRecorder cameraRecorder;
    private AudioRecorder audioRecorder;
    private boolean showingResult;
    private final List<RecordInfo> history = new ArrayList<RecordInfo>();
    private RecordAdapter historyAdapter;

    private int soundType;
    private boolean vibrateEnabled;
    private SoundPool soundPool;
    private Map<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);
        intentType = getIntent().getIntExtra("intent_type", -1);
        hintText = (TextView) findViewById(R.id.tv_calc_hint);
        expressionText = (TextView) findViewById(R.id.tv_calc_expression);
        resultText = (TextView) findViewById(R.id.tv_calc_result);
        for (int id : KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        ListView historyList = (ListView) findViewById(R.id.lv_calc_history);
        historyAdapter = new RecordAdapter(mContext, history);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                historyAdapter.setCheckedPosition(position);
                clear();
                expression.append(history.get(position).getCalcResult().replace(",", ""));
                expressionText.setText(expression);
                showingResult = true;
            }
        });
        showHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intentType = intent.getIntExtra("intent_type", -1);
        firstPwd = null;
        clear();
        showHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundType = mPreferences.getInt("soundType", 1);
        vibrateEnabled = mPreferences.getBoolean("is_vibrate", false);
        applySkin();
        loadSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    private void applySkin() {
        int color = mPreferences.getInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color));
        for (int i = 11; i < KEY_IDS.length; i++) {
            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.btn_operation_shape1).mutate();
            shape.setColor(color);
            findViewById(KEY_IDS[i]).setBackgroundDrawable(shape);
        }
    }

    private void loadSounds() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        soundIds.clear();
        for (int code = 0; code < KEY_IDS.length; code++) {
            int res = soundRes(code);
            if (res != 0 && !soundIds.containsKey(res)) {
                soundIds.put(res, soundPool.load(this, res, 1));
            }
        }
    }

    private int soundRes(int code) {
        switch (soundType) {
            case 1:
                return R.raw.tap;
            case 2:
                return R.raw.touch;
            case 3:
            case 4:
                return SoundUtil.keyToSoundRes(code);
            case 5:
                return R.raw.dingding;
            case 6:
                return R.raw.tata;
            case 7:
                return SoundUtil.pianoToSoundRes(code);
            default:
                return 0;
        }
    }

    private void feedback(int code) {
        Integer soundId = soundIds.get(soundRes(code));
        if (soundPool != null && soundId != null) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, soundType == 4 ? 1.5f : 1.0f);
        }
        if (vibrateEnabled) {
            ((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(50);
        }
    }

    @Override
    public void onClick(View v) {
        int code = 0;
        while (KEY_IDS[code] != v.getId()) {
            code++;
        }
        feedback(code);
        if (showingResult && (code <= 10 || code == 18)) {
            clear();
        }
        showingResult = false;
        if (code < KEY_TEXT.length()) {
            expression.append(KEY_TEXT.charAt(code));
        } else if (code == 15) {
            clear();
        } else if (code == 16) {
            if (expression.length() > 0) {
                expression.deleteCharAt(expression.length() - 1);
            }
        } else if (code == 17) {
            onEqual();
            return;
        } else if (code == 18) {
            expression.append(bracket());
        } else {
            expression.append('%');
        }
        expressionText.setText(expression);
        String result = evaluate(expression.toString());
        resultText.setText(result == null ? "" : result);
    }

    private char bracket() {
        int open = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            open += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        char last = expression.length() == 0 ? '(' : expression.charAt(expression.length() - 1);
        return open > 0 && (Character.isDigit(last) || last == ')' || last == '%') ? ')' : '(';
    }

    private void clear() {
        expression.setLength(0);
        expressionText.setText("");
        resultText.setText("");
    }

    private void onEqual() {
        String input = expression.toString();
        if (intentType == -1) {
            if (isPassword(input, mPreferences.getString(AppConstants.localPwd, ""))) {
                openAccount(mPreferences.getString(AppConstants.userIdTrue, ""));
                return;
            }
            if (isPassword(input, mPreferences.getString(AppConstants.localFakePwd, ""))) {
                openAccount(mPreferences.getString(AppConstants.userIdFake, ""));
                return;
            }
            if (mPreferences.getBoolean("is_open_secret_operation", false)) {
                secretOperation(input);
            }
            if (input.matches("[0-9]+") && mPreferences.getBoolean("intent_is_capture", false)) {
                takePhoto(true, AppConstants.captureDir, true);
            }
        } else if (input.matches("[0-9]+")) {
            onPasswordTyped(input);
            return;
        }
        String result = evaluate(input);
        clear();
        if (result != null) {
            expression.append(result);
            expressionText.setText(result);
            showingResult = true;
            history.add(new RecordInfo(mContext, input, result));
            historyAdapter.setCheckedPosition(history.size() - 1);
        } else if (input.length() > 0) {
            resultText.setText("Error");
        }
    }

    private static boolean isPassword(String input, String pwd) {
        return !TextUtils.isEmpty(pwd) && input.matches("[0-9]+") && DigestUtil.digest(input).equals(pwd);
    }

    private void showHint() {
        int hint = 0;
        if (intentType == 0 || intentType == 3) {
            hint = firstPwd == null ? R.string.calc_set_pwd : R.string.calc_confirm_pwd;
        } else if (intentType == 1) {
            hint = R.string.calc_login_pwd;
        } else if (intentType == 2 || intentType == 4) {
            hint = firstPwd == null ? R.string.calc_set_fake_pwd : R.string.calc_confirm_pwd;
        }
        hintText.setText(hint == 0 ? "" : getString(hint));
    }

    private void onPasswordTyped(String pwd) {
        clear();
        if (requesting) {
            return;
        }
        if (pwd.length() < 4 || pwd.length() > 16) {
            AppUtils.showToastResource(mContext, R.string.calc_pwd_too_short);
            return;
        }
        if (intentType == 1) {
            validateUser(pwd);
            return;
        }
        if (firstPwd == null) {
            if ((intentType == 2 || intentType == 4) && isPassword(pwd, mPreferences.getString(AppConstants.localPwd, ""))) {
                AppUtils.showToastResource(mContext, R.string.calc_pwd_same);
                return;
            }
            firstPwd = pwd;
        } else if (!firstPwd.equals(pwd)) {
            firstPwd = null;
            AppUtils.showToastResource(mContext, R.string.calc_pwd_mismatch);
        } else {
            validateUser(pwd);
        }
        showHint();
    }

    /**
     * XMVailUser: type 0 注册本机, 1 登录, 2 设置伪装账号, 3 修改密码, 4 修改伪装账号密码
     */
    private void validateUser(final String pwd) {
        final String hashedPwd = DigestUtil.digest(DigestUtil.digest(pwd));
        String userId = mPreferences.getString(AppConstants.userIdTrue, "");
        long time = new Date().getTime();
        String imei = DigestUtil.digest(DeviceIdProvider.getDeviceId());
        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", time + "");
        map.put("pwd", hashedPwd);
        map.put("imei", imei);
        map.put("userid", userId);
        map.put("token", TokenUtil.generateToken(time + "", imei, hashedPwd));
        map.put("clientid", "2");
        map.put("clientbrand", Build.BRAND);
        map.put("clientmodel", Build.MODEL);
        map.put("os", Build.VERSION.SDK_INT + "");
        map.put("versionid", AppUtils.getVersionName(mContext));
        map.put("type", intentType + "");
        requesting = true;
        HttpUtil.post(mContext, "XMVailUser.ashx", map, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                requesting = false;
                int code = -999;
                String des = "";
                UserInfo bean = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    bean = JSON.parseObject(jsonObject.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (code > 0 && bean != null) {
                    onUserValidated(bean, DigestUtil.digest(pwd));
                } else {
                    firstPwd = null;
                    showHint();
                    if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                }
            }
        });
    }

    private void onUserValidated(UserInfo bean, String localPwd) {
        if (intentType == 2 || intentType == 4) {
            mPreferences.edit().putString(AppConstants.userIdFake, bean.getUserID())
                    .putString(AppConstants.localFakePwd, localPwd).commit();
            LitePal.use(LitePalDB.fromDefault("xm_safe" + bean.getUserID()));
            if (bean.update(1L) == 0) {
                bean.save();
            }
            LitePal.use(LitePalDB.fromDefault("xm_safe" + mPreferences.getString(AppConstants.userId, "")));
            AppUtils.showToastResource(mContext, R.string.calc_pwd_saved);
            setResult(RESULT_OK);
            finish();
            return;
        }
        mPreferences.edit().putString(AppConstants.userIdTrue, bean.getUserID())
                .putString(AppConstants.localPwd, localPwd).commit();
        if (intentType == 3) {
            AppUtils.showToastResource(mContext, R.string.calc_pwd_saved);
            finish();
            return;
        }
        openAccount(bean.getUserID());
        if (bean.update(1L) == 0) {
            bean.save();
        }
    }

    /**
     * 打开账号：真实密码进入真实账号，伪装密码进入伪装账号，各自使用数据库 xm_safe + userId
     */
    private void openAccount(String userId) {
        String current = mPreferences.getString(AppConstants.userId, "");
        mPreferences.edit().putString(AppConstants.userId, userId).commit();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + userId));
        MainTabActivity main = MainTabActivity.getInstance();
        if (main != null && !userId.equals(current)) {
            main.finish();
            main = null;
        }
        if (main == null) {
            startActivity(new Intent(mContext, MainTabActivity.class));
        }
        finish();
    }

    /**
     * 暗操作：在计算器上输入指令，偷拍照片、录像或录音，结果加入上传队列
     */
    private void secretOperation(String expression) {
        String input = expression + "=";
        if (input.equals(getString(R.string.take_pic_front_instruction))) {
            takePhoto(true, AppConstants.imageDir, false);
        } else if (input.equals(getString(R.string.take_pic_back_instruction))) {
            takePhoto(false, AppConstants.imageDir, false);
        } else if (input.equals(getString(R.string.take_video_front_instruction))
                || input.equals(getString(R.string.take_video_back_instruction))) {
            stopSecretRecording();
            cameraRecorder = new CameraRecorder((VideoView) findViewById(R.id.vv_secret), mContext);
            cameraRecorder.startRecording(input.equals(getString(R.string.take_video_front_instruction)) ? 0 : 1);
        } else if (input.equals(getString(R.string.audio_record_instruction))) {
            stopSecretRecording();
            audioRecorder = new AudioRecorder();
            audioRecorder.setListener(new AudioRecorder.VolumeListener() {
                @Override
                public void onVolume(double volume, int duration) {
                }

                @Override
                public void onRecordingFinished(String path, int duration) {
                    queueUpload(path, 2, duration);
                }
            });
            try {
                audioRecorder.startRecording();
            } catch (Exception e) {
                audioRecorder = null;
            }
        } else if (input.equals(getString(R.string.operation_stop_instruction))) {
            stopSecretRecording();
        }
    }

    private void stopSecretRecording() {
        if (cameraRecorder != null && cameraRecorder.isRecording()) {
            cameraRecorder.stopRecording();
        }
        cameraRecorder = null;
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
    }

    /**
     * 用前置或后置摄像头拍一张照片：入侵抓拍记入 CaptureInfoDB，暗拍加入上传队列
     */
    private void takePhoto(boolean front, final String dir, final boolean capture) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                try {
                    Camera camera = Camera.open(i);
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            camera.release();
                            savePhoto(data, dir, capture);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private void savePhoto(byte[] data, String dir, boolean capture) {
        long time = new Date().getTime();
        File file = new File(dir, (capture ? "capture_" : "photo_") + time + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data == null ? new byte[0] : data);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!capture) {
            queueUpload(file.getAbsolutePath(), 0, 0);
            return;
        }
        CaptureInfoDB info = new CaptureInfoDB();
        info.setPath(file.getAbsolutePath());
        info.setTime(time);
        info.setName(file.getName());
        saveInRealAccount(info);
    }

    /**
     * 加入真实账号的上传队列，同 CameraRecorder
     */
    private void queueUpload(String path, int picType, int duration) {
        LoadInfoForDB info = new LoadInfoForDB();
        info.setFileName(new File(path).getName());
        info.setFilePath(path);
        info.setLoadType(1);
        info.setPicType(picType);
        info.setStatus(1);
        info.setSize(new File(path).length());
        info.setDuration(duration);
        info.setCreateTime(new Date().getTime());
        info.setIsMustDelLocalPath(true);
        info.setUpTokenPic(mPreferences.getString(AppConstants.uploadTokenPicKey, ""));
        info.setUpTokenVideo(mPreferences.getString(AppConstants.uploadTokenVideoKey, ""));
        info.setUpTokenID(mPreferences.getString(AppConstants.uploadTokenIdKey, ""));
        saveInRealAccount(info);
        Intent intent = new Intent("com.fenbera.safephotopro.load");
        intent.putExtra("intent_broadcast", 0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 存入真实账号的数据库，再回到当前账号的数据库
     */
    private void saveInRealAccount(DataSupport row) {
        LitePal.use(LitePalDB.fromDefault("xm_safe" + mPreferences.getString(AppConstants.userIdTrue, "")));
        row.save();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + mPreferences.getString(AppConstants.userId, "")));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && intentType != 2 && intentType != 3 && intentType != 4) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 计算表达式，支持 + − × ÷ 括号 和 %，结果保留两位小数；无法计算时返回 null
     */
    static String evaluate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            Parser parser = new Parser(text);
            double value = parser.sum();
            if (parser.pos != text.length() || Double.isInfinite(value) || Double.isNaN(value)) {
                return null;
            }
            return AppUtils.formatDouble(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        double sum() {
            double value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                value = text.charAt(pos++) == '+' ? value + product() : value - product();
            }
            return value;
        }

        double product() {
            double value = factor();
            while (pos < text.length() && (text.charAt(pos) == '×' || text.charAt(pos) == '÷')) {
                value = text.charAt(pos++) == '×' ? value * factor() : value / factor();
            }
            return value;
        }

        double factor() {
            double value;
            if (text.charAt(pos) == '-' || text.charAt(pos) == '+') {
                return text.charAt(pos++) == '-' ? -factor() : factor();
            }
            if (text.charAt(pos) == '(') {
                pos++;
                value = sum();
                if (pos < text.length() && text.charAt(pos) == ')') {
                    pos++;
                }
            } else {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                value = Double.parseDouble(text.substring(start, pos));
            }
            while (pos < text.length() && text.charAt(pos) == '%') {
                pos++;
                value /= 100;
            }
            return value;
        }
    }
}
