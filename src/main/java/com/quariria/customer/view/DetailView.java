package com.quariria.customer.view;

/**
 * 用途：充值详情页面
 */

public interface DetailView extends BaseView {
}
