/*
 * Fetches the welcome-screen advert for the session's school and passes the JSON to the view. It
 * shows no loading indicator and does no network check. An error of any code and a failure both
 * end in onNoAdvert, so the view always gets one of its two callbacks.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.view.WelcomeAdvertView;

import org.json.JSONObject;

public class WelcomeAdvertPresenter extends BasePresenter<WelcomeAdvertView> {
    /**
     * 获取广告信息
     */
    public void loadAdvert() {
        if (!isViewAttached()) return;
        ModelFactory.create("com.quariria.customer.model.GetAppNewAdvertModel")
                .addBodyParameter("type", "1")
                .addBodyParameter("schoolId", "" + App.getInstance().getUserSession().getSchoolId())
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(String code, String message) {
                        getView().onNoAdvert();

                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        getView().onAdvertLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().onNoAdvert();

                    }
                });
    }
}
