/*
 * Holds the one view a presenter reports to. Subclasses check isViewAttached before doing any work
 * and then reach the view through getView.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.view.BaseView;

public class BasePresenter<V extends BaseView> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }
}
