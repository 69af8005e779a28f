/*
 * Shows the user's wallet (summed account balance, deposit amount and deposit-waiver review state)
 * and turns taps on those areas into presenter requests. WalletPresenter is attached in initView
 * and detached in onDestroy, and it answers through the WalletView callbacks below. Each callback
 * either opens a follow-up screen with startActivityForResult or reloads user info. Any follow-up
 * screen that returns RESULT_OK with one of the four request codes triggers getUserInfo, whose
 * callback writes the JSON into the request manager and then calls refreshView, so the screen is
 * redrawn from the request manager's values rather than from the response itself.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.Refreshable;
import com.quariria.customer.presenter.WalletPresenter;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.view.WalletView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_wallet)
public class WalletActivity extends BaseActivity implements WalletView {
    @ViewInject(R.id.tv_pay_account)
    private TextView payAccountText;
    @ViewInject(R.id.btn_recharge_account)
    private Button rechargeButton;
    @ViewInject(R.id.cl_bond)
    private ConstraintLayout bondLayout;
    @ViewInject(R.id.tv_bond_title)
    private TextView bondTitleText;
    @ViewInject(R.id.tv_bond)
    private TextView bondAmountText;
    @ViewInject(R.id.tv_free_bond)
    private TextView freeBondStatusText;
    @ViewInject(R.id.cl_free_bond)
    private ConstraintLayout freeBondLayout;

    private WalletPresenter walletPresenter = new WalletPresenter();

    /**
     * These are final fields with constant initializers, which makes them constant expressions and
     * lets onActivityResult use them as case labels; each one tags which screen a returned result
     * came from.
     */
    private final int requestBond = 0;
    private final int requestRechargeAccount = 1;
    private final int requestVerifyId = 2;
    private final int requestFreeBond = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens leave the wallet as it is; a successful return under any of the four
        // codes may have changed balance, deposit or review status, so user info is fetched again
        // and onUserInfoLoaded redraws.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case requestBond:
                case requestRechargeAccount:
                case requestVerifyId:
                case requestFreeBond:
                    walletPresenter.getUserInfo();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        walletPresenter.detachView();
    }

    private void initView() {
        // The Refreshable given to initTitle serves as the action for the second title text: its
        // refresh() opens RechargeListActivity instead of reloading anything.
        initTitle("我的钱包", "交易明细", null, new Refreshable() {
            @Override
            public void refresh() {
                Intent intent = new Intent(WalletActivity.this, RechargeListActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        walletPresenter.attachView(this);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // When both getters return numbers, Java evaluates left to right, so the balance and free
        // amounts are added before + "" turns the total into text; for 10 and 5 the label shows
        // 15.
        payAccountText.setText(getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount() + "");
        bondAmountText.setText(getRequestManager().getDepositAccount() + "元");
        // A deposit of 0 makes the bond row a recharge entry and any other amount makes it a
        // refund entry, matching the branch onClick takes for cl_bond.
        if (getRequestManager().getDepositAccount() == 0) {
            bondTitleText.setText("保证金充值");
        } else {
            bondTitleText.setText("保证金退款");
        }
        // Only statuses 1 to 3 set text; status 0 or any other value leaves whatever the layout or
        // an earlier refresh put there.
        switch (getRequestManager().getDepositFreeStatus()) {
            case 1:
                freeBondStatusText.setText("已通过");
                break;
            case 2:
                freeBondStatusText.setText("已拒绝");
                break;
            case 3:
                freeBondStatusText.setText("审核中");
                break;
        }
    }

    @Event({R.id.btn_recharge_account,
            R.id.cl_bond,
            R.id.cl_free_bond})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_recharge_account://充值管理
                // A tap that ClickUtils.isFastClick reports as too quick after the previous one is
                // dropped, so the card list is not requested twice.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                walletPresenter.getRechargeCardList();
                break;
            case R.id.cl_bond://保证金充值/退款
                // Same zero test as refreshView, so the action matches the title shown: 0 asks the
                // presenter for the deposit to pay (answered in onDepositLoaded), while a refund
                // runs only after the dialog's confirm, and onDepositRefunded then reloads user
                // info.
                if (getRequestManager().getDepositAccount() == 0) {
                    walletPresenter.getDepositNow();
                } else {
                    showDialog("提示", "保证金将于1~3个工作日内返还到您的充值账户，期间不可取消，如需用车请重新充值，确定退款？", "我要退款", "取消", new DialogListener() {
                        @Override
                        public void onConfirm() {
                            walletPresenter.refundDeposit();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
            case R.id.cl_free_bond://免保证金
                // The free-deposit entry depends on identity verification first: 0 offers the
                // verification screen, 1 goes on to the deposit-waiver status, 2 fetches the
                // rejection details for onUserRealInfoLoaded, and 3 only shows a toast.
                switch (getRequestManager().getAuthStatus()) {
                    case 0://未认证
                        showDialog("提示", "请先进行身份认证", "去认证", "取消", new DialogListener() {
                            @Override
                            public void onConfirm() {
                                startActivityForResult(new Intent(WalletActivity.this, VerifyIdCardActivity.class), requestVerifyId);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case 1://已认证
                        // With verification passed, 0 opens FreeBondActivity, 1 does nothing, 2
                        // fetches the rejection reason for onDepositFreeInfoLoaded, and 3 shows a
                        // toast.
                        switch (getRequestManager().getDepositFreeStatus()) {
                            case 0://未申请
                                startActivityForResult(new Intent(this, FreeBondActivity.class), requestFreeBond);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                break;
                            case 1://已通过
                                break;
                            case 2://被拒绝
                                walletPresenter.getDepositFreeInfo();
                                break;
                            case 3://审核中
                                showToast("免保证金审核中,请耐心等待");
                                break;
                        }
                        break;
                    case 2://认证被拒绝
                        walletPresenter.getUserRealInfo();
                        break;
                    case 3://认证中
                        showToast("请先等待身份认证审核通过");
                        break;
                }
                break;
        }
    }

    @Override
    public void onUserInfoLoaded(JSONObject data) {
        // The user model is updated before redrawing so refreshView reads the new values.
        getRequestManager().updateFromJson(data);
        refreshView();
    }

    @Override
    public void onRechargeCardsLoaded(JSONArray data) {
        // An empty array stops here with a toast; otherwise the whole array goes to
        // RechargeAccountActivity as a JSON string under "recharge_list", since a JSONArray cannot
        // be put into an Intent extra as it is.
        if (data.length() == 0) {
            showToast("充值列表不存在");
        } else {
            Intent intent = new Intent(this, RechargeAccountActivity.class);
            intent.putExtra("recharge_list", data.toString());
            startActivityForResult(intent, requestRechargeAccount);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onDepositLoaded(JSONObject data) {
        Intent intent = new Intent(this, RechargeBondActivity.class);
        // If "amount" is absent or not a number, optDouble yields NaN, and that is what
        // RechargeBondActivity receives as bond_amount.
        intent.putExtra("bond_amount", data.optDouble("amount"));
        startActivityForResult(intent, requestBond);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onDepositRefunded() {
        // The refund changes the deposit, so user info is reloaded; the toast appears at once,
        // before that reload returns.
        walletPresenter.getUserInfo();
        showToast("退款成功");
    }

    @Override
    public void onDepositFreeInfoLoaded(JSONObject data) {
        // The freshly fetched status decides: if it is still 2, the rejection remark is shown with
        // a resubmit option; any other value means the cached status was out of date, so user info
        // is reloaded and refreshView redraws with the current one.
        if (data.optInt("depositFreeStatus") == 2) {
            showDialog("提示", "免保证金失败：" + data.optString("remark"), "重新提交", "取消", new DialogListener() {
                @Override
                public void onConfirm() {
                    startActivityForResult(new Intent(WalletActivity.this, FreeBondActivity.class), requestFreeBond);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            walletPresenter.getUserInfo();
        }
    }

    @Override
    public void onUserRealInfoLoaded(JSONObject data) {
        // Same pattern as onDepositFreeInfoLoaded, but for identity verification: authStatus 2
        // shows the remark and offers VerifyIdCardActivity again under requestVerifyId, while any
        // other value reloads user info.
        if (data.optInt("authStatus") == 2) {
            showDialog("提示", "身份认证失败：" + data.optString("remark"), "重新认证", "取消", new DialogListener() {
                @Override
                public void onConfirm() {
                    startActivityForResult(new Intent(WalletActivity.this, VerifyIdCardActivity.class), requestVerifyId);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            walletPresenter.getUserInfo();
        }
    }
}
