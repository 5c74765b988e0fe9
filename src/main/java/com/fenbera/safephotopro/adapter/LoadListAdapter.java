package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jutil.FileUtil;
import com.fenbera.safephotopro.jview.RoundProgressBar;

import java.text.SimpleDateFormat;
import java.util.List;

public class LoadListAdapter extends AdapterCallbacks<LoadInfoForDB> {

	public LoadListAdapter(Context context, List<LoadInfoForDB> list) {
		super(context, list);

	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_load, null);
		}

		ImageView pic = ViewHolder.get(convertView,
				R.id.iv_pic);
		TextView tv_name = ViewHolder.get(convertView,
				R.id.tv_name);
		TextView tv_size = ViewHolder.get(convertView,
				R.id.tv_size);
		TextView tv_speed = ViewHolder.get(convertView,
				R.id.tv_speed);
		TextView tv_time = ViewHolder.get(convertView,
				R.id.tv_time);
		TextView tv_video_sec = ViewHolder.get(convertView,
				R.id.tv_video_sec);
		FrameLayout fl_pause_panel = ViewHolder.get(convertView,
				R.id.fl_pause_panel);
		ImageView iv_play = ViewHolder.get(convertView,
				R.id.iv_play);
		RoundProgressBar pb_progress = ViewHolder.get(convertView,
				R.id.pb_progress);
		ImageView line= ViewHolder.get(convertView,
				R.id.bottom_line_gap);

		LoadInfoForDB info = getList().get(position);

		// 图片及路径
		if (info.getPicType() == 0 || info.getPicType() == 1) {
			if (!TextUtils.isEmpty(info.getVideoPicPath())) {
				Glide.with(context).load(info.getVideoPicPath())
						.asBitmap().centerCrop().dontAnimate()
						.placeholder(R.drawable.ico_empty).into(pic);
			} else {
				Glide.with(context).load(info.getFilePath())
						.asBitmap().centerCrop().dontAnimate()
						.placeholder(R.drawable.ico_empty).into(pic);
			}
		} else if (info.getPicType() == 2) {
			Glide.with(context).load(R.drawable.sound_bg2)
					.asBitmap().centerCrop().dontAnimate()
					.placeholder(R.drawable.ico_empty).into(pic);

		}

		// 视频时间
		if (info.getPicType() == 0) {
			// 图片
			tv_video_sec.setVisibility(View.GONE);
		} else if (info.getPicType() == 1) {
			// 视频
			tv_video_sec.setVisibility(View.VISIBLE);
			tv_video_sec.setText(info.getDurationStr());
		} else if (info.getPicType() == 2) {
			// 音频
			tv_video_sec.setVisibility(View.GONE);
		}

		// 创建时间
		tv_time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(info.getCreateTime()));

		// 文件名称
		tv_name.setText(info.getFileName());

		// 文件大小
		tv_size.setText("");
		// 文件加载速度
		tv_speed.setText("");
		tv_size.setTextColor(context.getResources().getColor(
				R.color.text_color_gray));
		tv_size.getPaint().setFakeBoldText(false);


		if (info.getStatus() == 6) {

			fl_pause_panel.setVisibility(View.GONE);
			tv_time.setVisibility(View.VISIBLE);
			if (info.getLoadType() == 1) {
				tv_size.setText("↑" + FileUtil.formatSize(info.getSize()));
			} else if (info.getLoadType() == 2) {
				tv_size.setText("↓" + FileUtil.formatSize(info.getSize()));
			}

		} else {

			tv_time.setVisibility(View.INVISIBLE);
			fl_pause_panel.setVisibility(View.VISIBLE);

			pb_progress.setMax(1000);
			pb_progress.setProgress(info.getProgress());

			if (info.getStatus() == 1) {
				// 等待
				iv_play.setImageResource(R.drawable.ico_stop);
				if (info.getLoadType() == 1) {
					tv_size.setText("↑" + context.getResources().getString(R.string.load_waitting));

				} else if (info.getLoadType() == 2) {
					tv_size.setText("↓" + context.getResources().getString(R.string.load_waitting));
				}

			} else if (info.getStatus() == 2) {
				// 加载中
				iv_play.setImageResource(R.drawable.ico_stop);
				if (info.getLoadType() == 1) {
					tv_size.setText("↑"
							+ FileUtil.formatSize((info.getProgress()
									* info.getSize() / 1000))
							+ " /"
							+ FileUtil.formatSize(info.getSize()));
					if (!TextUtils.isEmpty(info.getUploadSpeed()))
						tv_speed.setText(info.getUploadSpeed());
				} else if (info.getLoadType() == 2) {
					tv_size.setText("↓"
							+ FileUtil.formatSize(info.getCurrentSize())
							+ " /"
							+ FileUtil.formatSize(info.getSize()));
					if (!TextUtils.isEmpty(info.getUploadSpeed()))
						tv_speed.setText(info.getUploadSpeed());
				}

			} else if (info.getStatus() == 3) {
				// 暂停
				iv_play.setImageResource(R.drawable.ico_play);
				if (info.getLoadType() == 1) {
					tv_size.setText("↑" + context.getResources().getString(R.string.load_pause));

				} else if (info.getLoadType() == 2) {

					tv_size.setText("↓" + context.getResources().getString(R.string.load_pause));
				}
			} else if (info.getStatus() == 4) {
				// 失败
				iv_play.setImageResource(R.drawable.ico_play);
				if (info.getLoadType() == 1) {
					tv_size.setText("↑" + info.getFailedReason());

				} else if (info.getLoadType() == 2) {
					tv_size.setText("↓" + info.getFailedReason());
				}
			} else if (info.getStatus() == 7) {
				// 加密
				iv_play.setImageResource(R.drawable.ico_stop);
				tv_size.setTextColor(context.getResources().getColor(
						R.color.text_color_blue));
				tv_size.getPaint().setFakeBoldText(true);
				tv_size.setText("↑" + context.getResources().getString(R.string.load_encrypt));

			} else if (info.getStatus() == 8) {
				// 解密
				iv_play.setImageResource(R.drawable.ico_stop);
				tv_size.setText("↓" + context.getResources().getString(R.string.load_decrypt));

			}
		}

		if(position==getCount()-1){
			line.setVisibility(View.GONE);
		}else{
			line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
