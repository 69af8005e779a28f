/*
 * Shows the user's rental orders as a paged list loaded through the presenter. Each reply goes to
 * onRentOrdersLoaded, which records the total and the page, clears the adapter for page 1 or an
 * empty result, and appends the rows. Pull-to-refresh reloads page 1. Load-more asks for the next
 * page only while the reported total exceeds the rows held. Tapping an order whose status is not 0
 * opens the detail screen with its position, and the order that screen returns replaces that row.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.RouteAdapter;
import com.quariria.customer.presenter.RentOrderListPresenter;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.view.RentOrderListView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_route_list)
public class RouteListActivity extends BaseActivity implements RentOrderListView {

    @ViewInject(R.id.rv_list)
    private SwipeMenuRecyclerView routeList;
    @ViewInject(R.id.iv_no_route)
    private ImageView noRouteImage;
    @ViewInject(R.id.view_line)
    private View divider;
    @ViewInject(R.id.rl_data)
    private SmartRefreshLayout refreshLayout;

    private RentOrderListPresenter presenter = new RentOrderListPresenter();
    private RouteAdapter adapter = new RouteAdapter();
    /**
     * Order count reported by the latest reply; it is compared with the adapter's item count to
     * decide whether more pages exist.
     */
    private int total = 0;
    private int pageSize = 20;
    /**
     * Last page received; load-more requests page + 1.
     */
    private int page = 1;
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // The first page is requested only after initView has attached the view.
        presenter.loadRentOrders(page, pageSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == this.requestCode) {
            try {
                JSONObject route = new JSONObject(data.getStringExtra("route"));
                // The detail screen sends back the position it was opened with, so the updated
                // order overwrites the same row.
                adapter.updateItem(data.getIntExtra("position", 0), route);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    private void initView() {
        initTitle("我的行程");
        presenter.attachView(this);
        setupRefresh();
        setupList();
    }

    private void setupRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // More rows load only on an explicit pull-up.
        refreshLayout.setEnableAutoLoadmore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh always asks for page 1, which onRentOrdersLoaded treats as a reset.
                presenter.loadRentOrders(1, pageSize);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // With pageSize 20, total 45 and 40 rows held, this asks for page 3. Once 45 rows
                // are held, the footer stops with no more data.
                if (total > adapter.getItemCount())
                    presenter.loadRentOrders(page + 1, pageSize);
                else {
                    onLoadMoreFinished();
                    RouteListActivity.this.refreshLayout.finishLoadmoreWithNoMoreData();
                }
            }
        });
    }

    private void setupList() {
        routeList.setLayoutManager(new LinearLayoutManager(this));
        routeList.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Orders with status 0 do not open; the detail screen would close itself for that
                // status anyway.
                if (adapter.getItem(position).optInt("status") != 0) {
                    Intent intent = new Intent(RouteListActivity.this, RouteDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("route", adapter.getItem(position).toString());
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
        routeList.setAdapter(adapter);
    }

    @Override
    public void onRentOrdersLoaded(JSONObject object, int pg) {
        total = object.optInt("total");
        // A total of 0 also clears the list, so old rows vanish when the server reports none.
        if (pg == 1 || total == 0)
            adapter.clearItems();
        // The page advances only when a reply arrives, so a request that never answers does not
        // skip a page.
        this.page = pg;
        ArrayList<JSONObject> objects = JsonUtil.toList(object.optJSONArray("rows"));
        adapter.addItems(objects);
        if (total == 0) {
            noRouteImage.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        } else {
            noRouteImage.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefreshFinished() {
        refreshLayout.finishRefresh();
    }

    @Override
    public void onLoadMoreFinished() {
        // Runs when a load-more request ends. The footer shows no more data once every reported
        // order is held.
        if (total <= adapter.getItemCount())
            refreshLayout.finishLoadmoreWithNoMoreData();
        else
            refreshLayout.finishLoadmore();
    }

}
