package com.fenbera.safephotopro.jview.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.fenbera.safephotopro.R;

/**
 * ListView with a pull-down-to-refresh header (row 0) and a footer that loads
 * the next page by itself as soon as the last row comes into sight.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;
    private static final int SCROLL_DURATION = 400;
    private static final float OFFSET_RADIO = 1.8f;

    private Scroller scroller;
    private XListViewListener listener;
    private float lastY = -1;

    private View headerContainer;
    private TextView headerHint;
    private ProgressBar headerProgress;
    private int headerHeight;
    private int headerState = -1;
    private boolean refreshing = false;

    private View footerContent;
    private boolean pullLoadEnable = false;
    private boolean loading = false;

    public XListViewByAutoLoad(Context context) {
        super(context);
        init(context);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        super.setOnScrollListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);

        View headerView = inflater.inflate(R.layout.xlistview_header, null);
        headerContainer = headerView.findViewById(R.id.xlistview_header_container);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        headerHeight = headerView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
        setHeaderState(STATE_NORMAL);
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /** Shows the loading footer and lets it fetch the next page when it comes into sight. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable)
            loading = false;
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (pullLoadEnable && !loading && !refreshing && listener != null && rows > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            // called from layout: let the layout pass finish before the page is asked for
            post(new Runnable() {
                @Override
                public void run() {
                    if (loading && listener != null)
                        listener.onLoadMore();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0)
                    lastY = ev.getRawY();
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                    setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
                    if (!refreshing)
                        setHeaderState(getVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (!refreshing && getVisibleHeight() > headerHeight) {
                        refreshing = true;
                        setHeaderState(STATE_REFRESHING);
                        if (listener != null)
                            listener.onRefresh();
                    }
                    resetHeaderHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    private int getVisibleHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = Math.max(height, 0);
        headerContainer.setLayoutParams(lp);
    }

    /** Slides the header back: fully away, or to its own height while refreshing. */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        if (height == 0 || (refreshing && height <= headerHeight))
            return;
        int finalHeight = refreshing ? headerHeight : 0;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void setHeaderState(int state) {
        if (state == headerState)
            return;
        headerState = state;
        headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        if (state == STATE_READY)
            headerHint.setText(R.string.xlistview_header_hint_ready);
        else if (state == STATE_REFRESHING)
            headerHint.setText(R.string.xlistview_header_hint_loading);
        else
            headerHint.setText(R.string.xlistview_header_hint_normal);
    }
}
