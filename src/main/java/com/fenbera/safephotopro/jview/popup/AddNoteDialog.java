/*
 * Shows a note editor as a dialog fragment and returns the result through NoteCallback. The caller
 * must pass context, initial text, mode and callback to setup before the fragment is shown,
 * because onCreateView and initViews read those fields when they build the view. The complete
 * button sends the edited text with delete=false. The delete icon is visible only in mode 1 and
 * opens a confirmation alert; its positive button sends an empty note with delete=true. Tapping
 * above the panel or pressing the close icon dismisses the dialog without calling back.
 */
package com.fenbera.safephotopro.jview.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;

public class AddNoteDialog extends DialogFragment {
    private View rootView;
    private ImageView closeIcon, deleteIcon;
    private TextView completeView;
    private EditText contentEdit;
    private String content, hint;
    private Context context;

    /**
     * Mode 1 shows the delete icon and skips the showKeyboard call; any other value hides the
     * icon.
     */
    private int mode;
    private NoteCallback callback;

    /**
     * Only stores references. Values passed after onCreateView has run are not applied to views
     * that already exist.
     */
    public void setup(Context context, String content, int mode, NoteCallback callback) {
        this.mode = mode;
        this.callback = callback;
        this.content = content;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because DialogFragment applies the style when it later creates its
        // dialog. Style 0 is STYLE_NORMAL, themed with dialog_fragment.
        setStyle(0, R.style.dialog_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window opens with the soft keyboard hidden and resizes when the keyboard appears, so
        // the panel is pushed up rather than covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        rootView = inflater.inflate(R.layout.ppw_add_note, null);
        // A fully transparent window background means only the inflated layout draws, including
        // the empty area above the panel that acts as the outside-tap zone.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        initViews();

        return rootView;
    }

    private void initViews() {
        contentEdit = rootView.findViewById(R.id.et_content);
        closeIcon = rootView.findViewById(R.id.iv_close);
        deleteIcon = rootView.findViewById(R.id.iv_del);
        completeView = rootView.findViewById(R.id.tv_complete);
        contentEdit.setText(content);
        // Puts the cursor after the prefilled text; for example, a 12-character note gets
        // selection 12.
        contentEdit.setSelection(contentEdit.length());
        contentEdit.setHint(hint);

        if (mode == 1) deleteIcon.setVisibility(View.VISIBLE);
        else {
            deleteIcon.setVisibility(View.GONE);
            AppUtils.showKeyboard(contentEdit);
        }
        // Receives touches that no child of the root consumed. An ACTION_UP whose y is above
        // ll_add_note's top dismisses the dialog: with top 300, y 120 closes it and y 340 does
        // not. Returning true for every action, including ACTION_DOWN, keeps the later ACTION_UP
        // of the same gesture coming to this listener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = rootView.findViewById(R.id.ll_add_note).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Sends the text untrimmed, so it may be empty. A null callback still lets the
                    // dialog close.
                    callback.onNoteResult(contentEdit.getText().toString(), false);
                }
                dismiss();
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);
        builder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the alert first, then reports deletion, then closes the editor.
                        // The negative button closes only the alert and leaves the editor open.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onNoteResult("", true);
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Each report carries either the editor text with delete false, or an empty string with delete
     * true.
     */
    public interface NoteCallback {
        void onNoteResult(String note, boolean delete);
    }
}
