/*
 * Shows the user's recycle bin of photos or videos as a selectable grid and lets them restore,
 * permanently delete, or clear every item through confirmation popups. loadRecycledFiles fetches
 * the list from a server endpoint chosen by type and puts it into the adapter. Grid taps and the
 * select-all button keep selectedCount and allSelected in step with the items' selection flags,
 * and updateToolbarAndButtons reflects that count in the toolbar title and the enabled state of
 * the two action buttons. Restore and delete first copy the chosen file IDs into selectedIds, then
 * post them as one comma-joined string, and on success reload the list and clear the selection.
 */
package com.fenbera.safephotopro.jactivity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.PicDetailAdapter;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jview.popup.PicRecoveryPopup;
import com.fenbera.safephotopro.jview.popup.RecycleClearPopup;
import com.fenbera.safephotopro.jview.popup.RecycleDeletePopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PicRecoverActivity extends BaseActivityForPrivacy {
    /**
     * Shows the recycled items; its adapter is created in initViews and always runs in select
     * mode.
     */
    private GridView gridPicDetail;
    private PicDetailAdapter adapter;
    private TextView selectAllText, recoveryText, deleteText;
    /** 0 for photo, 1 for video */
    private int type = 0;
    /**
     * Number of items currently marked selected; grid taps raise or lower it by one, and
     * toggleSelectAll sets it again from scratch.
     */
    private int selectedCount = 0;
    /**
     * True when every item is selected; it decides the label and icon of the select-all button.
     */
    private boolean allSelected;
    /**
     * IDs sent in the next restore or delete request, rebuilt from the adapter data right before
     * each request.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private PicRecoveryPopup recoverDialog;
    private RecycleDeletePopup deleteDialog;
    private RecycleClearPopup clearDialog;
    /**
     * Latest list parsed from the server; null until the first successful load.
     */
    private List<FileInfo> fileInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_recovery);
        // The caller passes 0 or 1 under "intent_type"; 0 is used when the extra is absent.
        type = getIntent().getIntExtra("intent_type", 0);

        setToolBar();
        initViews();
        // Runs before any data arrives, so with selectedCount at 0 the toolbar shows the recycle
        // bin title and both action buttons start disabled.
        updateToolbarAndButtons();
        setListeners();
        // The request is asynchronous, so the grid fills later in the response callback.
        loadRecycledFiles();
    }

    private void initViews() {
        toolbar_tv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.clear);
        selectAllText = (TextView) findViewById(R.id.tv_select_all);
        recoveryText = (TextView) findViewById(R.id.tv_recovery);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        gridPicDetail = (GridView) findViewById(R.id.gv_pic_detail);
        adapter = new PicDetailAdapter(mContext, fileInfos, type);
        adapter.setSelectMode(true);
        gridPicDetail.setAdapter(adapter);
    }

    private void setListeners() {
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping an item flips its selection and adjusts the count by one. With 3 items,
        // selecting two gives selectedCount 2, which is not 3, so allSelected stays false;
        // selecting the third makes it true.
        gridPicDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo info = (FileInfo) adapter.getData().get(position);
                info.setSelect(!info.isSelect());
                adapter.updateItem(position, info);

                if (info.isSelect()) selectedCount++;
                else selectedCount--;
                updateToolbarAndButtons();
                if (selectedCount == adapter.getCount()) allSelected = true;
                else allSelected = false;
                updateSelectAllButton();
            }
        });

        // Flips allSelected first, because toggleSelectAll applies that new value to every item
        // and recounts from it.
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                updateSelectAllButton();
                toggleSelectAll();
                updateToolbarAndButtons();
            }
        });

        recoveryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup calls back with the clicked view; only the restore row sends a
                // request, and any other view just closes the popup.
                recoverDialog = new PicRecoveryPopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recoverDialog != null) recoverDialog.dismiss();
                        switch (v.getId()) {
                            case R.id.ll_recovery:
                                selectedIds.clear();
                                for (FileInfo info : adapter.getData()) {
                                    if (info.isSelect()) {
                                        selectedIds.add(info.getFileID());
                                    }
                                }
                                // Skips the request when nothing is selected, because
                                // recoverSelected cannot build an ID string from an empty list.
                                if (selectedIds.size() > 0) {
                                    recoverSelected();
                                }
                                break;
                            default:
                        }
                    }
                });
                recoverDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // Same flow as restore, but the confirm row calls deleteSelected.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog = new RecycleDeletePopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteDialog != null) deleteDialog.dismiss();
                        switch (v.getId()) {
                            case R.id.ll_delete:
                                selectedIds.clear();
                                for (FileInfo info : adapter.getData()) {
                                    if (info.isSelect()) {
                                        selectedIds.add(info.getFileID());
                                    }
                                }
                                if (selectedIds.size() > 0) {
                                    deleteSelected();
                                }
                                break;
                            default:
                        }
                    }
                });
                deleteDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // Clear collects the ID of every item, selected or not, and removes them all through the
        // same delete request.
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDialog = new RecycleClearPopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clearDialog != null) clearDialog.dismiss();
                        switch (v.getId()) {
                            case R.id.ll_clear:
                                selectedIds.clear();
                                for (FileInfo info : adapter.getData()) {
                                    selectedIds.add(info.getFileID());
                                }
                                if (selectedIds.size() > 0) {
                                    deleteSelected();
                                }
                                break;
                            default:
                        }
                    }
                });
                clearDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Posts the selected IDs to the restore endpoint with a timestamp and a token made from that
     * timestamp and the user id. On success it reloads the list, clears the selection, flags the
     * matching folder screen for refresh, and may store a new available value for the user.
     */
    private void recoverSelected() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        StringBuffer selected_id = new StringBuffer();
        for (int id : selectedIds) {
            selected_id.append(id + ",");
        }
        // Drops the trailing comma: IDs [4, 7, 9] become "4,7,9,", then "4,7,9". selectedIds must
        // not be empty, because substring(0, -1) would throw.
        String select_id = selected_id.substring(0, selected_id.length() - 1);
        params.put("timestamp", timeStamp + "");
        params.put("userid", mUserId);
        params.put("type", type + "");
        params.put("id", select_id);
        params.put("token", TokenUtil.generateToken("" + timeStamp, mUserId));
        String url = "XMRestRecycle.ashx";
        HttpUtil.post(mContext, url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // -999 stays only when the response cannot be parsed as JSON, which is then
                    // reported as a connection error; a parsed response with no "code" field
                    // counts as 1, a success.
                    int code = -999;
                    String des = "";
                    long available = 0;
                    String availableToken = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");

                        // A missing "result" object makes these calls throw a
                        // NullPointerException, which only the outer catch handles, so the success
                        // steps below are skipped.
                        available = jsonObject.optJSONObject("result").optLong("Available");
                        availableToken = jsonObject.optJSONObject("result").optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        loadRecycledFiles();
                        // Setting allSelected to true before the simulated click makes the click
                        // flip it to false, which deselects every item, sets selectedCount to 0
                        // and disables the action buttons.
                        allSelected = true;
                        selectAllText.performClick();
                        if (type == 0) {
                            PrivacyFolderActivity.needRefreshPic = true;
                        } else if (type == 1) {
                            PrivacyFolderActivity.needRefreshVideo = true;
                        }
                        // The new available value is saved only when the returned token matches
                        // one generated here from the user id and that value.
                        if (TokenUtil.generateToken(mUserId, "" + available).equals(availableToken)) {
                            // Updates the first UserInfo row stored through LitePal.
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                    // Any message from the server is shown, whether the request succeeded or
                    // failed.
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the action the button will perform next: "unselect all" while everything is selected,
     * otherwise "select all". Each icon gets bounds of its minimum size so it can be drawn above
     * the text.
     */
    private void updateSelectAllButton() {
        Drawable drawable;
        if (allSelected) {
            selectAllText.setText(R.string.unselect_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_unall);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            selectAllText.setText(R.string.select_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_all);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        selectAllText.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Sets every item's flag to allSelected. The count becomes the item total when selecting and 0
     * when clearing, and the list is passed back to the adapter so the grid redraws.
     */
    private void toggleSelectAll() {
        List<FileInfo> data = adapter.getData();
        selectedCount = 0;
        for (FileInfo fileInfo : data) {
            fileInfo.setSelect(allSelected);
            if (allSelected) selectedCount++;
        }
        adapter.setData(data);
    }

    /**
     * The toolbar shows a photo or video count while anything is selected, and the recycle bin
     * title otherwise. With selectedCount 0, restore and delete are disabled and drawn at half
     * opacity, so they cannot be pressed with nothing chosen.
     */
    private void updateToolbarAndButtons() {
        if (type == 0) {
            if (selectedCount > 0) {
                toolbar_tv_left.setText(getResources().getString(R.string.choose_pic_with_count, selectedCount));
            } else {
                toolbar_tv_left.setText(R.string.pic_recycle_bin);
            }
        } else if (type == 1) {
            if (selectedCount > 0) {
                toolbar_tv_left.setText(getResources().getString(R.string.choose_video_with_count, selectedCount));
            } else {
                toolbar_tv_left.setText(R.string.video_recycle_bin);
            }
        }
        if (selectedCount > 0) {
            recoveryText.setEnabled(true);
            deleteText.setEnabled(true);
            recoveryText.setTextColor(getResources().getColor(R.color.text_color_blue));
            deleteText.setTextColor(getResources().getColor(R.color.text_color_blue));
            recoveryText.setAlpha(1f);
            deleteText.setAlpha(1f);
        } else {
            recoveryText.setEnabled(false);
            deleteText.setEnabled(false);
            recoveryText.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            deleteText.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            recoveryText.setAlpha(0.5f);
            deleteText.setAlpha(0.5f);
        }
    }

    /**
     * Fetches the recycled items for the current type and puts them into the adapter. The clear
     * button is shown only while the list has items, even when the request fails.
     */
    private void loadRecycledFiles() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timeStamp + "");
        params.put("userid", mUserId);
        params.put("token", TokenUtil.generateToken("" + timeStamp, mUserId));
        String url = "";
        // Type 1 uses the video endpoint, and every other value uses the picture endpoint.
        if (type == 1) {
            url = "DDXMGetVideoRecycle.ashx";
        } else {
            url = "DDXMGetPicRecycle.ashx";
        }
        HttpUtil.post(mContext, url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        jsonObject.optString("des");
                        // The "result" text is parsed with fastjson into FileInfo objects.
                        fileInfos = JSON.parseArray(jsonObject.optString("result"), FileInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        adapter.setData(fileInfos);
                        // Works out allSelected again against the new item count, because the list
                        // may have grown or shrunk.
                        if (selectedCount == adapter.getCount()) allSelected = true;
                        else allSelected = false;
                        updateSelectAllButton();
                    } else {
                        // On a failure code the grid is emptied.
                        adapter.setData(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (adapter.getCount() > 0) toolbar_tv_right.setVisibility(View.VISIBLE);
                else toolbar_tv_right.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the selected IDs to the permanent delete endpoint. Clear also uses it, passing every
     * ID. On success it reloads the list and clears the selection, and it shows any message from
     * the server.
     */
    private void deleteSelected() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        StringBuffer selected_id = new StringBuffer();
        for (int id : selectedIds) {
            selected_id.append(id + ",");
        }
        String select_id = selected_id.substring(0, selected_id.length() - 1);
        params.put("timestamp", timeStamp + "");
        params.put("userid", mUserId);
        params.put("type", type + "");
        params.put("id", select_id);
        params.put("token", TokenUtil.generateToken("" + timeStamp, mUserId));
        String url = "XMDelRecycle.ashx";
        HttpUtil.post(mContext, url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // -999 means the response was not valid JSON; a missing "code" field counts as
                    // 1, a success.
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        loadRecycledFiles();
                        // Forces the next simulated click to deselect everything, as in
                        // recoverSelected.
                        allSelected = true;
                        selectAllText.performClick();
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
