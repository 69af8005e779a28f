/*
 * Binds DetailView to BasePresenter without adding any requests of its own.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.view.DetailView;

public class NoopPresenter extends BasePresenter<DetailView> {
}
