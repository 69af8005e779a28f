package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Account flow callbacks each carry the flow type, so the implementer can tell which list (1 the
 * bond list, 2 the account list) a page or a finished refresh belongs to.
 */
public interface AccountFlowView extends BaseView{
    /**
     * 返回一页账户流水
     * @param flowType 流水类型
     * @param jsonObject 对象
     * @param pageNum 页码
     */
    void onAccountFlowLoaded(int flowType, JSONObject jsonObject, int pageNum);
    /**
     * 下拉刷新结束
     */
    void onRefreshFinished(int flowType);
    /**
     * 加载更多结束
     */
    void onLoadMoreFinished(int flowType);
}
