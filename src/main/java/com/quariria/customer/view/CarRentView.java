package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：首页租车
 */
public interface CarRentView extends BaseView {
    /**
     * 租车订单已支付（余额）或待支付（支付宝）
     * @param payInfo 支付宝订单信息
     * @param payType 支付方式
     */
    void onRentOrderPaid(String payInfo, int payType);
    /**
     * 加载数据列表
     * @param result jsonarray
     */
    void onCarListLoaded(JSONArray result);

    /**
     * 加载学校的区域列表
     * @param result
     * @param switchto true打开，false关闭
     */
    void onSchoolRegionsLoaded(JSONArray result, boolean switchto);
    /**
     * 押金信息
     * @param result 返回对象
     */
    void onDepositLoaded(JSONObject result);

    /**
     * 返回Item
     * @param result json
     * @param cacheable 是否缓存
     */
    void onUserInfoLoaded(JSONObject result, boolean cacheable);

    /**
     * 返回车辆信息
     * @param result json
     * @param type 请求来源，即getCarInfo的type
     */
    void onCarInfoLoaded(JSONObject result, int type);
    /**
     * 实名认证信息
     * @param result 返回结果
     */
    void onUserRealInfoLoaded(JSONObject result) ;
    /**
     * 显示通知
     * @param result 通知
     */
    void onNoticeLoaded(JSONObject result);
    /**
     * 租车订单信息
     * @param result 订单
     */
    void onRentOrderLoaded(JSONObject result);
    /**
     * 远程开关锁命令发送成功
     * @param command 命令
     */
    void onCarOperated(int command);

    /**
     * 最新版本信息
     * @param result json
     */
    void onAppVersionLoaded(JSONObject result);

    /**
     * 停止刷新动画
     */
    void onRefreshFinished();

    /**
     * 还车成功
     */
    void onRentOrderSubmitted();

    /**
     * 电单车不在还车区域
     */
    void onOutOfReturnArea();
}
