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
import com.fenbera.safephotopro.jdata.FileInfo;

import java.util.List;

public class PicDetailAdapter extends AdapterCallbacks<FileInfo> {

	private int mode=0;
	private boolean selectMode=false;
	public PicDetailAdapter(Context context, List<FileInfo> list, int mode) {
		super(context, list);
		this.mode=mode;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.griditem_privacy_pic_detail, null);
		}
		
		ImageView iv_pic = ViewHolder.get(convertView,
				R.id.iv_pic);
		
		ImageView iv_pic_mask = ViewHolder.get(convertView,
				R.id.iv_pic_mask);
		
		TextView iv_audio_name = ViewHolder.get(convertView,
				R.id.tv_audio_name);
		
		TextView iv_video_sec = ViewHolder.get(convertView,
				R.id.tv_video_sec);

		ImageView iv_select = ViewHolder.get(convertView,
				R.id.iv_select);

		FileInfo info = getList().get(position);

		if (mode == 0) {
			Glide.with(context)
					.load(info.getFileNameNew()).asBitmap()
					.centerCrop().dontAnimate()
					.placeholder(R.drawable.ico_empty).into(iv_pic);
			iv_video_sec.setVisibility(View.GONE);
			iv_audio_name.setVisibility(View.GONE);
		} else if (mode == 1) {
			if (info.getType() == 0) {
				// 原始文件为图片和视频
				Glide.with(context)
						.load(info.getPicNew()).asBitmap()
						.centerCrop().dontAnimate()
						.placeholder(R.drawable.ico_empty).into(iv_pic);

				iv_audio_name.setVisibility(View.GONE);
			} else {
				// 原始文件为音频
				Glide.with(context)
						.load(R.drawable.sound_bg1).asBitmap()
						.centerCrop().dontAnimate()
						.placeholder(R.drawable.ico_empty).into(iv_pic);
				// 设置名称
				iv_audio_name.setVisibility(View.VISIBLE);
				iv_audio_name.setText(info.getLocalName().replace(".mp3", ""));
			}
			iv_video_sec.setVisibility(View.VISIBLE);
			iv_video_sec.setText(info.getFileSec());
			
		}

		// 设置蒙板
		if (selectMode) {
			//编辑模式
			iv_select.setVisibility(View.VISIBLE);
			if (info.isSelect()) {
				iv_select.setImageResource(R.drawable.ico_get);
				iv_pic_mask.setVisibility(View.VISIBLE);
			} else {
				iv_select.setImageResource(R.drawable.ico_unget);
				iv_pic_mask.setVisibility(View.GONE);
			}
			
		}else{
			//非编辑模式
			iv_select.setVisibility(View.GONE);
			iv_pic_mask.setVisibility(View.GONE);
		}

		return convertView;
	}
	public void  setSelectMode(boolean selectMode){
		this.selectMode=selectMode;
		this.notifyDataSetChanged();
	}
	

}
