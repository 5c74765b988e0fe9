package com.fenbera.safephotopro.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表，子类只需实现 getItemView；可为行内控件设置点击回调
 */
public abstract class AdapterCallbacks<T> extends BaseAdapter {

    public interface ItemActionListener {
        void onItemAction(View actionView, View cellContainer, Integer position, Object cell);
    }

    protected Context context;
    protected LayoutInflater inflater;
    private List<T> list = new ArrayList<T>();
    private final SparseArray<ItemActionListener> actionListeners = new SparseArray<ItemActionListener>();

    public AdapterCallbacks(Context context, List<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setData(list);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View cell = getItemView(position, convertView, parent);
        for (int i = 0; i < actionListeners.size(); i++) {
            final ItemActionListener listener = actionListeners.valueAt(i);
            View actionView = cell.findViewById(actionListeners.keyAt(i));
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction(v, cell, position, getItem(position));
                    }
                });
            }
        }
        return cell;
    }

    public List<T> getData() {
        return list;
    }

    public void setData(List<T> data) {
        list = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        if (data != null) {
            list.addAll(data);
        }
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return list;
    }

    public void setItems(List<T> items) {
        setData(items);
    }

    public List<T> getList() {
        return list;
    }

    public List<T> getDataList() {
        return list;
    }

    public void setDataList(List<T> data) {
        setData(data);
    }

    public List<T> getFileList() {
        return list;
    }

    public void setFileList(List<T> data) {
        setData(data);
    }

    public void addFileList(List<T> data) {
        addData(data);
    }

    public void addItem(int position, T item) {
        list.add(position, item);
        notifyDataSetChanged();
    }

    public void setItem(int position, T item) {
        list.set(position, item);
        notifyDataSetChanged();
    }

    public void updateItem(int position, T item) {
        setItem(position, item);
    }

    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void setActionListener(int viewId, ItemActionListener listener) {
        actionListeners.put(viewId, listener);
        notifyDataSetChanged();
    }

    public void setOnViewClickListener(int viewId, ItemActionListener listener) {
        setActionListener(viewId, listener);
    }

    public void setOnItemViewClickListener(int viewId, ItemActionListener listener) {
        setActionListener(viewId, listener);
    }
}
