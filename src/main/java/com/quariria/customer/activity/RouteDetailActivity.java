/*
 * Shows one rental order from the JSON passed in the "route" extra and lets the user ask for a
 * refund. The presenter is attached on create and detached on destroy. Its replies come back
 * through two methods: onRentOrderLoaded swaps in the fresh order and calls refreshView, and
 * onRefundCausesLoaded opens the refund form. refreshView hides every optional row, fills the text
 * fields, then reveals rows according to the order's status. Leaving returns the current order and
 * its list position to the caller, so the list can replace that row.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.presenter.RentOrderDetailPresenter;
import com.quariria.customer.util.DateUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.RentOrderDetailView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_route_detail)
public class RouteDetailActivity extends BaseActivity implements RentOrderDetailView {

    @ViewInject(R.id.tv_order)
    private TextView orderNumView;
    @ViewInject(R.id.tv_car_number)
    private TextView carNumView;
    @ViewInject(R.id.tv_pay_state)
    private TextView payStateView;
    @ViewInject(R.id.tv_pay_money)
    private TextView payMoneyView;
    @ViewInject(R.id.tv_start_time)
    private TextView startTimeView;
    @ViewInject(R.id.tv_return_time)
    private TextView returnTimeView;
    @ViewInject(R.id.tv_rent_dur)
    private TextView rentDurationView;
    @ViewInject(R.id.tv_pay_type_title)
    private TextView payTypeTitleView;
    @ViewInject(R.id.tv_pay_type)
    private TextView payTypeView;
    @ViewInject(R.id.tv_free_money_title)
    private TextView freeMoneyTitleView;
    @ViewInject(R.id.tv_free_money)
    private TextView freeMoneyView;
    @ViewInject(R.id.tv_real_money_title)
    private TextView realMoneyTitleView;
    @ViewInject(R.id.tv_real_money)
    private TextView realMoneyView;
    @ViewInject(R.id.tv_pay_time_title)
    private TextView payTimeTitleView;
    @ViewInject(R.id.tv_pay_time)
    private TextView payTimeView;
    @ViewInject(R.id.tv_refund_state_title)
    private TextView refundStateTitleView;
    @ViewInject(R.id.tv_refund_state)
    private TextView refundStateView;
    @ViewInject(R.id.tv_refund_money_title)
    private TextView refundMoneyTitleView;
    @ViewInject(R.id.tv_refund_money)
    private TextView refundMoneyView;
    @ViewInject(R.id.btn_refund)
    private Button refundButton;
    @ViewInject(R.id.cl_order)
    private ConstraintLayout orderLayout;

    /**
     * Created with the activity; attachView in initPresenter and detachView in onDestroy bracket
     * its use.
     */
    private RentOrderDetailPresenter presenter = new RentOrderDetailPresenter();
    /**
     * Holds the order on screen: parsed from the intent extra, then replaced by each reloaded
     * order, and handed back by onBackPressed.
     */
    private JSONObject order;
    /**
     * Tags the refund form request; the parameter of onActivityResult shadows this name, so the
     * check there reads this.requestCode.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        parseRouteIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled refund form leaves the order as it was and shows no toast.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == this.requestCode) {
            try {
                showToast("提交成功");
                // Re-queries the order after a submitted refund so the new status is shown. The
                // reply arrives in onRentOrderLoaded, which replaces order and redraws.
                presenter.queryRentOrder(order.getString("orderNum"));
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

    @Override
    public void onBackPressed() {
        // Returns the order JSON, possibly updated by a reload, with the position this screen was
        // opened with; position falls back to 0 if the extra is absent.
        Intent intent = new Intent();
        intent.putExtra("route", order.toString());
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        setResult(RESULT_OK, intent);
        finish();
        // Uses the same fade as the list uses when opening this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initPresenter() {
        initTitle("行程详情");
        presenter.attachView(this);
    }

    private void parseRouteIntent() {
        try {
            // The extra holds the order that the list serialized with toString; if parsing throws,
            // order keeps its null default.
            order = new JSONObject(getIntent().getStringExtra("route"));
            LogUtil.log("选中的订单详情", order.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshView() {
        // Rows shown only for some statuses are hidden first, so a redraw after a status change
        // starts with them hidden.
        freeMoneyTitleView.setVisibility(View.GONE);
        freeMoneyView.setVisibility(View.GONE);
        realMoneyTitleView.setVisibility(View.GONE);
        realMoneyView.setVisibility(View.GONE);
        payTimeTitleView.setVisibility(View.GONE);
        payTimeView.setVisibility(View.GONE);
        payTypeTitleView.setVisibility(View.GONE);
        payTypeView.setVisibility(View.GONE);
        refundButton.setVisibility(View.GONE);

        orderNumView.setText(order.optString("orderNum"));
        carNumView.setText(order.optString("carNum"));
        // optDouble falls back to 0 and string concatenation prints a double, so an amount of 12
        // shows as "12.0元" and a missing amount as "0.0元".
        payMoneyView.setText(order.optDouble("orderAmount", 0) + "元");
        freeMoneyView.setText(order.optDouble("couponPayAmount", 0) + "元");
        realMoneyView.setText(order.optDouble("payAmount", 0) + "元");
        startTimeView.setText(order.optString("rentStartTime"));
        returnTimeView.setText(order.optString("rentEndTime"));
        rentDurationView.setText(order.optString("rentUseDuration"));
        // updateTime is taken as milliseconds, since the refund window check below compares it
        // with System.currentTimeMillis(); a missing value gives 0.
        payTimeView.setText(DateUtil.formatTime(order.optLong("updateTime")));
        // Only types 0 and 1 have labels; any other value leaves whatever text the view already
        // had.
        switch (order.optInt("payType")) {
            case 0:
                payTypeView.setText("余额支付");
                break;
            case 1:
                payTypeView.setText("支付宝");
                break;
        }
        switch (order.optInt("status")) {
            case 0:
                // Status 0 closes the screen at once and hands the order back to the list; the
                // list also refuses to open orders with this status.
                onBackPressed();
                break;
            case 1:
                payStateView.setText("待支付");
                break;
            case 2:
                payStateView.setText("交易关闭");
                // A closed order with a zero amount keeps only the basic rows. A nonzero one also
                // shows the amounts and payment type, and the time row is relabelled as review
                // time.
                if (order.optDouble("orderAmount", 0) != 0) {
                    freeMoneyTitleView.setVisibility(View.VISIBLE);
                    freeMoneyView.setVisibility(View.VISIBLE);
                    realMoneyTitleView.setVisibility(View.VISIBLE);
                    realMoneyView.setVisibility(View.VISIBLE);
                    payTimeTitleView.setVisibility(View.VISIBLE);
                    payTimeTitleView.setText("审核时间:");
                    payTimeView.setVisibility(View.VISIBLE);
                    payTypeTitleView.setVisibility(View.VISIBLE);
                    payTypeView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                payStateView.setText("支付成功");
                freeMoneyTitleView.setVisibility(View.VISIBLE);
                freeMoneyView.setVisibility(View.VISIBLE);
                realMoneyTitleView.setVisibility(View.VISIBLE);
                realMoneyView.setVisibility(View.VISIBLE);
                payTimeTitleView.setVisibility(View.VISIBLE);
                payTimeView.setVisibility(View.VISIBLE);
                payTypeTitleView.setVisibility(View.VISIBLE);
                payTypeView.setVisibility(View.VISIBLE);
                // refund is offered only within three hours of the last update
                if (order.optDouble("orderAmount", 0) != 0 && System.currentTimeMillis() - order.optLong("updateTime") < 60 * 60 * 3 * 1000) {
                    refundButton.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                payStateView.setText("退款审核中");
                freeMoneyTitleView.setVisibility(View.VISIBLE);
                freeMoneyView.setVisibility(View.VISIBLE);
                realMoneyTitleView.setVisibility(View.VISIBLE);
                realMoneyView.setVisibility(View.VISIBLE);
                payTimeTitleView.setVisibility(View.VISIBLE);
                // While a refund is under review, the time row is labelled as the application
                // time.
                payTimeTitleView.setText("申请时间:");
                payTimeView.setVisibility(View.VISIBLE);
                payTypeTitleView.setVisibility(View.VISIBLE);
                payTypeView.setVisibility(View.VISIBLE);
                break;
            case 5:
                payStateView.setText("交易结束");
                freeMoneyTitleView.setVisibility(View.VISIBLE);
                freeMoneyView.setVisibility(View.VISIBLE);
                realMoneyTitleView.setVisibility(View.VISIBLE);
                realMoneyView.setVisibility(View.VISIBLE);
                payTimeTitleView.setVisibility(View.VISIBLE);
                // A nonzero refundAmount means the refund succeeded, and its amount is shown.
                // Otherwise a non-empty refundRemark is shown as the failure reason. With neither,
                // the time row keeps its earlier title.
                if (order.optDouble("refundAmount", 0) != 0) {
                    payTimeTitleView.setText("退款时间:");
                    refundStateTitleView.setVisibility(View.VISIBLE);
                    refundStateView.setVisibility(View.VISIBLE);
                    refundStateView.setText("退款成功");
                    refundMoneyTitleView.setVisibility(View.VISIBLE);
                    refundMoneyView.setVisibility(View.VISIBLE);
                    refundMoneyView.setText(order.optDouble("refundAmount", 0) + "元");
                } else if (!TextUtils.isEmpty(order.optString("refundRemark"))) {
                    payTimeTitleView.setText("处理时间:");
                    refundStateTitleView.setVisibility(View.VISIBLE);
                    refundStateView.setVisibility(View.VISIBLE);
                    refundStateView.setText("退款失败，" + order.optString("refundRemark"));
                }
                payTimeView.setVisibility(View.VISIBLE);
                payTypeTitleView.setVisibility(View.VISIBLE);
                payTypeView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Event({R.id.btn_refund})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_refund:
                // The cause list arrives in onRefundCausesLoaded, which opens the refund form.
                presenter.getRefundCauseList();
                break;
        }
    }

    @Override
    public void onRentOrderLoaded(JSONObject object) {
        // Replaces the held order, so a later back press returns the reloaded state.
        order = object;
        refreshView();
    }

    @Override
    public void onRefundCausesLoaded(JSONArray array) {
        Intent intent = new Intent(this, RefundRentActivity.class);
        // The form receives the cause list as a JSON string and the order number it refunds.
        intent.putExtra("refundCause", array.toString());
        intent.putExtra("orderNum", order.optString("orderNum"));
        // The result comes back to onActivityResult under requestCode.
        startActivityForResult(intent, requestCode);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
