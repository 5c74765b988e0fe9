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
import com.fenbera.safephotopro.jdata.FolderInfo;

import java.util.List;

public class FolderAdapter extends AdapterCallbacks<FolderInfo> {

	private int selectedPosition = -1;// 选中的位置

	public FolderAdapter(Context context, List<FolderInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_privacy_folder, null);
		}
		ImageView iv_folder = ViewHolder.get(convertView,
				R.id.iv_folder);
		TextView tv_foldername = ViewHolder.get(convertView,
				R.id.tv_foldername);
		TextView tv_foldercount = ViewHolder.get(convertView,
				R.id.tv_foldercount);
		ImageView top_line= ViewHolder.get(convertView,
				R.id.top_line);
		ImageView bottom_line= ViewHolder.get(convertView,
				R.id.bottom_line);
		ImageView bottom_line_gap= ViewHolder.get(convertView,
				R.id.bottom_line_gap);

		FolderInfo info = getList().get(position);

		Glide.with(context).load(info.getPicNew())
				.asBitmap().centerCrop().dontAnimate()
				.placeholder(R.drawable.ico_default_folder).into(iv_folder);

		tv_foldername.setText(info.getFolderName());
		tv_foldercount.setText(info.getCount() + "");
		
		if(position==0&&getCount()==1){
			//第一个
			top_line.setVisibility(View.VISIBLE);
			bottom_line.setVisibility(View.VISIBLE);
			bottom_line_gap.setVisibility(View.GONE);
		}else if(position==0&&getCount()>1){
			//第一个，且大于一个
			top_line.setVisibility(View.VISIBLE);
			bottom_line.setVisibility(View.GONE);
			bottom_line_gap.setVisibility(View.VISIBLE);
		}else{
			top_line.setVisibility(View.GONE);
			if (position == getCount() - 1) {
				bottom_line.setVisibility(View.VISIBLE);
				bottom_line_gap.setVisibility(View.GONE);
			} else {
				bottom_line.setVisibility(View.GONE);
				bottom_line_gap.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

}
