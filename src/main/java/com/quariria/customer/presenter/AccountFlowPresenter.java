/*
 * Fetches one page of account flow records of a given type and hands the server JSON to the
 * attached AccountFlowView. Nothing is sent when no view is attached; when the network type reads
 * 0, a toast asks the user to turn on the network. flowType and pageNum are kept in the callback
 * so the view can tell which list and page a reply belongs to. The refresh and load-more
 * indicators for that flowType are both closed in onStart.
 */
package com.quariria.customer.presenter;

import org.json.JSONObject;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.AccountFlowView;

public class AccountFlowPresenter extends BasePresenter<AccountFlowView> {

    /**
     * 根据类型获取账户历史流水信息
     */
    public void getAccountFlowList(final int flowType, final int pageNum, int numPerPage) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Numbers are posted as decimal strings, e.g. pageNum 2 becomes "2".
        ModelFactory.create("com.quariria.customer.model.GetAccountFlowListModel")
                .addBodyParameter("flowType", flowType + "")
                .addBodyParameter("pageNum", pageNum + "")
                .addBodyParameter("numPerPage", numPerPage + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        getView().onAccountFlowLoaded(flowType, object, pageNum);
                    }

                    @Override
                    public void onStart() {
                        getView().onRefreshFinished(flowType);
                        getView().onLoadMoreFinished(flowType);
                    }

                    @Override
                    public void onError(String code, String msg) {
                        // The error code token_invalid goes to onLoginExpired instead of a toast;
                        // any other code shows the server message.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(msg);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }
}
