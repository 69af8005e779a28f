package com.quariria.customer.view;

import org.json.JSONArray;

/**
 * The school list arrives as a raw JSONArray, and parsing it is left to the implementer.
 */
public interface SchoolView extends BaseView{
    /**
     * 加载学校列表
     * @param jsonArray 数组
     */
    void onListLoaded(JSONArray jsonArray);
}
