package com.fenbera.safephotopro.adapter.base;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    /**
     * 在 convertView 的 tag 中缓存子控件
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            view.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = view.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
