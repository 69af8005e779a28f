package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry), with the members the app
 * calls.
 * <p>
 * It wraps the list given in XML. A finger that goes down while the list is at its top and moves
 * down by at least the pull distance starts a refresh when it lifts; one that goes down while the
 * list is at its end and moves up by that distance starts a load. The header or footer shows until
 * the app ends the refresh or the load. After finishLoadmoreWithNoMoreData() no load starts until
 * the next refresh.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int PULL_DISTANCE_DP = 60;

    private View content;
    private View header;
    private View footer;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean autoLoadmore = true;
    private boolean refreshing;
    private boolean loading;
    private boolean noMoreData;

    private float downY;
    private boolean downAtTop;
    private boolean downAtEnd;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            content = getChildAt(0);
        }
    }

    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        this.header = setEdgeView(this.header, (View) header, Gravity.TOP, refreshing);
        return this;
    }

    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        this.footer = setEdgeView(this.footer, (View) footer, Gravity.BOTTOM, loading);
        return this;
    }

    /**
     * Whether a load also starts when the list is simply scrolled up to its end, without a pull.
     */
    public RefreshLayout setEnableAutoLoadmore(boolean enabled) {
        autoLoadmore = enabled;
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    public RefreshLayout finishRefresh() {
        refreshing = false;
        show(header, false);
        return this;
    }

    public RefreshLayout finishLoadmore() {
        loading = false;
        show(footer, false);
        return this;
    }

    public RefreshLayout finishLoadmoreWithNoMoreData() {
        noMoreData = true;
        return finishLoadmore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtTop = content == null || !content.canScrollVertically(-1);
                downAtEnd = content == null || !content.canScrollVertically(1);
                break;
            case MotionEvent.ACTION_UP:
                float pulled = ev.getY() - downY;
                float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                boolean atEnd = content == null || !content.canScrollVertically(1);
                if (refreshing || loading) {
                    break;
                }
                if (downAtTop && pulled >= pullDistance) {
                    startRefresh();
                } else if ((downAtEnd || autoLoadmore) && atEnd && -pulled >= (autoLoadmore
                        ? ViewConfiguration.get(getContext()).getScaledTouchSlop() : pullDistance)) {
                    startLoadmore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh() {
        refreshing = true;
        // A refresh reloads the list from its first page, so it may have more pages again.
        noMoreData = false;
        show(header, true);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadmore() {
        if (noMoreData) {
            return;
        }
        loading = true;
        show(footer, true);
        if (loadmoreListener != null) {
            loadmoreListener.onLoadmore(this);
        }
    }

    private View setEdgeView(View old, View view, int gravity, boolean visible) {
        if (old != null) {
            removeView(old);
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        show(view, visible);
        return view;
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
