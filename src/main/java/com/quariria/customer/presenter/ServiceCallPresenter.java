/*
 * Fetches the customer-service phone number and gives it to the ServerPhoneView. After the
 * attached-view and network checks, it posts a request with no body fields. The response, typed as
 * a String, is passed on unchanged. Loading is hidden when the request starts, token_invalid
 * triggers onLoginExpired, and other errors or failures show a toast.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.ServerPhoneView;

public class ServiceCallPresenter extends BasePresenter<ServerPhoneView> {


    public void getServiceCall() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetServiceCallModel")
                .requestPost(new RequestCallback<String>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // token_invalid goes to onLoginExpired; any other code shows the server
                        // message.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(String phone) {
                        getView().onServicePhoneLoaded(phone);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

}
