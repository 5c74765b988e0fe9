package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.NoteInfo;

import java.util.List;

public class NoteAdapter extends AdapterCallbacks<NoteInfo> {

	public NoteAdapter(Context context, List<NoteInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_note, null);
		}

		TextView tv_content = ViewHolder.get(convertView,
				R.id.tv_notecontent);
		TextView tv_post_time = ViewHolder.get(convertView,
				R.id.tv_post_time);
		TextView tv_clientname = ViewHolder.get(convertView,
				R.id.tv_clientname);

		NoteInfo _msg = getList().get(position);

		tv_content.setText(_msg.getTitle());
		tv_post_time.setText(_msg.getPostTime());

		return convertView;
	}

}
