package com.quariria.customer.view;

import org.json.JSONObject;

public interface OrderView extends BaseView{
    /**
     * 返回账户查询结果
     * @param status status
     * @param jsonObject 结果
     */
    void onAccountResult(int status, JSONObject jsonObject);

    /**
     * 按返回键退出
     */
    void onRefundApplied();
}
