/*
 * Shows a paged coupon list with pull-to-refresh and pull-up loading, and in selection mode hands
 * the tapped coupon back to the caller. The int type extra picks the mode. Mode 0 lists the user's
 * coupons. Mode 1 asks for coupons that fit an order described by the orderAmount, schoolId and
 * carType extras, and makes a tap return a result. Requests go through CouponPresenter, whose
 * callbacks update total and page, refill the adapter and end the refresh or load-more animation.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.CouponAdapter;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.presenter.CouponPresenter;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.CouponView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_coupon_list)
public class CouponListActivity extends BaseActivity implements CouponView{

    private CouponPresenter presenter=new CouponPresenter();
    @ViewInject(R.id.rv_list)
    private SwipeMenuRecyclerView couponList;
    @ViewInject(R.id.rl_data)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.iv_no_coupon)
    private ImageView noCouponImage;

    private CouponAdapter adapter=new CouponAdapter();

    /**
     * Row count reported by the last response, not the number of rows held locally. The load-more
     * listener and onLoadMoreFinished compare it with adapter.getItemCount().
     */
    private int total=0;

    private int pageSize=20;
    /**
     * Last page whose response arrived. It changes only in the load callbacks, so a load-more that
     * never returns data asks for the same page+1 again next time.
     */
    private int page=1;

    private int type=0;
    //type 0默认 1选择优惠券(需要上传参数)
    private double orderAmount;
    private int schoolId;
    private int carType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // init runs before loadCoupons so the presenter is attached and the list has its adapter
        // before the first request.
        loadCoupons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }


    private void init(){
        initTitle("优惠券");
        presenter.attachView(this);

        initRefresh();
        initList();
    }

    private void loadCoupons(){

        // Kept in the field because the refresh, load-more and click listeners read it later. A
        // value other than 0 or 1 requests nothing.
        type=getIntent().getIntExtra("type",0);
        switch (type){

            case 0:
                presenter.loadUserCoupons(page,pageSize);
                break;

            case 1:
                // Stored so that refresh and load-more repeat the same query. Missing extras
                // default to 0.
                orderAmount=getIntent().getDoubleExtra("orderAmount",0);
                schoolId=getIntent().getIntExtra("schoolId",0);
                carType=getIntent().getIntExtra("carType",0);

                presenter.loadCouponsByOrder(page,pageSize,orderAmount,schoolId,carType);
                break;
        }

    }

    private void initRefresh(){
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));

        // The next page waits for an explicit pull-up rather than loading when the list reaches
        // its end.
        refreshLayout.setEnableAutoLoadmore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {

                switch (type){

                    case 0:
                        // Refresh always asks for page 1, whose callback clears the adapter before
                        // adding rows.
                        presenter.loadUserCoupons(1,pageSize);
                        break;

                    case 1:
                        presenter.loadCouponsByOrder(1,pageSize,orderAmount,schoolId,carType);
                        break;
                }

            }
        });

        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {

                // With pageSize 20 and total 45, page 1 leaves 20 rows, so page 2 is requested.
                // That leaves 40, so page 3 follows. Then 45 is not greater than 45, and the
                // footer shows no more data.
                if (total>adapter.getItemCount()){

                    switch (type){

                        case 0:
                            presenter.loadUserCoupons(page+1,pageSize);
                            break;

                        case 1:
                            presenter.loadCouponsByOrder(page+1,pageSize,orderAmount,schoolId,carType);
                            break;
                    }


                }else {

                    refreshLayout.finishLoadmoreWithNoMoreData();
                }
            }

        });
    }

    private void initList(){


        couponList.setLayoutManager(new LinearLayoutManager(this));

        couponList.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {

                LogUtil.log("选择优惠券",adapter.getItem(position).toString());

                // Only selection mode (type 1) reacts to a tap; in mode 0 the tap is just logged.
                switch (type){

                    case 1:
                        Intent intent=new Intent();
                        intent.putExtra("userCouponId",adapter.getItem(position).optString("id"));
                        // optDouble yields NaN when the row has no amount, and that NaN is what
                        // the caller receives.
                        intent.putExtra("couponAmount",adapter.getItem(position).optDouble("amount"));
                        setResult(RESULT_OK,intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 淡入淡出
                        break;

                }
            }
        });

    couponList.setAdapter(adapter);

    }

    @Override
    public void onUserCouponsLoaded(JSONObject data, int index) {

        total=data.optInt("total");

        // Page 1 replaces the list. A zero total also clears it, even for a later page, so old
        // rows never sit beside the empty-state image.
        if (index==1 || total==0){

            adapter.clearItems();

        }

        // page advances only here, after data arrives, which keeps load-more's page+1 in step with
        // what the adapter holds.
        page=index;

        ArrayList<JSONObject> list= JsonUtil.toList(data.optJSONArray("rows"));

        adapter.addItems(list);


        // The empty image follows the server total, not the number of rows just added.
        if (total==0){

            noCouponImage.setVisibility(View.VISIBLE);

        }else {

            noCouponImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onOrderCouponsLoaded(JSONObject data, int page) {

        // Uses the same paging as onUserCouponsLoaded. A zero total shows a dialog instead, and
        // confirming it leaves the screen.
        total=data.optInt("total");

        if (page==1 || total==0){

            adapter.clearItems();

        }

        // this.page is needed because the parameter shadows the field.
        this.page=page;

        ArrayList<JSONObject> list= JsonUtil.toList(data.optJSONArray("rows"));

        adapter.addItems(list);

        if (total==0){

            showDialog("提示", "您暂时没有可用的优惠券~", "好的", "", new DialogListener() {
                @Override
                public void onConfirm() {

                    onBackPressed();
                }

                @Override
                public void onCancel() {

                }
            });

        }
    }

    @Override
    public void onRefreshFinished() {

        // Only stops the header animation, since the load callbacks have already updated the list.
        refreshLayout.finishRefresh();
    }

    @Override
    public void onLoadMoreFinished() {

        // Same test as the load-more listener: once every reported row is held, the footer enters
        // its no-more-data state, so further pulls stop requesting.
        if (total<=adapter.getItemCount()){

            refreshLayout.finishLoadmoreWithNoMoreData();

        }else {

            refreshLayout.finishLoadmore();
        }

    }
}
