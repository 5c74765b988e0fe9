/*
 * Collects a four-character verification code for the phone number passed in the intent_phonenum
 * extra. Typing goes into an EditText, and its first four characters are copied into four
 * single-character boxes. When the fourth box gets text, the full entry is submitted through
 * PhoneNumActivity.submitVerifyCode. A code is requested once when the screen opens. The resend
 * button stays disabled while the shared CountdownHelper runs from 60; the label is rewritten on
 * each tick and the button is re-enabled on finish.
 */
package com.fenbera.safephotopro.jactivity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.CountdownHelper;

public class PhoneCodeActivity extends BaseActivity {

    /**
     * Obtained through CountdownHelper.getInstance, so the countdown state is shared with any
     * other user of that instance.
     */
    private CountdownHelper countdown;

    private EditText codeEditText;

    private TextView tvCode1;
    private TextView tvCode2;
    private TextView tvCode3;
    private TextView tvCode4;

    private TextView tvNoCode;
    private TextView tvGetCode;

    private FrameLayout codePanel;

    private String phoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonecode);
        phoneNum = getIntent().getStringExtra("intent_phonenum");
        initViews();
        initListeners();
        // Requests the first code right away, passing the same 60 that initViews gives the
        // countdown.
        PhoneNumActivity.requestSmsCode(this, phoneNum, 1, 60L);
    }

    private void initViews() {
        countdown = CountdownHelper.getInstance();
        countdown.start(60L);

        toolbar_tv_left = findViewById(R.id.toolbar_tv_left);
        tvNoCode = findViewById(R.id.tv_no_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        // The resend button starts disabled along with the countdown, and only the countdown's
        // onFinish enables it again.
        tvGetCode.setEnabled(false);

        codePanel = findViewById(R.id.fl_phonecode_panel);
        codeEditText = findViewById(R.id.et_code);
        tvCode1 = findViewById(R.id.tv_phonecode1);
        tvCode2 = findViewById(R.id.tv_phonecode2);
        tvCode3 = findViewById(R.id.tv_phonecode3);
        tvCode4 = findViewById(R.id.tv_phonecode4);
    }

    private void initListeners() {
        codePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the code area brings up the keyboard for the input field, because the
                // four boxes only display text.
                AppUtils.showKeyboard(codeEditText);
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                String code1 = "";
                String code2 = "";
                String code3 = "";
                String code4 = "";
                // Each box shows one character of the entry or nothing; for example, "12" fills
                // boxes one and two and clears three and four, and characters past the fourth are
                // not shown.
                if (str.length() > 0) {
                    code1 = "" + str.charAt(0);
                }
                if (str.length() > 1) {
                    code2 = "" + str.charAt(1);
                }
                if (str.length() > 2) {
                    code3 = "" + str.charAt(2);
                }
                if (str.length() > 3) {
                    code4 = "" + str.charAt(3);
                }
                tvCode1.setText(code1);
                tvCode2.setText(code2);
                tvCode3.setText(code3);
                tvCode4.setText(code4);
            }
        });

        tvCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires once the fourth box is filled, that is, when the entry reaches four
                // characters. It submits the full EditText text rather than the boxes; clearing
                // the fourth box sends nothing.
                if (!TextUtils.isEmpty(editable.toString())) {
                    PhoneNumActivity.submitVerifyCode(PhoneCodeActivity.this, phoneNum, codeEditText.getText().toString());
                }
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops repeat taps from sending more requests until
                // onFinish re-enables it.
                tvGetCode.setEnabled(false);
                countdown.start(60L);
                PhoneNumActivity.requestSmsCode(PhoneCodeActivity.this, phoneNum, 1, 60L);
            }
        });

        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        countdown.setListener(new CountdownHelper.CountdownListener() {
            @Override
            public void onTick(final long num) {
                // Ticks and finish may arrive off the main thread, so the view updates are posted
                // with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a tick with num 42 shows the resend label followed by "(42)".
                        tvGetCode.setText(getResources().getString(R.string.get_code_again) + "(" + num + ")");
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On finish the label drops the count and the button can be tapped again.
                        tvGetCode.setText(getResources().getString(R.string.get_code_again));
                        tvGetCode.setEnabled(true);
                    }
                });
            }
        });
    }

}
