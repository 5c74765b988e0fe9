package com.fenbera.safephotopro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.base.ViewHolder;
import com.fenbera.safephotopro.jdata.VipBuyInfo;

import java.util.List;

public class VipAdapter extends AdapterCallbacks<VipBuyInfo> {

	private int selectedPosition = -1;// 选中的位置

	public VipAdapter(Context context, List<VipBuyInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_vip_center, null);
		}
		LinearLayout ll_vip_panel = ViewHolder.get(convertView,
				R.id.ll_vip_panel);
		TextView tv_vip_vision = ViewHolder.get(convertView,
				R.id.tv_vip_vision);
		TextView tv_vip_summary = ViewHolder.get(convertView,
				R.id.tv_vip_summary);
		TextView tv_vip_title = ViewHolder.get(convertView, R.id.tv_vip_title);
		TextView tv_vip_sale = ViewHolder.get(convertView, R.id.tv_vip_sale);
		TextView tv_vip_price = ViewHolder.get(convertView, R.id.tv_vip_price);

		VipBuyInfo info = getList().get(position);

		if (selectedPosition == position) {
			ll_vip_panel.setBackgroundResource(R.drawable.ico_vip_checked);
			tv_vip_vision.setTextColor(context.getResources().getColor(
					R.color.vip_press_color));
			tv_vip_title.setTextColor(context.getResources().getColor(
					R.color.vip_press_color));
			tv_vip_price.setTextColor(context.getResources().getColor(
					R.color.vip_press_color));
		} else {
			ll_vip_panel.setBackgroundResource(R.drawable.btn_vip_selector);
			tv_vip_vision.setTextColor(context.getResources().getColorStateList(
					R.color.text_vip_gray_selector));
			tv_vip_title.setTextColor(context.getResources().getColorStateList(
					R.color.text_vip_main_selector));
			tv_vip_price.setTextColor(context.getResources().getColorStateList(
					R.color.text_vip_main_selector));
		}
		tv_vip_title.setText(info.getVipTitle());
		tv_vip_sale.setText(info.getVipSale());
		tv_vip_price.setText(info.getVipPrice());
		if (!TextUtils.isEmpty(info.getVipVision())) {
			tv_vip_vision.setVisibility(View.VISIBLE);
			tv_vip_vision.setText(info.getVipVision());
		} else {
			tv_vip_vision.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(info.getVipSummary())) {
			tv_vip_summary.setVisibility(View.VISIBLE);
			tv_vip_summary.setText(info.getVipSummary());
		} else {
			tv_vip_summary.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

}
