/*
 * Fetches wallet-screen data (user info, recharge cards, current deposit, deposit-free info and
 * real-name verification info) and requests a deposit refund. All six methods follow one sequence.
 * They return if no view is attached, toast and stop when the network type is 0, show loading,
 * post a request with no body fields through a model created by class name, and hide loading in
 * onStart. Each sends the token_invalid error code to onLoginExpired, shows other error and
 * failure messages as toasts, and passes its result to a view method of its own.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.WalletView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletPresenter extends BasePresenter<WalletView> {
    /**
     * 加载用户信息
     */
    public void getUserInfo() {
        // Returning here keeps a detached presenter from touching getView() or sending a request.
        if (!isViewAttached()) return;
        // A network type of 0 counts as offline, so only a toast is shown and nothing is posted.
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetUserInfoModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Hiding loading on start means none of the other callbacks has to hide
                        // it.
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // The code is compared with equals against token_invalid; any other code
                        // shows the server message instead.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The whole object is passed on, and no fields are read here.
                        getView().onUserInfoLoaded(obj);
                    }

                    // onFailure carries only a message, unlike onError, which also gets a code, so
                    // it can never trigger onLoginExpired.
                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });
    }

    /**
     * 获取充值卡列表
     */
    public void getRechargeCardList() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetRechargeCardListModel")
                .requestPost(new RequestCallback<JSONArray>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray arr) {
                        // The array goes to the view unchanged; an empty array is passed like any
                        // other.
                        getView().onRechargeCardsLoaded(arr);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });


    }

    /**
     * 获取当前押金信息
     */
    public void getDepositNow() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetDepositNowModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // Deposit details are handed over whole, and nothing is read from them
                        // here.
                        getView().onDepositLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });
    }

    /**
     * 退押金
     */
    public void refundDeposit() {
        // There is no confirmation step in this method, so calling it posts the refund request at
        // once.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.RefundDepositModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // Only the success signal reaches the view; the response body is not used.
                        getView().onDepositRefunded();
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 获取免押金信息
     */
    public void getDepositFreeInfo() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetDepositFreeInfoModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The deposit-free info object goes to the view unchanged.
                        getView().onDepositFreeInfoLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 获取实名认证信息
     */
    public void getUserRealInfo() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetUserRealInfoModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The verification info object is handed to the view without any field
                        // being read here.
                        getView().onUserRealInfoLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

}
