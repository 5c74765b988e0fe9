/*
 * Lists ChangeAppInfo choices, each with an icon and name, and marks one checked row.
 * setCheckedPosition stores the index and refreshes the list, so only the row at that index shows
 * the check mark. Divider lines vary with position: the first row carries a top line, the last row
 * a full bottom line, and the others a gap line.
 */
package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.ChangeAppInfo;

import java.util.List;

public class ChangeAppnameAdapter extends AdapterCallbacks<ChangeAppInfo> {
    /**
     * -1 never matches a position, so no row is checked at first.
     */
    private int checkedPosition = -1;

    public ChangeAppnameAdapter(Context context, List<ChangeAppInfo> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_change_appname, null);
        }
        ImageView ivPic = (ImageView) ViewHolder.get(convertView, R.id.iv_pic);
        TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_name);
        ImageView ivChecked = (ImageView) ViewHolder.get(convertView, R.id.iv_checked);
        ImageView topLine = (ImageView) ViewHolder.get(convertView, R.id.top_line);
        ImageView bottomLine = (ImageView) ViewHolder.get(convertView, R.id.bottom_line);
        ImageView bottomLineGap = (ImageView) ViewHolder.get(convertView, R.id.bottom_line_gap);
        ChangeAppInfo changeAppInfo = getItems().get(position);
        tvName.setText(changeAppInfo.getName());
        ivPic.setImageResource(changeAppInfo.getPicResId());
        // Visibility is set both ways because a recycled row may still carry an earlier check
        // mark.
        if (this.checkedPosition == position) {
            ivChecked.setVisibility(0);
        } else {
            ivChecked.setVisibility(8);
        }
        // A lone row gets the top line and the full bottom line; the first of several rows gets
        // the top line and the gap line.
        if (position == 0 && getCount() == 1) {
            topLine.setVisibility(0);
            bottomLine.setVisibility(0);
            bottomLineGap.setVisibility(8);
        } else if (position == 0 && getCount() > 1) {
            topLine.setVisibility(0);
            bottomLine.setVisibility(8);
            bottomLineGap.setVisibility(0);
        } else {
            topLine.setVisibility(8);
            // The last row closes the group with the full bottom line; middle rows use the gap
            // line.
            if (position == getCount() - 1) {
                bottomLine.setVisibility(0);
                bottomLineGap.setVisibility(8);
            } else {
                bottomLine.setVisibility(8);
                bottomLineGap.setVisibility(0);
            }
        }
        return convertView;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        // Triggers a rebind so the previously checked row loses its mark.
        notifyDataSetChanged();
    }
}
