/*
 * Lists the user's notes from the server page by page and lets them add, edit and delete notes
 * through AddNoteDialog and a confirm dialog. Pull-to-refresh resets pageNum to 0 and replaces the
 * list; load-more raises pageNum and appends, and a failed page undoes the rise. editMode and
 * editPosition are shared state: a click handler sets them before a dialog opens, and saveNote,
 * deleteNote and their response handlers read them later to choose the endpoint and the adapter
 * row to change. Every server reply is read the same way: a positive code means success, and -999
 * means the reply could not be parsed.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.NoteAdapter;
import com.fenbera.safephotopro.jdata.NoteInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jutil.UnicodeEscaper;
import com.fenbera.safephotopro.jview.popup.AddNoteDialog;
import com.fenbera.safephotopro.jview.xlist.XListViewByAutoLoad;
import com.lzy.okgo.request.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotepadActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {

    private NoteAdapter adapter;

    private XListViewByAutoLoad noteListView;

    /**
     * The last page parsed from the server; it is set on each successful load and then either
     * replaces the adapter data or is appended to it.
     */
    private List<NoteInfo> noteList;

    /**
     * Zero-based page index sent as pagenum; it stays advanced only if the requested page loads.
     */
    private int pageNum = 0;

    // 0 = add a new note, 1 = edit the note at editPosition
    private int editMode = 0;

    /**
     * Adapter data index of the note being edited or deleted; list positions are shifted down by
     * one before being stored here.
     */
    private int editPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        setToolBar();

        initView();
        initListeners();
        loadNotes();
    }

    private void initView() {
        toolbar_title.setText(R.string.notepad);
        toolbar_iv_right.setImageResource(R.drawable.ico_pen);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        noteListView = findViewById(R.id.lv_note);
        noteListView.setXListViewListener(this);
        // Load-more stays off until a first page arrives, so the user cannot page before any data
        // exists.
        noteListView.setPullLoadEnable(false);

        adapter = new NoteAdapter(mContext, noteList);
        noteListView.setAdapter(adapter);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding opens the dialog with empty text in mode 0, so saveNote posts to the add
                // endpoint.
                editMode = 0;

                AddNoteDialog dialog = new AddNoteDialog();
                dialog.setup(mContext, "", editMode, new AddNoteDialog.NoteCallback() {
                    @Override
                    public void onNoteResult(String content, boolean isDelete) {
                        // Empty text is ignored and no request is sent.
                        if (!TextUtils.isEmpty(content))
                            saveNote(content);
                    }
                });
                dialog.show(getSupportFragmentManager(), "note");
            }
        });

        noteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });

        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editMode = 1;
                // List positions run one ahead of adapter indices, so a tap at position 1 edits
                // adapter item 0.
                editPosition = position - 1;

                // Reads the note's current text so the dialog opens already filled in.
                String content = adapter.getData().get(editPosition).getContent();
                //  显示备忘录编辑或删除
                AddNoteDialog dialog = new AddNoteDialog();
                dialog.setup(mContext, content, editMode, new AddNoteDialog.NoteCallback() {
                    @Override
                    public void onNoteResult(String content, boolean isDelete) {
                        // The dialog reports either a delete or a save, and both act on the
                        // editPosition set above.
                        if (isDelete) {
                            deleteNote();
                        } else {
                            saveNote(content);
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "note");
            }
        });

        noteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press skips the edit dialog and asks for confirmation before deleting the
                // same adapter row.
                editPosition = position - 1;
                showDeleteDialog();
                return true;
            }
        });
    }

    @Override
    public void onRefresh() {
        // Load-more is turned off while the first page reloads and comes back on only when that
        // page succeeds.
        noteListView.setPullLoadEnable(false);
        pageNum = 0;
        loadNotes();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request; loadNotes steps it back if the page fails.
        pageNum++;
        loadNotes();
    }

    private void loadNotes() {
        long currTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + currTime);
        params.put("token", TokenUtil.generateToken("" + currTime, mUserId));
        params.put("pagenum", "" + pageNum);
        params.put("isaes", "1");

        HttpUtil.post(mContext, "DDXMGetNoteList.ashx", params, new ResponseCallback() {
            @Override
            public void onRequestStart(Request request) {
                super.onRequestStart(request);
            }

            @Override
            public void onResponse(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if (code > 0) {
                        noteList = JSON.parseArray(jsonObject.optString("result"), NoteInfo.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        // Page 0 replaces the list and stops the pull-refresh indicator; later
                        // pages are appended and stop the load-more indicator.
                        if (pageNum == 0) {
                            adapter.setData(noteList);
                            noteListView.stopRefresh();
                        } else {
                            adapter.addData(noteList);
                            noteListView.stopLoadMore();
                        }
                        noteListView.setPullLoadEnable(true);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                        if (code == -999) {
                            AppUtils.showToastResource(mContext, R.string.connct_error);
                        }
                        noteListView.setPullLoadEnable(false);
                        // Example: a failed request for page 3 sets pageNum back to 2, so the next
                        // load-more asks for page 3 again.
                        if (pageNum > 0) {
                            pageNum--;
                        } else {
                            // On the first page, code 0 empties the list; on later pages the rows
                            // already shown are kept.
                            if (code == 0) {
                                adapter.setData(null);
                            }
                        }
                        // Both indicators are stopped because the failed request could have come
                        // from either a refresh or a load-more.
                        noteListView.stopRefresh();
                        noteListView.stopLoadMore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveNote(final String content) {
        long currTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + currTime);
        params.put("token", TokenUtil.generateToken("" + currTime, mUserId));
        params.put("content", UnicodeEscaper.escapeSurrogates(content));

        String url = "DDXMAddNote.ashx";
        // Mode 0 posts to the add endpoint; mode 1 also sends the note's recid and posts to the
        // edit endpoint.
        if (editMode == 0) {
            url = "DDXMAddNote.ashx";
        } else if (editMode == 1) {
            params.put("recid", "" + adapter.getData().get(editPosition).getRecID());
            url = "DDXMEditNote.ashx";
        }

        HttpUtil.post(mContext, url, params, new ResponseCallback() {
            @Override
            public void onRequestStart(Request request) {
                super.onRequestStart(request);
            }

            @Override
            public void onResponse(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if (code > 0) {
                        // The server returns the saved note: a new one is inserted at index 0 at
                        // the top, and an edited one replaces the row at editPosition.
                        NoteInfo noteInfo = JSON.parseObject(jsonObject.optString("result"), NoteInfo.class);
                        if (editMode == 0) {
                            adapter.addItem(0, noteInfo);
                        } else if (editMode == 1) {
                            adapter.setItem(editPosition, noteInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only failures are shown as toasts; a successful save just updates the list.
                if (code <= 0) {
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }

                    if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                }
            }
        });
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteNote();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void deleteNote() {
        long currTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + currTime);
        params.put("token", TokenUtil.generateToken("" + currTime, mUserId));
        // The record id comes from the row at editPosition, which must still point at the chosen
        // note when this runs.
        params.put("recid", "" + adapter.getData().get(editPosition).getRecID());

        HttpUtil.post(mContext, "XMDelNote.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row at editPosition is removed only after the server confirms the delete.
                if (code > 0) {
                    adapter.removeItem(editPosition);
                }

                // Unlike the other handlers, des is shown whether or not the delete succeeded.
                if (!TextUtils.isEmpty(des)) {
                    AppUtils.showToast(mContext, des);
                }

                if (code == -999) {
                    AppUtils.showToastResource(mContext, R.string.connct_error);
                }
            }
        });
    }

}
