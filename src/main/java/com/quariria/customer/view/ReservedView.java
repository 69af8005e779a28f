package com.quariria.customer.view;

/**
 * 用途：预定车辆的View
 */

public interface ReservedView extends BaseView {

}
