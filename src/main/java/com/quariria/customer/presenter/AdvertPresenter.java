/*
 * Loads the advert list for the current user's school and passes the JSON result to AdvertView.
 * There is no network check, and onStart, onError and onFailure are empty, so only a successful
 * reply reaches the view and failures stay silent.
 */
package com.quariria.customer.presenter;

import org.json.JSONObject;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.view.AdvertView;

public class AdvertPresenter extends BasePresenter<AdvertView> {

    /**
     * 加载广告列表
     */
    public void loadAdverts() {
        if (!isViewAttached()) return;
        // The school id is read from the app's user session when the call is made, and is posted
        // as a string along with a fixed type value.
        ModelFactory.create("com.quariria.customer.model.GetAppNewAdvertModel")
                .addBodyParameter("type", "2")
                .addBodyParameter("schoolId", App.getInstance().getUserSession().getSchoolId() + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        getView().onAdvertLoaded(jsonObject);
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(String code, String msg) {

                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                });
    }
}
