/*
 * Binds PicInfo items to grid cells that show a Glide-loaded thumbnail, an optional duration label
 * and a selection mark. displayMode is fixed at construction and decides the label: 0 hides it, 1
 * shows the duration.
 */
package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.PicInfo;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.util.List;

public class PicGridAdapter extends AdapterCallbacks<PicInfo> {
    private int displayMode = 0;

    public PicGridAdapter(Context context, List<PicInfo> items, int displayMode) {
        super(context, items);
        this.displayMode = displayMode;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled cells are reused as they are, so each view below is set again on every
            // bind.
            convertView = this.inflater.inflate(R.layout.griditem_album_select_img, null);
        }
        ImageView ivPic = (ImageView) ViewHolder.get(convertView, R.id.iv_pic);
        ImageView ivSelect = (ImageView) ViewHolder.get(convertView, R.id.iv_select);
        TextView tvVideoSec = (TextView) ViewHolder.get(convertView, R.id.tv_video_sec);
        PicInfo picInfo = (PicInfo) getItems().get(position);
        Glide.with(this.context).load(picInfo.getLocalPath()).centerCrop().placeholder(R.drawable.ico_empty).into(ivPic);
        // A displayMode other than 0 or 1 leaves the label in whatever state the recycled view
        // had.
        if (this.displayMode == 0) {
            tvVideoSec.setVisibility(8);
        } else if (this.displayMode == 1) {
            tvVideoSec.setVisibility(0);
            // The duration is divided by 1000 before formatting; for example, 65000 becomes 65.
            tvVideoSec.setText(AppUtils.formatDuration(picInfo.getDuration() / 1000));
        }
        // Visibility 0 shows the selection mark and 8 hides it, set both ways so recycled cells
        // don't keep an old mark.
        if (picInfo.isSelect()) {
            ivSelect.setVisibility(0);
        } else {
            ivSelect.setVisibility(8);
        }
        return convertView;
    }
}
