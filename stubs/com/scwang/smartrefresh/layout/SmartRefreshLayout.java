package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.a.f;
import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.d.b_2;
import com.scwang.smartrefresh.layout.d.d;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry), carrying the shrunk member
 * names the app's callers use: a(g) setRefreshHeader, a(f) setRefreshFooter, f(boolean)
 * setEnableAutoLoadmore, a(d) setOnRefreshListener, a(b_2) setOnLoadmoreListener, g()
 * finishRefresh, h() finishLoadmore, i() finishLoadmoreWithNoMoreData.
 * <p>
 * It wraps the list given in XML. A finger that goes down while the list is at its top and moves
 * down by at least the pull distance starts a refresh when it lifts; one that goes down while the
 * list is at its end and moves up by that distance starts a load. The header or footer shows until
 * the app ends the refresh or the load. After i() no load starts until the next refresh.
 */
public class SmartRefreshLayout extends FrameLayout implements j {

    private static final int PULL_DISTANCE_DP = 60;

    private View content;
    private View header;
    private View footer;
    private d refreshListener;
    private b_2 loadmoreListener;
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

    public j a(g header) {
        this.header = setEdgeView(this.header, (View) header, Gravity.TOP, refreshing);
        return this;
    }

    public j a(f footer) {
        this.footer = setEdgeView(this.footer, (View) footer, Gravity.BOTTOM, loading);
        return this;
    }

    /**
     * Whether a load also starts when the list is simply scrolled up to its end, without a pull.
     */
    public j f(boolean enabled) {
        autoLoadmore = enabled;
        return this;
    }

    public j a(d listener) {
        refreshListener = listener;
        return this;
    }

    public j a(b_2 listener) {
        loadmoreListener = listener;
        return this;
    }

    public j g() {
        refreshing = false;
        show(header, false);
        return this;
    }

    public j h() {
        loading = false;
        show(footer, false);
        return this;
    }

    public j i() {
        noMoreData = true;
        return h();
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
            refreshListener.a_(this);
        }
    }

    private void startLoadmore() {
        if (noMoreData) {
            return;
        }
        loading = true;
        show(footer, true);
        if (loadmoreListener != null) {
            loadmoreListener.a(this);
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
