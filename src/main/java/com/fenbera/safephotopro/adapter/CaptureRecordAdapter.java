/*
 * Binds CaptureInfoDB records to list rows that show a thumbnail, a name and a formatted
 * timestamp. Each row's divider lines depend on its position. The first row shows a top line, the
 * last row shows a full bottom line, and every other row shows a gap bottom line, so the rows read
 * as one framed group.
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
import com.fenbera.safephotopro.jdata.CaptureInfoDB;

import java.text.SimpleDateFormat;
import java.util.List;

public class CaptureRecordAdapter extends AdapterCallbacks<CaptureInfoDB> {
    public CaptureRecordAdapter(Context context, List<CaptureInfoDB> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_capture_record, null);
        }
        ImageView ivPic = (ImageView) ViewHolder.get(convertView, R.id.iv_pic);
        TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_name);
        TextView tvTime = (TextView) ViewHolder.get(convertView, R.id.tv_time);
        ImageView topLine = (ImageView) ViewHolder.get(convertView, R.id.top_line);
        ImageView bottomLine = (ImageView) ViewHolder.get(convertView, R.id.bottom_line);
        ImageView bottomLineGap = (ImageView) ViewHolder.get(convertView, R.id.bottom_line_gap);
        CaptureInfoDB captureInfoDB = getItems().get(position);
        // Loaded as a still bitmap with animation turned off, so rows show only a static image.
        Glide.with(this.context).load(captureInfoDB.getPath()).asBitmap().dontAnimate().centerCrop().placeholder(R.drawable.ico_empty).into(ivPic);
        // A new formatter is created for each row. getTime is formatted as a millisecond timestamp
        // in year-month-day hours:minutes:seconds form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tvName.setText(captureInfoDB.getName());
        tvTime.setText(sdf.format(Long.valueOf(captureInfoDB.getTime())));
        // A lone row gets both the top line and the full bottom line. With 3 rows: row 0 gets the
        // top line plus the gap line, row 1 the gap line only, and row 2 the full bottom line.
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
}
