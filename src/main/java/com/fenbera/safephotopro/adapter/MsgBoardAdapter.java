package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.MsgBoardInfo;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.util.List;

public class MsgBoardAdapter extends AdapterCallbacks<MsgBoardInfo> {

	public MsgBoardAdapter(Context context, List<MsgBoardInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_msgboard, null);
		}

		TextView tv_content = ViewHolder.get(convertView,
				R.id.tv_msgcontent);
		TextView tv_reply_content = ViewHolder.get(convertView,
				R.id.tv_replycontent);
		TextView tv_post_time = ViewHolder.get(convertView,
				R.id.tv_post_time);
		TextView tv_clientname = ViewHolder.get(convertView,
				R.id.tv_clientname);

		MsgBoardInfo _msg = getList().get(position);

		tv_content.setText(_msg.getContent());
		tv_post_time.setText(_msg.getPostTime());

		if (!TextUtils.isEmpty(_msg.getReplyColor())) {
			tv_reply_content.setTextColor(AppUtils.parseColor(_msg
					.getReplyColor()));
		}

		if (!TextUtils.isEmpty(_msg.getReplyContent())) {
			tv_reply_content.setText(_msg.getReplyContent());
			tv_reply_content.setVisibility(View.VISIBLE);
		} else {
			tv_reply_content.setText("");
			tv_reply_content.setVisibility(View.GONE);
		}

		return convertView;
	}

}
