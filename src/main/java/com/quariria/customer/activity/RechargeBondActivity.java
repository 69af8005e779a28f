/*
 * Lets the user top up a deposit through Alipay and shows the amount taken from the "bond_amount"
 * intent extra, with 199 when the extra is absent. A tap on the recharge button asks the presenter
 * to create a deposit order. When onDepositOrderCreated receives the order string, payV2 runs it
 * on a new thread. The SDK result comes back to the main thread through payHandler. Status "9000"
 * shows a loading message and, 5 seconds later, a dialog whose confirm button closes the screen
 * with RESULT_OK; any other status shows a failure toast.
 */
package com.quariria.customer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quariria.customer.R;
import com.quariria.customer.pay.PayResult;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.presenter.DepositPresenter;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.view.BondView;

import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**保证金充值
 */
@ContentView(R.layout.activity_recharge_bond)
public class RechargeBondActivity extends BaseActivity implements BondView {
    @ViewInject(R.id.iv_progress)
    private ImageView progressImage;

    @ViewInject(R.id.tv_bond)
    private TextView bondText;

    @ViewInject(R.id.btn_recharge)
    private Button rechargeButton;

    private DepositPresenter presenter = new DepositPresenter();

    /**
     * Tag for the message the pay thread sends; handleMessage ignores every other what value.
     */
    private static final int PAY_SDK_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == PAY_SDK_FLAG) {
                // msg.obj is the Map returned by payV2 in startAlipayPay.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();

                // TextUtils.equals tolerates a null status, which compares unequal to "9000" and
                // therefore takes the failure toast.
                if (TextUtils.equals(resultStatus, "9000")) {
                    showLoading("验证支付信息中");
                    // Posted on payHandler, so the success dialog appears 5000 ms later on the UI
                    // thread, with the loading message up until then.
                    payHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            showDialog("提示", "支付成功", "好的", "", new DialogListener() {
                                @Override
                                public void onConfirm() {
                                    // Lets the activity that started this screen see RESULT_OK
                                    // when it started it for a result.
                                    setResult(RESULT_OK);
                                    finish();
                                    overridePendingTransition(android.R.anim.fade_in,
                                            android.R.anim.fade_out);
                                }

                                // Dismissing the dialog this way leaves the screen open and sets
                                // no result.
                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    }, 5000);
                } else {
                    showToast("支付失败");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenter.detachView();
        // The success dialog still waiting after a payment does not open on a closed screen.
        payHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        presenter.attachView(this);
        initTitle("保证金充值");
    }

    @Override
    public void refreshView() {
        super.refreshView();

        // An auth status of exactly 1 selects the bike picture; any other value, including 0,
        // selects the first progress picture.
        if (getRequestManager().getAuthStatus() == 1) {
            progressImage.setBackgroundResource(R.mipmap.pic_recharge_bike);
        } else {
            progressImage.setBackgroundResource(R.mipmap.pic_progress_1);
        }

        // 保证金金额
        bondText.setText("￥" + getIntent().getDoubleExtra("bond_amount", 199) );
    }

    @Event(R.id.btn_recharge)
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                // When isFastClick returns true the tap is dropped before any order request is
                // made.
                if(ClickUtils.isFastClick()){
                    return;
                }
                // Payment does not start here; it starts when onDepositOrderCreated gets the order
                // string.
                presenter.createDepositOrder("1");
                break;
        }
    }

    // 支付宝支付
    private void startAlipayPay(final String orderStr) {
        // A null or empty order string ends here silently, with no toast and no SDK call.
        if (TextUtils.isEmpty(orderStr)) {
            return;
        }

        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread
                // rather than on the UI thread; true asks the SDK to show its own loading view.
                PayTask alipay = new PayTask(RechargeBondActivity.this);
                Map<String, String> result = alipay.payV2(orderStr, true);
                Message msg = new Message();
                msg.what = PAY_SDK_FLAG;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // Each call starts a fresh thread and keeps no reference to it.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Payment starts only from this callback.
     */
    @Override
    public void onDepositOrderCreated(String orderStr) {
        startAlipayPay(orderStr);
    }
}
