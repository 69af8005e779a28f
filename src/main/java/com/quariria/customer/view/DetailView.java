package com.quariria.customer.view;

/**
 * 用途：信件主页
 */

public interface DetailView extends BaseView {
}
