/*
 * Lets the user pick one of the options drawn on six fixed buttons and pay for it. The options
 * arrive as a JSON array string in the "recharge_list" extra; they are reversed, drawn onto the
 * buttons, and the first is preselected. The pay button asks RechargePresenter for an order. The
 * order string returns in onRechargeOrderCreated and goes to the PayTask payment SDK on a worker
 * thread, and the result comes back to payHandler on the main thread. On success, a loading view
 * is shown for five seconds, then a dialog whose confirm sets RESULT_OK and closes the screen.
 */
package com.quariria.customer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.quariria.customer.R;
import com.quariria.customer.pay.PayResult;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.RechargeAccountView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_recharge_account)
public class RechargeAccountActivity extends BaseActivity implements RechargeAccountView {

    @ViewInject(R.id.tv_account)
    private TextView accountText;
    /**
     * The option the pay button charges for. It is replaced on every selectOption call, the first
     * being selectOption(0) in initViews.
     */
    private JSONObject selectedOption;
    @ViewInject(R.id.btn_recharge_account)
    private TextView rechargeButton;

    //充值管理
    private com.quariria.customer.presenter.RechargePresenter presenter = new com.quariria.customer.presenter.RechargePresenter();
    //充值选项样式
    private ArrayList<TextView> moneyButtons = new ArrayList<>();
    //充值选项
    private ArrayList<JSONObject> rechargeOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options are loaded before initViews because initViews ends with selectOption(0), which
        // reads rechargeOptions.
        loadRechargeOptions();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        // The success dialog still waiting after a payment does not open on a closed screen.
        payHandler.removeCallbacksAndMessages(null);
    }

    private void initViews() {
        presenter.attachView(this);
        initTitle("余额充值");

        moneyButtons.add((TextView) findViewById(R.id.tv_money1));
        moneyButtons.add((TextView) findViewById(R.id.tv_money2));
        moneyButtons.add((TextView) findViewById(R.id.tv_money3));
        moneyButtons.add((TextView) findViewById(R.id.tv_money4));
        moneyButtons.add((TextView) findViewById(R.id.tv_money5));
        moneyButtons.add((TextView) findViewById(R.id.tv_money6));

        selectOption(0);
    }

    private void loadRechargeOptions() {
        try {
            // Collections.reverse flips the converted list, so the first button shows what was the
            // list's last element.
            rechargeOptions = JsonUtil.toList(new JSONArray(getIntent().getStringExtra("recharge_list")));
            Collections.reverse(rechargeOptions);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void refreshView() {
        // The parenthesised sum is computed first; the leading "" then turns the result into a
        // String for setText.
        accountText.setText("" + (getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount()));
    }

    @Event({R.id.tv_money1, R.id.tv_money2, R.id.tv_money3, R.id.tv_money4, R.id.tv_money5, R.id.tv_money6, R.id.btn_recharge_account})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_money1:
                selectOption(0);
                break;
            case R.id.tv_money2:
                selectOption(1);
                break;
            case R.id.tv_money3:
                selectOption(2);
                break;
            case R.id.tv_money4:
                selectOption(3);
                break;
            case R.id.tv_money5:
                selectOption(4);
                break;
            case R.id.tv_money6:
                selectOption(5);
                break;
            case R.id.btn_recharge_account:
                //重复请求判断
                if (ClickUtils.isFastClick()) return;
                //记录支付操作
                LogUtil.log("支付信息", selectedOption.optString("id")
                        + "充值金额：" + selectedOption.optString("money")
                        + "，赠送金额" + selectedOption.optString("freeMoney"));
                //获取充值支付预支付信息
                presenter.createRechargeOrder(selectedOption.optString("id"), "1");
                break;
        }
    }

    /**
     * Puts every loaded option back to its off look before selectOption highlights one. Button i
     * shows option i. A freeMoney of 2, 3, 5, 10, 12, 20, 30, 50 or 100 picks the matching badge
     * background, and any other value, including the 0 that optInt gives for a missing key, picks
     * the plain one.
     */
    private void resetOptionStyles() {
        for (JSONObject option : rechargeOptions) {
            moneyButtons.get(rechargeOptions.indexOf(option)).setVisibility(View.VISIBLE);
            // optDouble prints as a double, so a money value of 50 shows as "充50.0元".
            moneyButtons.get(rechargeOptions.indexOf(option)).setText("充" + option.optDouble("money") + "元");
            moneyButtons.get(rechargeOptions.indexOf(option)).setTextColor(getResources().getColor(R.color.text_gray2));
            switch (option.optInt("freeMoney")) {
                case 2:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_2_off);
                    break;
                case 3:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_3_off);
                    break;
                case 5:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_5_off);
                    break;
                case 10:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_10_off);
                    break;
                case 12:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_12_off);
                    break;
                case 20:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_20_off);
                    break;
                case 30:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_30_off);
                    break;
                case 50:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_50_off);
                    break;
                case 100:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_freemoney_100_off);
                    break;
                default:
                    moneyButtons.get(rechargeOptions.indexOf(option)).setBackgroundResource(R.mipmap.btn_money_off);
                    break;
            }
        }
    }

    /**
     * position indexes both lists together, so it must be below rechargeOptions.size(). The chosen
     * option gets green text and the on version of its badge.
     */
    private void selectOption(int position) {
        resetOptionStyles();
        selectedOption = rechargeOptions.get(position);
        moneyButtons.get(position).setText("充" + selectedOption.optDouble("money") + "元");
        moneyButtons.get(position).setTextColor(getResources().getColor(R.color.green));
        switch (selectedOption.optInt("freeMoney")) {
            case 2:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_2_on);
                break;
            case 3:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_3_on);
                break;
            case 5:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_5_on);
                break;
            case 10:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_10_on);
                break;
            case 12:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_12_on);
                break;
            case 20:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_20_on);
                break;
            case 30:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_30_on);
                break;
            case 50:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_50_on);
                break;
            case 100:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_freemoney_100_on);
                break;
            default:
                moneyButtons.get(rechargeOptions.indexOf(selectedOption)).setBackgroundResource(R.mipmap.btn_money_on);
                break;
        }
    }

    /**
     * Receives the payment result from the pay thread on the main thread, where the loading view,
     * toast and dialog calls run.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_MESSAGE:
                    // msg.obj holds the map returned by payV2, set in payByAlipay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // Only the status "9000" takes the success path; every other status shows the
                    // failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showLoading("验证支付信息中");
                        // Posted on payHandler with a 5000 ms delay, during which the loading view
                        // stays up before the dialog appears.
                        payHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showDialog("提示", "支付成功", "好的", "", new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        // RESULT_OK tells the calling screen that the recharge was
                                        // paid.
                                        setResult(RESULT_OK);
                                        finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }, 5000);
                    } else {
                        showToast("支付失败");
                    }
                    break;
            }
        }
    };
    /**
     * The message code that links payByAlipay's message to the handler's case.
     */
    private static final int PAY_MESSAGE = 1;

    private void payByAlipay(final String orderInfo) {
        // An empty order string starts no payment. onRechargeOrderCreated already shows a toast
        // for that case before calling here.
        if (TextUtils.isEmpty(orderInfo)) return;
        // payV2 blocks until the payment flow returns, so it runs on its own thread and hands the
        // result back through payHandler.
        Runnable payRunnable = () -> {
            PayTask payTask = new PayTask(this);
            Map<String, String> result = payTask.payV2(orderInfo, true);

            Message message = new Message();
            message.what = PAY_MESSAGE;
            message.obj = result;
            payHandler.sendMessage(message);
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onRechargeOrderCreated(String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            showToast("支付宝信息异常");
            return;
        }
        payByAlipay(orderInfo);
    }

}
