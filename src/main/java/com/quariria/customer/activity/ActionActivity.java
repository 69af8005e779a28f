/*
 * Lists coupons through ActivityCouponPresenter, which loads pages and reports back through the
 * ActivityCouponView callbacks here. total and page change only when a page arrives, and they
 * drive pull-up: another page is asked for while total exceeds the items shown. A claimed coupon
 * is updated in place in onCouponReceived. The presenter is attached in onCreate before the first
 * load and detached in onDestroy.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.ActionCouponAdapter;
import com.quariria.customer.presenter.ActivityCouponPresenter;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.view.ActivityCouponView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Activity coupons of the user's school, 20 per page; tapping one not yet received claims it.
 */
@ContentView(R.layout.activity_coupon_list)
public class ActionActivity extends BaseActivity implements ActivityCouponView {

    private ActivityCouponPresenter presenter = new ActivityCouponPresenter();
    @ViewInject(R.id.rv_list)
    private SwipeMenuRecyclerView couponList;
    @ViewInject(R.id.rl_data)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.iv_no_coupon)
    private ImageView noCouponImage;

    private ActionCouponAdapter adapter = new ActionCouponAdapter();

    /**
     * The server's count of all coupons, taken from the latest page; compared with the adapter's
     * item count to decide whether pages remain.
     */
    private int total = 0;
    private int pageSize = 20;
    /**
     * Index of the last page shown; changed only in onActivityCouponsLoaded, so a load that never
     * returns does not move it.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("活动");
        presenter.attachView(this);
        initRefresh();
        couponList.setLayoutManager(new LinearLayoutManager(this));
        couponList.setSwipeItemClickListener((itemView, position) -> {
            JSONObject coupon = adapter.getItem(position);
            // optInt yields 0 when the key is missing, so such a coupon counts as not received;
            // received ones ignore taps.
            if (coupon.optInt("receiveFlag") == 0) {
                presenter.receiveActivityCoupon(position, coupon);
            }
        });
        couponList.setAdapter(adapter);
        presenter.loadActivityCoupons(page, pageSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setEnableAutoLoadmore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Asks for page 1 without touching page; the reply resets it and replaces the
                // list.
                presenter.loadActivityCoupons(1, pageSize);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // e.g. total 45 with 40 items after two pages asks for page 3; once 45 items are
                // shown, the footer reports no more data.
                if (total > adapter.getItemCount()) {
                    presenter.loadActivityCoupons(page + 1, pageSize);
                } else {
                    refreshLayout.finishLoadmoreWithNoMoreData();
                }
            }
        });
    }

    @Override
    public void onActivityCouponsLoaded(JSONObject data, int index) {
        total = data.optInt("total");
        // Page 1 replaces the list, later pages append to it.
        if (index == 1 || total == 0) {
            // total 0 also clears on a later page, so stale items do not stay beside the
            // empty-state image.
            adapter.clearItems();
        }
        page = index;
        adapter.addItems(JsonUtil.toList(data.optJSONArray("rows")));
        noCouponImage.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCouponReceived(int position, JSONObject coupon) {
        try {
            coupon.put("receiveFlag", 1);
        } catch (JSONException e) {
            // "receiveFlag" is a valid key, so put does not throw here.
        }
        // Re-renders that row with receiveFlag 1, so later taps on it skip the claim.
        adapter.updateItem(position, coupon);
        showToast("领取成功");
    }

    @Override
    public void onRefreshFinished() {
        refreshLayout.finishRefresh();
    }

    @Override
    public void onLoadMoreFinished() {
        if (total <= adapter.getItemCount()) {
            refreshLayout.finishLoadmoreWithNoMoreData();
        } else {
            refreshLayout.finishLoadmore();
        }
    }
}
