/*
 * Shows two paged lists of account flows, each on its own tab with its own refresh layout,
 * recycler, adapter, total and page counter. Tab 1 is the account list, which requests type 2, and
 * tab 2 is the bond list, which requests type 1. onCreate shows tab 1 and loads page 1 of both
 * lists. Pull-to-refresh requests page 1 again. Load-more requests the next page only while the
 * server total exceeds the rows already held. The presenter's callbacks route each result back to
 * the matching list by type. Tapping a row opens RechargeDetailActivity with that row's JSON in
 * the "order" extra.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.RechargeAdapter;
import com.quariria.customer.presenter.AccountFlowPresenter;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.view.AccountFlowView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration;

import java.util.ArrayList;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**交易明细
 */
@ContentView(R.layout.activity_recharge_list)
public class RechargeListActivity extends BaseActivity implements AccountFlowView {
    @ViewInject(R.id.cl_account_list)
    private ConstraintLayout accountLayout;

    @ViewInject(R.id.tv_account_list)
    private TextView accountTabText;

    @ViewInject(R.id.line_account_list)
    private View accountTabLine;

    @ViewInject(R.id.rl_account)
    private SmartRefreshLayout accountRefresh;

    @ViewInject(R.id.rv_account)
    private SwipeMenuRecyclerView accountRecycler;

    @ViewInject(R.id.cl_bond_list)
    private ConstraintLayout bondLayout;

    @ViewInject(R.id.tv_bond_list)
    private TextView bondTabText;

    @ViewInject(R.id.line_bond_list)
    private View bondTabLine;

    @ViewInject(R.id.rl_bond)
    private SmartRefreshLayout bondRefresh;

    @ViewInject(R.id.rv_bond)
    private SwipeMenuRecyclerView bondRecycler;

    private AccountFlowPresenter presenter = new AccountFlowPresenter();

    private RechargeAdapter accountAdapter = new RechargeAdapter();

    /**
     * Last "total" the server reported for type 2; load-more compares it with the adapter's row
     * count to decide whether more pages exist.
     */
    private int accountTotal = 0;

    /**
     * Page number of the last type 2 response, stored in onAccountFlowLoaded; load-more asks for
     * this plus one.
     */
    private int accountPage = 1;

    private RechargeAdapter bondAdapter = new RechargeAdapter();

    private int bondTotal = 0;

    private int bondPage = 1;

    /**
     * Shared by every request for both lists, both on first load and on load-more.
     */
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        // Tab 1 is the account list, so the account list is visible first.
        switchTab(1);

        // Type 2 is the account list and type 1 the bond list; onAccountFlowLoaded,
        // onRefreshFinished and onLoadMoreFinished route on the same values.
        presenter.getAccountFlowList(2, 1, pageSize);
        presenter.getAccountFlowList(1, 1, pageSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenter.detachView();
    }

    private void initView() {
        initTitle("交易明细");

        presenter.attachView(this);
        initRefresh();
        initRecycler();
    }

    @Event({R.id.cl_account_list, R.id.cl_bond_list})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_account_list:
                switchTab(1);
                break;

