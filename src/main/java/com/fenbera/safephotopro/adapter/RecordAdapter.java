/*
 * Lists calculation history entries as right-aligned "process=result" text, with one row
 * optionally marked as checked. The checked row's container is disabled rather than hidden, and
 * setCheckedPosition refreshes the list to apply the change.
 */
package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.RecordInfo;

import java.util.List;

public class RecordAdapter extends AdapterCallbacks<RecordInfo> {
    private int checkedPosition = -1;

    public RecordAdapter(Context context, List<RecordInfo> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_history, null);
        }
        TextView tvHistory = (TextView) ViewHolder.get(convertView, R.id.tv_history);
        RelativeLayout rlHistory = (RelativeLayout) ViewHolder.get(convertView, R.id.rl_history);
        RecordInfo record = getItems().get(position);
        // Gravity 5 aligns the text to the right.
        tvHistory.setGravity(5);
        tvHistory.setText(formatRecord(record));
        // Rows that are not checked are re-enabled, so a recycled row doesn't stay disabled and
        // only one row is disabled at a time.
        if (this.checkedPosition == position) {
            rlHistory.setEnabled(false);
        } else {
            rlHistory.setEnabled(true);
        }
        return convertView;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    public String formatRecord(RecordInfo record) {
        if (record.getCalcResultSuffix() == null) {
            // Replacing a null suffix with an empty string changes the record itself and keeps
            // "null" out of the displayed text.
            record.setCalcResultSuffix("");
        }
        // For example, process "2+3", result "5" and suffix "" give "2+3=5".
        return String.valueOf(record.getCalcProcess()) + "=" + record.getCalcResult() + record.getCalcResultSuffix();
    }
}
