/*
 * Loads the list of supported schools for a city and hands it to the SchoolView. The usual guards
 * run first: no attached view means return, and a network type of 0 shows a toast. A loading
 * indicator is shown before the POST and hidden in onStart.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.SchoolView;

import org.json.JSONArray;

public class SchoolPresenter extends BasePresenter<SchoolView> {
    /**
     * freeFlag is sent under the name depositFreeFlag, unchanged. The callback is typed JSONArray,
     * so the response is a list rather than an object, unlike the other presenters.
     */
    public void loadSupportSchools(String cityName, String freeFlag) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetSupportSchoolListModel")
                .addBodyParameter("cityName", cityName)
                .addBodyParameter("depositFreeFlag", freeFlag)
                .requestPost(new RequestCallback<JSONArray>() {
                    @Override
                    public void onStart() {
                        // Clears loading once the request has ended.
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONArray data) {
                        // The array goes to the view as received.
                        getView().onListLoaded(data);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        // Only this exact code calls onLoginExpired. Every other code shows its
                        // message.
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }
}
