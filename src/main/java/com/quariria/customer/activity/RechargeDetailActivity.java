/*
 * Shows the details of one account-flow record, passed in as a JSON string in the "order" extra by
 * the list screen. onCreate attaches the no-op presenter and then calls fillOrderData once, which
 * parses the string and fills each text view using opt* lookups. Missing keys therefore fall back
 * to defaults rather than throwing.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.quariria.customer.R;
import com.quariria.customer.presenter.NoopPresenter;
import com.quariria.customer.util.DateUtil;
import com.quariria.customer.view.DetailView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_recharge_detail)
public class RechargeDetailActivity extends BaseActivity implements DetailView {
    @ViewInject(R.id.tv_order)
    private TextView orderText;

    @ViewInject(R.id.tv_pay_type)
    private TextView payTypeText;

    @ViewInject(R.id.tv_money)
    private TextView moneyText;

    @ViewInject(R.id.tv_pay_state)
    private TextView payStateText;

    @ViewInject(R.id.tv_time)
    private TextView timeText;

    @ViewInject(R.id.tv_remark_title)
    private TextView remarkTitleText;

    @ViewInject(R.id.tv_remark)
    private TextView remarkText;

    private NoopPresenter presenter = new NoopPresenter();

    /**
     * Set only inside fillOrderData; nothing else in the class reads it.
     */
    private JSONObject orderJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        fillOrderData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenter.detachView();
    }

    private void initView() {
        presenter.attachView(this);
        initTitle("交易详情");
    }

    private void fillOrderData() {
        try {
            // A string that is not valid JSON throws JSONException here, which is caught below, so
            // every field keeps its layout text.
            orderJson = new JSONObject(getIntent().getStringExtra("order"));

            orderText.setText(orderJson.optString("tradeNum"));
            payTypeText.setText(orderJson.optString("flowName"));
            timeText.setText(DateUtil.formatTime(orderJson.optLong("createTime")));

            // 金额正负
            if (orderJson.optInt("flowDirection") == 1) {
                moneyText.setText("+" + orderJson.optDouble("referAmount") + "元");
            } else {
                moneyText.setText("-" + orderJson.optDouble("referAmount") + "元");
            }

            // A missing payType reads as 0 and so shows the first label; values outside 0 to 2
            // leave the layout's text.
            switch (orderJson.optInt("payType")) {
                case 0:
                    payStateText.setText("账户余额");
                    break;

                case 1:
                    payStateText.setText("支付宝");
                    break;

                case 2:
                    payStateText.setText("微信");
                    break;

                default:
                    break;
            }

            // 流水描述
            if (!TextUtils.isEmpty(orderJson.optString("remark"))) {
                remarkTitleText.setVisibility(View.VISIBLE);
                remarkText.setText(orderJson.optString("remark"));
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
