package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：首页租车
 */
public interface CarRentView extends BaseView {
    /**
     * 检测到到当届有多少Item
     * @param tag 类型
     * @param count 数量
     */
    void onNamedCount(String tag, int count);
    /**
     * 加载数据列表
     * @param result jsonarray
     */
    void onListLoaded(JSONArray result);

    /**
     * 加载优惠券的数据
     * @param result
     * @param switchto true打开，false关闭
     */
    void onListLoadedWithFlag(JSONArray result, boolean switchto);
    /**
     * 租车状态
     * @param result 返回对象
     */
    void onObjectLoaded(JSONObject result);

    /**
     * 返回Item
     * @param result json
     * @param cacheable 是否缓存
     */
    void onUserInfoLoaded(JSONObject result, boolean cacheable);

    /**
     * 返回Item的数量
     * @param result json
     * @param cout 数量
     */
    void onObjectWithCount(JSONObject result, int cout);
    /**
     * 加载轮播图
     * @param result 返回结果
     */
    void onBannerLoaded(JSONObject result) ;
    /**
     * 显示通知
     * @param result 通知
     */
    void onNoticeLoaded(JSONObject result);
    /**
     * 发送更新
     * @param result 浮动
     */
    void onDataUpdated(JSONObject result);
    /**
     * 被选择
     * @param position 下标
     */
    void onTabSelected(int position);

    /**
     * 删除数据
     * @param result json
     */
    void onDataRemoved(JSONObject result);

    /**
     * 重试<br/>
     */
    void onRetry();

    /**
     * Cancel hook with a numbered name, so it is a different method from the onCancel in other
     * views.
     */
    void onRentOrderSubmitted();

    /**
     * 车辆数量刷新
     */
    void onRefresh();
}
