/*
 * Shows a reply input as a dialog fragment and passes the typed text to ReplyCallback. setup must
 * run before the fragment is shown, because initViews applies the stored hint when it builds the
 * view. The reply button is enabled only while the trimmed text is non-empty. Pressing it reports
 * the text and dismisses the dialog. Tapping above the reply panel dismisses it without a
 * callback.
 */
package com.fenbera.safephotopro.jview.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;

public class AddReplyDialog extends DialogFragment {
    private View rootView;
    private TextView replyButton;
    private EditText contentEdit;
    private String hint;
    private Context context;
    private ReplyCallback callback;

    public void setup(Context context, String hint, ReplyCallback callback) {
        this.callback = callback;
        this.hint = hint;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.dialog_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only ADJUST_RESIZE is set, so the window shrinks for the soft keyboard and the panel
        // stays visible above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        rootView = inflater.inflate(R.layout.ppw_add_reply, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        initViews();

        return rootView;
    }

    private void initViews() {
        contentEdit = rootView.findViewById(R.id.et_reply_content);
        replyButton = rootView.findViewById(R.id.tv_add_reply);
        contentEdit.setHint(hint);
        // AppUtils.showKeyboard is called on the field as soon as the views are bound.
        AppUtils.showKeyboard(contentEdit);

        // An ACTION_UP whose y is above ll_add_reply's top dismisses the dialog; for example, top
        // 400 and y 150 closes it. Returning true for every action keeps the rest of the gesture
        // arriving here.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = rootView.findViewById(R.id.ll_add_reply).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The text is trimmed before the length test, so "  " disables the button while " a "
            // enables it. The watcher fires only on changes, so before the first edit the button's
            // enabled state comes from the layout.
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (text.length() > 0) {
                    replyButton.setEnabled(true);

                } else {
                    replyButton.setEnabled(false);
                }
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Sends the text as typed, with surrounding spaces kept even though the enable
                    // check trimmed them.
                    callback.onReplyResult(contentEdit.getText().toString());
                }
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ReplyCallback {
        void onReplyResult(String note);
    }
}