            case R.id.cl_bond_list:
                switchTab(2);
                break;
        }
    }

    /**
     * Tab numbers do not match request types: tab 1 shows the account list, which uses type 2. Any
     * value other than 1 or 2 changes nothing.
     */
    private void switchTab(int tab) {
        switch (tab) {
            case 1:
                accountTabText.setTextColor(getResources().getColor(R.color.green));
                accountTabLine.setVisibility(View.VISIBLE);
                bondTabText.setTextColor(getResources().getColor(R.color.text_gray3));
                bondTabLine.setVisibility(View.GONE);

                accountRefresh.setVisibility(View.VISIBLE);
                bondRefresh.setVisibility(View.GONE);
                break;

            case 2:
                accountTabText.setTextColor(getResources().getColor(R.color.text_gray3));
                accountTabLine.setVisibility(View.GONE);
                bondTabText.setTextColor(getResources().getColor(R.color.green));
                bondTabLine.setVisibility(View.VISIBLE);

                accountRefresh.setVisibility(View.GONE);
                bondRefresh.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initRefresh() {
        bondRefresh.setRefreshHeader(new ClassicsHeader(this));
        bondRefresh.setRefreshFooter(new ClassicsFooter(this));
        // With auto load-more off, the next page loads only on the user's pull-up gesture, not
        // just on reaching the end of the list.
        bondRefresh.setEnableAutoLoadmore(false);

        // Pull to refresh asks for page 1 again, so onAccountFlowLoaded clears the list before
        // adding rows.
        bondRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                presenter.getAccountFlowList(1, 1, pageSize);
            }
        });

        bondRefresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Example: total 45 with 40 rows held after page 2 means 45 > 40, so page 3 is
                // requested; once 45 rows are held, the footer is set to no-more-data without any
                // request.
                if (bondTotal > bondAdapter.getItemCount()) {
                    presenter.getAccountFlowList(1, bondPage + 1, pageSize);
                } else {
                    bondRefresh.finishLoadmoreWithNoMoreData();
                }
            }
        });

        accountRefresh.setRefreshHeader(new ClassicsHeader(this));
        accountRefresh.setRefreshFooter(new ClassicsFooter(this));
        accountRefresh.setEnableAutoLoadmore(false);

        accountRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                presenter.getAccountFlowList(2, 1, pageSize);
            }
        });

        accountRefresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                if (accountTotal > accountAdapter.getItemCount()) {
                    presenter.getAccountFlowList(2, accountPage + 1, pageSize);
                } else {
                    accountRefresh.finishLoadmoreWithNoMoreData();
                }
            }
        });
    }

    private void initRecycler() {
        bondRecycler.setLayoutManager(new LinearLayoutManager(this));
        bondRecycler.addItemDecoration(new DefaultItemDecoration(ContextCompat.getColor(this, android.R.color.darker_gray)));
        // Each list opens details from its own adapter, so a position always indexes the list that
        // was tapped.
        bondRecycler.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                JSONObject orderJson = bondAdapter.getItem(position);
                Intent intent = new Intent(RechargeListActivity.this, RechargeDetailActivity.class);
                intent.putExtra("order", orderJson.toString());
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        bondRecycler.setAdapter(bondAdapter);

        accountRecycler.setLayoutManager(new LinearLayoutManager(this));
        accountRecycler.addItemDecoration(new DefaultItemDecoration(ContextCompat.getColor(this, android.R.color.darker_gray)));
        accountRecycler.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                JSONObject orderJson = accountAdapter.getItem(position);
                Intent intent = new Intent(RechargeListActivity.this, RechargeDetailActivity.class);
                intent.putExtra("order", orderJson.toString());
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        accountRecycler.setAdapter(accountAdapter);
    }

    @Override
    public void onAccountFlowLoaded(int type, JSONObject orderJson, int page) {
        // Only type 1 updates the bond list; any other type goes to the account list.
        if (type == 1) {
            bondTotal = orderJson.optInt("total");
            // The list is cleared for a page 1 reply, so a refresh replaces the rows instead of
            // appending to them. It is also cleared for a reply reporting total 0, so an empty
            // result empties the list even on a later page.
            if (page == 1 || bondTotal == 0) {
                bondAdapter.clearItems();
            }
            // The page is stored even when the reply has no rows, so the next load-more asks for
            // page + 1 regardless.
            bondPage = page;
            ArrayList<JSONObject> bondList = JsonUtil.toList(orderJson.optJSONArray("rows"));
            bondAdapter.addItems(bondList);
        } else {
            accountTotal = orderJson.optInt("total");
            if (page == 1 || accountTotal == 0) {
                accountAdapter.clearItems();
            }
            accountPage = page;
            ArrayList<JSONObject> accountList = JsonUtil.toList(orderJson.optJSONArray("rows"));
            accountAdapter.addItems(accountList);
        }
    }

    @Override
    public void onRefreshFinished(int type) {
        // Stops the spinner of the list matching the request type, the same routing that
        // onAccountFlowLoaded uses.
        if (type == 1) {
            bondRefresh.finishRefresh();
        } else {
            accountRefresh.finishRefresh();
        }
    }

    @Override
    public void onLoadMoreFinished(int type) {
        if (type == 1) {
            // Example: total 45 with 45 rows held marks the footer as having no more data; with 40
            // rows held, finishLoadmore leaves load-more available for page 3.
            if (bondTotal <= bondAdapter.getItemCount()) {
                bondRefresh.finishLoadmoreWithNoMoreData();
            } else {
                bondRefresh.finishLoadmore();
            }
        } else {
            if (accountTotal <= accountAdapter.getItemCount()) {
                accountRefresh.finishLoadmoreWithNoMoreData();
            } else {
                accountRefresh.finishLoadmore();
            }
        }
    }
}
